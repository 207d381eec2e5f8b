package com.ralteto.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.ralteto.easyconnect.tool.DiscoveryHelper;
import com.ralteto.easyconnect.tool.JBLBtDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import host.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

	/**
	 * Keeps the text's line breaks, unlike Host.screen, which turns them into spaces.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void foundScreenShowsTheStrongestThreeOnceEachWithTheirLabels() {
		Host.start(true);
		// Going by the assertions, four of these six devices count as speakers: neither Car Kit
		// nor the nameless one does, although both have the strongest signals.
		Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -70, "0000");
		Speaker.inRange("JBL Flip 4", "00:11:22:33:44:02", -40, "0000").connected();
		Speaker.inRange("OnBeat Xtreme", "00:02:5B:00:44:03", -55, "0000");
		Speaker.inRange("JBL Go", "00:11:22:33:44:04", -80, "0000");
		Speaker.inRange("Car Kit", "00:11:22:33:44:05", -30, "0000");
		Speaker.inRange(null, "00:11:22:33:44:06", -20, "0000");
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// Waits until the third label is shown; 15 s covers the intro and the search.
		assertTrue(Host.runUntil(activity, () -> activity.findViewById(R.id.tv_device_03).isShown(), 15000));
		// the connected paired speaker comes first (RSSI 0) and is not added again when found
		assertEquals("4 speakers found", text(activity, R.id.tv_found_hint));
		assertEquals("JBL Flip 4", text(activity, R.id.tv_device_01));
		// The device at 00:02:5B:00:44:03 is listed under this label, not under its advertised
		// name.
		assertEquals("JBL OnTour iBT", text(activity, R.id.tv_device_02));
		// Only the third label adds the MAC on a second line.
		assertEquals("JBL Flip\n00:11:22:33:44:01", text(activity, R.id.tv_device_03));
		// Four devices are stored although only three icons are shown.
		assertEquals(4, JBLBtDevice.getNumOfDevices());
	}

	@Test
	public void aSpeakerWhoseNameIsNotKnownYetIsKeptAndLabelledByItsAddress() {
		Host.start(true);
		// Adds devices straight to the list, with no activity and no search; the RSSI is passed on
		// its own.
		JBLBtDevice.addOneDevice(Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -40, "0000").device(), (short) -40);
		JBLBtDevice.addOneDevice(Speaker.inRange(null, "00:11:22:33:44:06", -20, "0000").device(), (short) -20);
		assertEquals(2, JBLBtDevice.getNumOfDevices());
		assertEquals("JBL Flip", JBLBtDevice.getDeviceLabel(0));
		// A device without a name is labelled by its MAC, and it sits at index 1 although its RSSI
		// of -20 is stronger than -40.
		assertEquals("00:11:22:33:44:06", JBLBtDevice.getDeviceLabel(1));
	}

	@Test
	public void aSearchStartedAgainRunsOneFull20sTimerAndReportsOnce() throws InterruptedException {
		Host.start(true);
		// The count is read after Thread.sleep, which runs no looper tasks, so the callback comes
		// from another thread; AtomicInteger makes its update visible here.
		final AtomicInteger notFound = new AtomicInteger();
		DiscoveryHelper helper = new DiscoveryHelper(BluetoothAdapter.getDefaultAdapter(), null, new DiscoveryHelper.DiscoveryTimeoutListener() {
			@Override
			public void onFoundDevices() {
			}

			@Override
			public void onNotFountDevices() {
				notFound.incrementAndGet();
			}
		});
		helper.doDiscovery();
		Thread.sleep(1500);
		// Starting again at 1.5 s must restart the 20 s timer, so it can only end at 21.5 s.
		helper.doDiscovery();
		Thread.sleep(17000);
		// At 18.5 s neither the first timer (due at 20 s) nor the restarted one has reported.
		assertEquals(0, notFound.get());
		Thread.sleep(6000);
		// By 24.5 s the restarted timer has reported, and only once.
		assertEquals(1, notFound.get());
	}

	@Test
	public void oneListedSpeakerIsChosenPairedWith8888ConnectedAndTheAppClosesAfterTheSound() {
		Host.start(true);
		// A single speaker needs no tap: the app chooses it, and 8888 is the speaker's own PIN.
		Speaker speaker = Speaker.inRange("OnTour XTB", "00:0F:2B:00:01:72", -60, "8888");
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntilShown(activity, "OnTour XTB connected", 15000));
		AbsoluteLayout.LayoutParams icon = (AbsoluteLayout.LayoutParams) activity.findViewById(R.id.img_dev01).getLayoutParams();
		// The lone icon's final position in px within the AbsoluteLayout.
		assertEquals(300, icon.x);
		assertEquals(580, icon.y);
		assertFalse(activity.findViewById(R.id.tv_found_hint).isShown());
		assertEquals(BluetoothDevice.BOND_BONDED, speaker.device().getBondState());
		assertTrue(Host.headset.getConnectedDevices().contains(speaker.device()));
		assertTrue(Host.a2dp.getConnectedDevices().contains(speaker.device()));
		// The connection sound must start within 1 s; Host.player is the last MediaPlayer created.
		assertTrue(Host.runUntil(activity, () -> Host.player.isPlaying(), 1000));
		assertTrue(Host.runToFinish(activity, 10000));
		// END means the player was released once the sound, which Host makes 1000 ms long, had
		// played.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.player).getState());
	}

	@Test
	public void tappingTheSecondIconConnectsThatSpeakerWithPin0000AndDropsTheOther() {
		Host.start(true);
		// Already bonded and connected before launch; with two speakers found, the app waits for a
		// tap.
		Speaker first = Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -40, "0000").connected();
		Speaker second = Speaker.inRange("JBL Charge", "00:11:22:33:44:02", -60, "0000");
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntil(activity, () -> activity.findViewById(R.id.tv_device_02).isShown(), 15000));
		// No speaker is reported connected before the tap, even the one already connected.
		assertFalse(Host.screen(activity).contains("connected"));
		activity.findViewById(R.id.img_dev02).performClick();
		assertTrue(Host.runUntilShown(activity, "JBL Charge connected", 15000));
		List<BluetoothDevice> connected = Arrays.asList(second.device());
		// Only the tapped speaker remains on either profile; the first one loses its links but
		// keeps its bond.
		assertEquals(connected, Host.a2dp.getConnectedDevices());
		assertEquals(connected, Host.headset.getConnectedDevices());
		assertEquals(BluetoothDevice.BOND_BONDED, first.device().getBondState());
	}

	@Test
	public void anOldBondIsRemovedBeforePairingAgain() {
		Host.start(true);
		Speaker speaker = Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -40, "0000").connected();
		// Leaves the speaker bonded but with both profiles disconnected, and announces
		// ACL_DISCONNECTED.
		speaker.drop();
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntilShown(activity, "JBL Flip connected", 20000));
		boolean removed = false;
		// Looks through every broadcast sent through the application for a bond change from BONDED
		// to NONE, which Speaker.bond sends when removeBond runs.
		for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			removed |= BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(i.getAction())
					&& i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0) == BluetoothDevice.BOND_BONDED
					&& i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_NONE;
		}
		assertTrue(removed);
		// The bond was then made again, so it ends BONDED.
		assertEquals(BluetoothDevice.BOND_BONDED, speaker.device().getBondState());
	}

	@Test
	public void aSpeakerWithAnotherPinCannotConnectAndTheAppCloses() {
		Host.start(true);
		// PIN 1234 is neither PIN the other tests bond with, so setPin sends the bond back to
		// NONE.
		Speaker speaker = Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -40, "1234");
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// 30 s covers the intro, the search and the failed pairing.
		assertTrue(Host.runUntilShown(activity, "Cannot connect", 30000));
		assertEquals(BluetoothDevice.BOND_NONE, speaker.device().getBondState());
		assertTrue(Host.a2dp.getConnectedDevices().isEmpty());
		assertTrue(Host.runToFinish(activity, 6000));
	}

	@Test
	public void whenTheConnectedSpeakerDropsTheAppSearchesAgain() {
		Host.start(true);
		Speaker speaker = Speaker.inRange("JBL Flip", "00:11:22:33:44:01", -40, "0000");
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		assertTrue(Host.runUntilShown(activity, "JBL Flip connected", 15000));
		// The ACL_DISCONNECTED broadcast must bring the app back to searching within 3 s.
		speaker.drop();
		assertTrue(Host.runUntilShown(activity, "Searching…", 3000));
		assertEquals("Speaker disconnected: searching again", ShadowToast.getTextOfLatestToast());
		assertFalse(Host.screen(activity).contains("connected"));
		// The new search fills the list again, and the app stays open.
		assertTrue(Host.runUntil(activity, JBLBtDevice::hasDevices, 3000));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backIsIgnoredDuringTheIntroAndFinishesDuringTheSearch() {
		Host.start(true);
		JBLActivity activity = Robolectric.setupActivity(JBLActivity.class);
		// Back during the intro is ignored, so the search screen still appears.
		pressBack(activity);
		assertTrue(Host.runUntilShown(activity, "Searching…", 10000));
		pressBack(activity);
		// Back during the search closes the app within 1 s.
		assertTrue(Host.runToFinish(activity, 1000));
	}

	private static void pressBack(Activity activity) {
		// Sends a whole key press, down then up, so the activity receives a complete Back event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
