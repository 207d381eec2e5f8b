/*
 * Wraps a BluetoothHeadset proxy and reaches its connect, disconnect and getConnectedDevices
 * methods by looking them up by name through reflection and invoking them on the stored proxy.
 * Failures are printed and reported as false or null, and isConnected builds on
 * getConnectedDevices.
 */
package com.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class BluetoothHeadSet {
	
	/**
	 * Target of every reflective invoke below; if it is null, invoke throws, the catch prints the
	 * message and the method returns false or null.
	 */
	BluetoothHeadset headset=null;  
	
   
	public BluetoothHeadSet(Context context,BluetoothHeadset bluetoothheadset ){
		headset = bluetoothheadset;
	}
	
	public boolean disconnect(BluetoothDevice device){
		boolean reVal = false;
		try{
			Class clsBluetooth_Headset = Class.forName("android.bluetooth.BluetoothHeadset");
			Method[] methods = clsBluetooth_Headset.getMethods();
			for (int i = 0; i < methods.length; i++) {
					// Only the first public method whose name ends in "disconnect" is invoked,
					// because the return inside the loop stops the search.
					if(methods[i].getName().endsWith("disconnect")){
						methods[i].setAccessible(true);
						Object retObject = methods[i].invoke(headset, device);
						// The reflected result is boxed, so equals(true) is true only for
						// Boolean.TRUE; a null result throws, lands in the catch and yields false.
						return retObject.equals(true);
						
					}
				
			}
			
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return reVal;
		
	}
	public boolean connect(BluetoothDevice device){
		boolean reVal = false;
		try{
			Class clsBluetooth_Headset = Class.forName("android.bluetooth.BluetoothHeadset");
			Method[] methods = clsBluetooth_Headset.getMethods();
			for (int i = 0; i < methods.length; i++) {
					// Only connect itself is invoked; disconnect also ends in "connect".
					if(methods[i].getName().equals("connect")){
						Object retObject = methods[i].invoke(headset, device);
						return retObject.equals(true);
					}
			}
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		
		return reVal;
	}
	
	public boolean isConnected(BluetoothDevice bt_device) {
		List<BluetoothDevice> btList = getConnectedDevices();
		// A null list counts as not connected; contains relies on BluetoothDevice equality.
		if(btList!=null &&btList.contains(bt_device)){
			return true;
		}else{
			return false;
		}
	}
	
	public List<BluetoothDevice> getConnectedDevices(){
		try{
			Class clsBluetooth_Headset = Class.forName("android.bluetooth.BluetoothHeadset");
			Method[] methods = clsBluetooth_Headset.getMethods();
			for(int i=0;i<methods.length;i++){
				if(methods[i].getName().endsWith("getConnectedDevices")){
					// Invoked with no arguments; the unchecked cast assumes the returned object is
					// a list of devices.
					return (List<BluetoothDevice>)methods[i].invoke(headset);
				}
			}
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		// Reached when the lookup or call throws or no name matches; callers must handle null, as
		// isConnected does.
		return null;
	}

}
