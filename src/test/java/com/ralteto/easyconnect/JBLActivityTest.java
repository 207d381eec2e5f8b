/*
 * Checks how JBLActivity reacts, under Robolectric, to the adapter's state, to airplane mode and
 * to its own lifecycle. Each test first calls Host.start to reset the app's statics and turn the
 * adapter on or off, then launches the activity. Host's runUntil helpers then drive the main
 * looper in 100 ms steps of real time and stop early once the activity finishes. Assertions read
 * the visible screen text, the latest toast or dialog, posted notifications and whether the
 * activity is finishing, so each time limit must cover the app's own delays.
 */
package com.ralteto.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class JBLActivityTest {
	/**
	 * The toast text expected whenever airplane mode blocks Bluetooth, shared by the three
	 * airplane-mode tests.
	 */
	private static final String FLIGHT_MODE = "Airplane mode is on: turn it off to use Bluetooth";

	@Test
	public void bluetoothOnRunsTheIntroToTheSearchScreen() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// runUntilShown gives false if the activity finishes first, so this also shows that the
		// intro did not close the app.
		assertTrue(Host.runUntilShown(activity, "Searching…", 10000));
		assertTrue(Host.screen(activity).contains("Version 1.0"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_logo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_wave).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noAdapterShowsAToastAndFinishes() {
		Host.start(true);
		// Set before setupActivity, because the toast asserted next is already shown once setup
		// returns.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertEquals("This phone has no Bluetooth", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.runToFinish(activity, 6000));
	}

	@Test
	public void airplaneModeWithBluetoothOffShowsAToastAndFinishes() {
		Host.start(false);
		// Switched on before launch, so the app meets airplane mode at start rather than after the
		// intro.
		airplaneMode();
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertEquals(FLIGHT_MODE, ShadowToast.getTextOfLatestToast());
		assertTrue(Host.runToFinish(activity, 5000));
		// Closing must leave the adapter off, not turned on.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void airplaneModeOnWhenTheIntroEndsClosesTheAppBeforeTheSearch() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// Switched on after launch but before the intro ends, so the search screen must never
		// appear and the activity must be finishing instead.
		airplaneMode();
		assertFalse(Host.runUntilShown(activity, "Searching…", 15000));
		assertTrue(activity.isFinishing());
		assertEquals(FLIGHT_MODE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void airplaneModeOnDuringTheSearchClosesTheAppAtTheNextBroadcast() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntilShown(activity, "Searching…", 10000));
		airplaneMode();
		// The longer 15 s limit leaves time for the next broadcast the app receives.
		assertTrue(Host.runToFinish(activity, 15000));
		assertEquals(FLIGHT_MODE, ShadowToast.getTextOfLatestToast());
	}

	private static void airplaneMode() {
		// Writes AIRPLANE_MODE_ON through the application's content resolver; no broadcast is sent
		// for the change here.
		Settings.System.putInt(Host.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
	}

	@Test
	public void bluetoothOffAsksAndYesEnablesItThenRunsTheIntro() {
		BluetoothAdapter adapter = Host.start(false);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// the worker starts once, from the dialog's Yes
		assertNull(activity.worker);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth is off", shadowOf(dialog).getTitle().toString());
		// Yes is what starts enabling the adapter; the progress text must follow within 1 s.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntilShown(activity, "Turning Bluetooth on…", 1000));
		assertTrue(Host.runUntilShown(activity, "Searching…", 15000));
		assertTrue(adapter.isEnabled());
		// Host.screen marks a showing dialog with [dialog], so this checks that the Bluetooth
		// dialog is gone.
		assertFalse(Host.screen(activity).contains("[dialog]"));
	}

	@Test
	public void bluetoothOffAndNoFinishes() {
		Host.start(false);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// No must close the app within 1 s and leave the adapter off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.runToFinish(activity, 1000));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void stopPostsTheNotificationAndPausesStartCancelsItAndResumes() {
		Host.start(true);
		ActivityController<JBLActivity> controller = Robolectric.buildActivity(JBLActivity.class).setup();
		NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing and then stopping posts notification id 1, titled with the app's name.
		controller.pause().stop();
		assertEquals("Easy Connect", shadowOf(manager).getNotification(1).extras.getString("android.title"));
		// A condition that never holds makes runUntil just run the looper for 3 s, during which
		// the stopped app must stay short of the search state.
		Host.runUntil(controller.get(), () -> false, 3000);
		assertTrue(State.instance().getCurState() < StateConstant.STATE_SEARCHING);
		controller.restart().resume();
		// Restarting and resuming cancel every notification, and the flow then carries on to the
		// search.
		assertEquals(0, shadowOf(manager).size());
		assertTrue(Host.runUntilShown(controller.get(), "Searching…", 10000));
	}

	@Test
	public void bluetoothSwitchedOffWhileRunningFinishes() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntilShown(activity, "Searching…", 10000));
		// switchBluetooth also broadcasts ACTION_STATE_CHANGED, which the app must react to within
		// 1 s.
		Host.switchBluetooth(false);
		assertTrue(Host.runToFinish(activity, 1000));
	}

	@Test
	public void nothingFoundShowsNotFoundAndFinishes() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// With no speaker in range the search ends empty; 30 s covers the intro and the search's
		// own timeout.
		assertTrue(Host.runUntilShown(activity, "No speaker found", 30000));
		assertTrue(Host.runToFinish(activity, 6000));
	}
}
