/*
 * Stand-in for the speakers' A2DP profile, over Robolectric's BluetoothA2dp shadow, which has no
 * connect or disconnect: a speaker in range (see Speaker) connects and disconnects.
 */
package speaker;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class ShadowSpeakerA2dp extends ShadowBluetoothA2dp {

	@Implementation
	protected boolean connect(BluetoothDevice device) {
		if (Speaker.at(device.getAddress()) == null) return false;
		// Connects at once, with no CONNECTING step or broadcast, unlike Android.
		addDevice(device, BluetoothProfile.STATE_CONNECTED);
		return true;
	}

	@Implementation
	protected boolean disconnect(BluetoothDevice device) {
		if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) return false;
		removeDevice(device);
		return true;
	}
}
