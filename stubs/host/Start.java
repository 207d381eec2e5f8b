/*
 * The start command, a stand-in for launching the app on a phone: runs JBLActivity in Robolectric
 * (the host) on a 720x1280 screen with Bluetooth on, prints what the screen shows each time it
 * changes, and ends when the app closes. Run it with: mvn -q test -Dtest=Start
 */
package host;

import static org.junit.Assert.assertTrue;

import com.ralteto.easyconnect.JBLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Host.start(true);
		Host.echo = System.out;
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue("the app did not close", Host.runToFinish(activity, 180000));
	}
}
