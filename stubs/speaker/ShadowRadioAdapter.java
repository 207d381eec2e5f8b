/*
 * Stand-in for the phone's Bluetooth radio, over Robolectric's BluetoothAdapter shadow. A
 * discovery announces each speaker in range (see Speaker) with ACTION_FOUND and, unless it is
 * cancelled or started again, ends after INQUIRY_MILLIS with ACTION_DISCOVERY_FINISHED. The
 * bonded devices are the speakers bonded with the phone.
 */
package speaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowRadioAdapter extends ShadowBluetoothAdapter {
	static final long INQUIRY_MILLIS = 2000;
	private volatile int inquiry = 0;

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		final int thisInquiry = ++inquiry;
		for (Speaker s : Speaker.inRange) {
			Speaker.announce(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, s.device())
					.putExtra(BluetoothDevice.EXTRA_RSSI, s.rssi), 0);
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (inquiry != thisInquiry || !isDiscovering()) return;
				cancelDiscovery();
				Speaker.announce(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), 0);
			}
		}, INQUIRY_MILLIS);
		// Returns true even with the adapter off, unlike Android, where startDiscovery then
		// returns false.
		return true;
	}

	@Implementation
	protected Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		for (Speaker s : Speaker.inRange) {
			if (s.bondState == BluetoothDevice.BOND_BONDED) bonded.add(s.device());
		}
		return bonded;
	}
}
