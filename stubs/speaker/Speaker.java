/*
 * Stand-in for the Bluetooth speakers in range of the phone. Each has a name, a MAC, a signal
 * strength (RSSI), its own PIN and a bond with the phone; the radio, device and A2DP shadows beside
 * this file read them, and announce what changes as the system would.
 */
package speaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

public class Speaker {
	static final List<Speaker> inRange = new CopyOnWriteArrayList<Speaker>();

	public final String name;
	public final String mac;
	final short rssi;
	final String pin;
	volatile int bondState = BluetoothDevice.BOND_NONE;

	private Speaker(String name, String mac, int rssi, String pin) {
		this.name = name;
		this.mac = mac;
		this.rssi = (short) rssi;
		this.pin = pin;
	}

	/** Puts a speaker in range. */
	public static Speaker inRange(String name, String mac, int rssi, String pin) {
		Speaker s = new Speaker(name, mac, rssi, pin);
		inRange.add(s);
		return s;
	}

	public static void clear() {
		inRange.clear();
	}

	static Speaker at(String mac) {
		for (Speaker s : inRange) {
			if (s.mac.equalsIgnoreCase(mac)) return s;
		}
		return null;
	}

	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
	}

	/** Pairs the speaker with the phone and connects both its profiles, as before the app starts. */
	public Speaker connected() {
		bondState = BluetoothDevice.BOND_BONDED;
		Host.headset.connect(device());
		Host.a2dp.connect(device());
		return this;
	}

	/** The speaker drops its link: both profiles disconnect and the link's end is announced. */
	public void drop() {
		Host.headset.disconnect(device());
		Host.a2dp.disconnect(device());
		// Android would also broadcast each profile's disconnection, but this stub announces only
		// the end of the link.
		announce(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()), 0);
	}

	void bond(int state) {
		int previous = bondState;
		bondState = state;
		announce(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device())
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous), 0);
	}

	/** Broadcasts the intent from the main thread after the delay, as the system's services do. */
	static void announce(final Intent intent, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
			}
		}, delayMillis);
	}
}
