/*
 * Wraps a BluetoothA2dp proxy and reaches its connect, disconnect and getConnectedDevices methods
 * by name through reflection on the stored proxy. connectSink goes through the private connect
 * helper and isConnected through getConnectedDevices. Exceptions are printed rather than thrown,
 * so connect and disconnect report true whether or not the call took effect.
 */
package com.android.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class Bluetootha2dp {
	
	BluetoothA2dp a2Dp=null;  
	
    /** Wraps the given BluetoothA2dp proxy. */  
	public Bluetootha2dp(Context context,BluetoothA2dp a2dp) {
		a2Dp = a2dp;
	}

	/**  
	 * Disconnects the device from the A2DP profile via reflection.  
	 *   
	 * @param bt_device  
	 * @return always true  
	 */
	public boolean disconnect(BluetoothDevice bt_device) {
		try {
			Class clsBluetoothA2DP = Class.forName("android.bluetooth.BluetoothA2dp");
			Method a2dpmethods[] = clsBluetoothA2DP.getMethods();
			for(int i = 0; i < a2dpmethods.length; i++) {
				// Unlike the headset wrapper, the loop does not stop at a match, so every public
				// method whose name ends in "disconnect" is invoked with the device.
				if(a2dpmethods[i].getName().endsWith("disconnect")) {
					a2dpmethods[i].invoke(a2Dp, bt_device);
				}
			}
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		return true;
	}

	public boolean connectSink(BluetoothDevice bt_device) {
        connect(a2Dp, bt_device);
        // The helper returns nothing, so this true says nothing about whether the connection was
        // made.
        return true;
	}
	
	public List <BluetoothDevice> getConnectedDevices(){
		try {        
			Class clsBluetoothA2DP = Class.forName("android.bluetooth.BluetoothA2dp");
			Method a2dpmethods[] = clsBluetoothA2DP.getMethods();
			for(int i = 0; i < a2dpmethods.length; i++) {                   
				if(a2dpmethods[i].getName().endsWith("getConnectedDevices")) {
					// Returns on the first name match; the null below covers an exception or no
					// match.
					return (List<BluetoothDevice>)a2dpmethods[i].invoke(a2Dp);
				}
			}
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}



	/**
	 * proxy is typed Object but receives a BluetoothA2dp method, so any other object makes invoke
	 * throw into the catch.
	 */
	private void connect(Object proxy,BluetoothDevice bt_device) {

		try {
			Class clsbluetootha2dp = Class.forName("android.bluetooth.BluetoothA2dp");             
			Method a2dpmethods[] = clsbluetootha2dp.getMethods();             
			for(int i = 0; i < a2dpmethods.length; i++) {                 
				// Only connect itself is invoked; disconnect also ends in "connect".
				if(a2dpmethods[i].getName().equals("connect")) {                     
					a2dpmethods[i].invoke(proxy, bt_device);                    
				}             
			}          
		} catch(Exception e) {             
			System.out.println(e.getMessage());        
			}     
		}
	public boolean isConnected(BluetoothDevice bt_device) {
		List<BluetoothDevice> btList = getConnectedDevices();
		if(btList!=null &&btList.contains(bt_device)){
			return true;
		}else{
			return false;
		}
	}

}
