/*
 * Starts and removes Bluetooth pairing by invoking BluetoothDevice's createBond, removeBond and
 * setPin methods through reflection. createBond first requests the bond and then passes the PIN's
 * bytes to setPin. Reflection failures in createBond and removeBond reach the caller, while setPin
 * catches its own.
 */
package com.easyconnect.evt.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls the pairing methods of a BluetoothDevice through reflection.
 */
public class ClsUtils {

	/**
	 * Starts pairing with the device and hands it the PIN.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		setPin(btDevice, pin);
		return returnValue.booleanValue();
	}

	public static boolean removeBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method removeBondMethod = btClass.getMethod("removeBond");
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean setPin(BluetoothDevice btDevice, String pin) {
		try {
			Method setPinMethod = btDevice.getClass().getMethod("setPin", byte[].class);
			Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice, pin.getBytes());
			return returnValue.booleanValue();
		} catch (Exception e) {
			// Any lookup, invocation or cast failure, including a null pin, is printed and ends in
			// false.
			System.out.println(e.getMessage());
		}
		return false;
	}
}
