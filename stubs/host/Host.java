/*
 * Stand-in for the Android host: Robolectric runs JBLActivity here, and this class does the
 * host's part and no more (the adapter's state, the HEADSET and A2DP profile proxies, media info
 * for the sound). It keeps the main looper running in step with real time and reports what the
 * screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralteto.easyconnect.State;
import com.ralteto.easyconnect.tool.EvtBluetoothHelper;
import com.ralteto.easyconnect.tool.JBLBtDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import speaker.Speaker;

import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {
	/** Length of res/raw/windows, the sound played once connected. */
	public static final int SOUND_MILLIS = 1000;

	public static BluetoothHeadset headset;
	public static BluetoothA2dp a2dp;
	/** The last media player that the app created. */
	public static MediaPlayer player;

	/** Where screen changes are printed; null prints nothing. */
	public static PrintStream echo = null;
	private static String lastScreen = null;
	private static int toastsSeen = 0;

	/**
	 * A fresh start, as a new process gives the app: its statics reset, the adapter on or off,
	 * its profile proxies and the sound's media info in place. Returns the adapter.
	 */
	public static BluetoothAdapter start(boolean bluetoothOn) {
		ReflectionHelpers.setStaticField(State.class, "instance", null);
		ReflectionHelpers.setStaticField(EvtBluetoothHelper.class, "mSelfInstance", null);
		JBLBtDevice.restart();
		Speaker.clear();
		lastScreen = null;
		toastsSeen = 0;

		// the display draws a frame each time the clock passes a vsync, not on demand
		ShadowChoreographer.setPaused(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		// Every sound is reported as SOUND_MILLIS long with no prepare delay, whatever the file
		// holds, unlike a real MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		return adapter;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Turns the adapter on or off and announces it, as the system does. */
	public static void switchBluetooth(boolean on) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		// The broadcast carries only EXTRA_STATE and skips the TURNING states, unlike Android,
		// which also sends the previous state.
		context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
	}

	/**
	 * Runs the main looper in steps of 100 ms of real time until the condition holds or the
	 * activity finishes, for at most maxMillis. Returns whether the condition held.
	 */
	public static boolean runUntil(Activity activity, BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			report(activity);
			if (condition.getAsBoolean()) return true;
			if (activity.isFinishing()) return false;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs until the activity finishes; returns whether it did within maxMillis. */
	public static boolean runToFinish(Activity activity, long maxMillis) {
		return runUntil(activity, activity::isFinishing, maxMillis);
	}

	/** Runs until the screen shows the text. */
	public static boolean runUntilShown(Activity activity, String text, long maxMillis) {
		return runUntil(activity, () -> screen(activity).contains(text), maxMillis);
	}

	/** The texts of the visible TextViews of the activity and of a showing dialog, one a line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private static void report(Activity activity) {
		String s = screen(activity);
		int toasts = ShadowToast.shownToastCount();
		if (echo == null) return;
		if (toasts > toastsSeen) echo.println("toast: " + ShadowToast.getTextOfLatestToast());
		toastsSeen = toasts;
		if (!s.equals(lastScreen)) echo.println("--- screen\n" + s);
		lastScreen = s;
	}
}
