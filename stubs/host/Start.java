/*
 * The start command, a stand-in for launching the app on a phone: runs JBLActivity in Robolectric
 * (the host) on a 720x1280 screen with Bluetooth on and the given speakers in range, prints what
 * the screen shows each time it changes, and ends when the app closes. Run it with
 *   mvn -q test -Dtest=Start [-Dspeakers="NAME,MAC,RSSI,PIN;..."] [-Dtap=N]
 * where tap is the icon (1 to 3) to tap when more than one speaker is found.
 */
package host;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralteto.easyconnect.JBLActivity;
import com.ralteto.easyconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final int[] ICONS = {R.id.img_dev01, R.id.img_dev02, R.id.img_dev03};
	private static final int[] LABELS = {R.id.tv_device_01, R.id.tv_device_02, R.id.tv_device_03};

	@Test
	public void run() {
		Host.start(true);
		Host.echo = System.out;
		for (String s : System.getProperty("speakers", "").split(";")) {
			String[] f = s.split(",");
			if (f.length == 4) Speaker.inRange(f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim()), f[3].trim());
		}
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		int tap = Integer.getInteger("tap", 1) - 1;
		View label = activity.findViewById(LABELS[tap]);
		// several found: the icon is tapped once it has arrived and shows its label
		if (Host.runUntil(activity, () -> activity.findViewById(R.id.tv_found_hint).isShown() && label.isShown(), 60000)) {
			System.out.println("--- tap icon " + (tap + 1));
			activity.findViewById(ICONS[tap]).performClick();
		}
		assertTrue("the app did not close", Host.runToFinish(activity, 180000));
		System.out.println("--- the app closed");
	}
}
