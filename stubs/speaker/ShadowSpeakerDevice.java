/*
 * Stand-in for a Bluetooth speaker's side of pairing, over Robolectric's BluetoothDevice shadow.
 * A speaker in range (see Speaker) gives its name and bond state; createBond moves the bond to
 * BONDING, and the PIN that is set next decides: the speaker's own PIN bonds it, another one sends
 * the bond back to NONE. Other devices keep Robolectric's behaviour.
 */
package speaker;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;

@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	private Speaker speaker() {
		return Speaker.at(device.getAddress());
	}

	@Implementation
	protected String getName() {
		return speaker() == null ? super.getName() : speaker().name;
	}

	@Implementation
	protected int getBondState() {
		return speaker() == null ? super.getBondState() : speaker().bondState;
	}

	@Implementation
	protected boolean createBond() {
		Speaker s = speaker();
		if (s == null) return super.createBond();
		if (s.bondState != BluetoothDevice.BOND_NONE) return false;
		s.bond(BluetoothDevice.BOND_BONDING);
		return true;
	}

	@Implementation
	protected boolean setPin(byte[] pin) {
		Speaker s = speaker();
		if (s == null) return super.setPin(pin);
		if (s.bondState != BluetoothDevice.BOND_BONDING) return false;
		// The bond is settled at once here, whereas on a phone it ends only after the speaker
		// answers.
		s.bond(Arrays.equals(pin, s.pin.getBytes()) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return true;
	}

	@Implementation
	protected boolean removeBond() {
		Speaker s = speaker();
		if (s == null) return super.removeBond();
		if (s.bondState == BluetoothDevice.BOND_NONE) return false;
		s.bond(BluetoothDevice.BOND_NONE);
		return true;
	}
}
