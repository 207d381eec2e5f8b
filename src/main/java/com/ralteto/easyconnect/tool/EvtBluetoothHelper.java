/*
 * Wraps the platform A2DP and headset profile proxies behind a process-wide singleton so other
 * code can query, connect, disconnect and unpair audio devices. init must run first: it stores the
 * context and the JudgeDevice used to pick custom devices, and asks the adapter for both proxies.
 * These arrive later through the ServiceListener and are wrapped in the Bluetootha2dp and
 * BluetoothHeadSet helpers. Most query and connect methods call those wrappers without a null
 * check, so they assume the matching proxy has already connected.
 */
package com.ralteto.easyconnect.tool;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.android.bluetooth.BluetoothHeadSet;
import com.android.bluetooth.Bluetootha2dp;
import com.easyconnect.evt.util.ClsUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EvtBluetoothHelper {
	private static EvtBluetoothHelper mSelfInstance = null;

	Context mContext = null;
	JudgeDevice mJudge = null;
	ConnectListener mListener = null;
	BluetoothAdapter mBtAdapter = null;
	BluetoothProfile.ServiceListener listener = null;
    /**
     * Raw platform proxies, set when each profile service connects; _a2dp and _headSet below are
     * the wrappers built from them.
     */
    BluetoothA2dp _A2dp = null;
    BluetoothHeadset _headset = null;
    
	Bluetootha2dp _a2dp = null;
	BluetoothHeadSet _headSet = null;
	
	/**
	 * Returns the one shared helper; the private constructor leaves every field null until init
	 * runs.
	 */
	public static EvtBluetoothHelper instance(){
		if(mSelfInstance == null)
			mSelfInstance = new EvtBluetoothHelper();
		return mSelfInstance;
	}
	
	private EvtBluetoothHelper(){
		
	}
	
	public interface ConnectListener {
		public void connectSuccess();
		public void connectFailed();
	}
	
	public interface JudgeDevice{
		public boolean isCustomDeviceByName(BluetoothDevice device);
		public boolean isCustomDeviceByMac(BluetoothDevice device);
		public String getCustomDevicePin(BluetoothDevice device);
	}
	
	//初始化，传入上下文  
	public boolean init(Context context, JudgeDevice judge){  
		mContext = context;  
		mJudge = judge;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();  
		if(mBtAdapter == null) return false;
		// Proxies are delivered asynchronously through this listener after getProfileProxy has
		// returned.
		listener = new BluetoothProfile.ServiceListener() {  
	        @Override  
	        public void onServiceDisconnected(int profile) {}  
	  
	        @Override  
	        public void onServiceConnected(int profile, BluetoothProfile proxy) {  
	            if(profile == BluetoothProfile.HEADSET){  
	            	_headset = (BluetoothHeadset)proxy;  
	            	_headSet = new BluetoothHeadSet(mContext, _headset);
	            }  
	            else if(profile == BluetoothProfile.A2DP){  
	            	_A2dp = (BluetoothA2dp)proxy;
	            	_a2dp = new Bluetootha2dp(mContext, _A2dp);
	            }  
	        }
	    };  
	    mBtAdapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);  
	    mBtAdapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET);
	    // True only if an A2DP wrapper is already in place when init returns; the proxy requests
	    // above still complete later either way.
	    return _a2dp != null;  
	}

	/**
	 * Replaces only the raw headset proxy; the _headSet wrapper built at connection time is kept.
	 */
	public void setBluetoothHeadset(BluetoothHeadset headset){  
		_headset = headset;  
	}
	
	public boolean connectToHeadset(BluetoothDevice device){
		return _headSet.connect(device);
	}
	
	public boolean isHeadsetConnected(BluetoothDevice device){
		return _headSet.isConnected(device);
	}
	
	/**
	 * Any exception from connectSink is printed and reported as false.
	 */
	public boolean connectToA2DP(BluetoothDevice device){
		boolean b = false; 
		try{
			b  = _a2dp.connectSink(device);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return b;
	}
	
	public boolean isA2DPConnected(BluetoothDevice device){
		return _a2dp.isConnected(device);
	}
	
	/**
	 * Scans bonded devices, skipping except_device, and returns true at the first one with an A2DP
	 * or headset connection; a null except_device excludes nothing.
	 */
	public boolean isOtherDevicesConnected(BluetoothDevice except_device){
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();  
		if(pairedDevices.size() > 0){
			Iterator<BluetoothDevice> it = pairedDevices.iterator();
			while(it.hasNext()){
				BluetoothDevice device = it.next();
				if(device.equals(except_device)) continue;
				if(isA2DPConnected(device) || isHeadsetConnected(device)){
					return true;
				}	            	
			}
		}
		return false;  
	}

	/**
	 * A null device does nothing. Each profile is disconnected only when it reports the device
	 * connected, so a device on both is dropped from both; a NoSuchMethodError from the headset
	 * call is printed and ignored.
	 */
	public void disconnect(BluetoothDevice device){
		if(device != null){
			if(_a2dp != null && _a2dp.isConnected(device)){
				_a2dp.disconnect(device);
			}
			if(_headset != null && _headSet.isConnected(device)){
				try {
					_headSet.disconnect(device);
				}catch(NoSuchMethodError e){
					System.out.println(e.getMessage());
				} 
			}
		}
	}
	
	public void disconnectHeadset(BluetoothDevice device){
		if(_headset != null && _headSet.isConnected(device)){
			try {
				_headSet.disconnect(device);
			}catch(NoSuchMethodError e){
				System.out.println(e.getMessage());
			} 
		}
	}
	
	/**
	 * Only devices the A2DP wrapper lists as connected are considered; for each one, disconnect
	 * also drops its headset link.
	 */
	public void disconnectAllExcept(BluetoothDevice except_device){
		List<BluetoothDevice> devs = _a2dp.getConnectedDevices();
		if(devs != null && devs.size() > 0){
			for(BluetoothDevice device : devs){
				if(!device.equals(except_device)){
					disconnect(device);
				}
			}
		}
	}

	/**
	 * The bond is removed through ClsUtils using the device's runtime class; any exception is
	 * printed and swallowed, so the caller gets no result.
	 */
	public void removeBond(BluetoothDevice device){
		if(device != null){
			try {
				ClsUtils.removeBond(device.getClass(), device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unpairs every bonded device the JudgeDevice recognises by name, keeping except_device.
	 */
	public void removeAllBondExcept(BluetoothDevice except_device){
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if(pairedDevices.size() > 0){
			Iterator<BluetoothDevice> it = pairedDevices.iterator();
			while(it.hasNext()){
				BluetoothDevice device = it.next();
				if(mJudge.isCustomDeviceByName(device) && !device.equals(except_device))
					removeBond(device);
			}
		}
	}

	public int getA2dpState(BluetoothDevice device){
		return _A2dp.getConnectionState(device);
	}

	/**
	 * Same as removeAllBondExcept with nothing kept: every bonded custom-named device is unpaired.
	 */
	public void removeAllBond(){
	        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();  
	        
	        // If there are paired devices
	        if (pairedDevices.size() > 0) {  
	            for (BluetoothDevice device : pairedDevices) { 
	            	if(mJudge.isCustomDeviceByName(device)){
	            		removeBond(device);
	            	}
	        	}
	        } 
	}
}
