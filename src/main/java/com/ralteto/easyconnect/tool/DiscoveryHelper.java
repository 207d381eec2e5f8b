/*
 * Runs one time-boxed Bluetooth discovery and reports the outcome to a DiscoveryTimeoutListener.
 * doDiscovery cancels any scan in progress, stamps the start and end times, replaces the timer
 * thread and starts a new scan. The timer counts one-second ticks in the shared iSleepCount, then
 * cancels discovery until the adapter stops and calls onFoundDevices or onNotFountDevices.
 * Matching devices collect in the static JBLBtDevice lists, and mbFound, set by addPairedDevices
 * or setFound, picks which callback is tried. After doQuit no timer reports again, since nothing
 * here clears mQuit.
 */
package com.ralteto.easyconnect.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ralteto.easyconnect.StateConstant;

import java.util.Iterator;
import java.util.Set;

public class DiscoveryHelper implements StateConstant {
	/**
	 * Ticks per timer run; with iSleepTime of one second this gives a scan of about 20 seconds.
	 */
	private static final int SEARCH_COUNT = 20;
	private DiscoveryTimeoutListener timeoutListener = null;
	private boolean mQuit = false;
	
	private long mlSearchTimeOut = 20 * 1000;
	private long mlSearchStartTime = 0;
	private long mlSearchEndTime = 0;
	private boolean mbFound = false;
	
	private boolean mbDiscoveryFinished = false;
	
	private BluetoothAdapter mBtAdapter = null;
	private EvtBluetoothHelper mBluetoothHelper = null;
	/**
	 * Shared by the timer thread and callers: startCancelDiscoveryTimer zeroes it, each tick
	 * raises it, and stopCancelDiscoveryTimer sets it to iSleepTotal + 1 so the loop ends and
	 * isDiscoveryTimeout turns true.
	 */
	private int iSleepCount = 0;
	private int iSleepTime = 1 * 1000;
	private int iSleepTotal = SEARCH_COUNT;
	/** The running timer thread; an older one stops without a callback once it is replaced. */
	private volatile Thread mTimer = null;
	
	public interface DiscoveryTimeoutListener{
		public void onFoundDevices();
		public void onNotFountDevices();
	}
	public DiscoveryHelper(BluetoothAdapter adapter, EvtBluetoothHelper btHelper, DiscoveryTimeoutListener listener){
		mBtAdapter = adapter;
		mBluetoothHelper = btHelper;
		timeoutListener = listener;
	}
	
	public void refreshAdapter(){
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();		
	}
	
	public void doQuit(){
		mQuit = true;
	}
	
	/**
	 * Adds only bonded devices whose names match the custom prefixes and that already have an A2DP
	 * or headset connection, with an RSSI of 0 since there is no scan reading. Any match marks the
	 * search as found, and a null or empty bonded set adds nothing.
	 */
	public void addPairedDevices(){
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if(pairedDevices==null || pairedDevices.size()<=0) return;
		Iterator<BluetoothDevice> it = pairedDevices.iterator();
		while(it.hasNext()){
			BluetoothDevice dev = it.next();
			if(JBLBtDevice.isCustomDeviceByName(dev)){
				if(mBluetoothHelper.isA2DPConnected(dev) || mBluetoothHelper.isHeadsetConnected(dev)){
					JBLBtDevice.addOneDevice(dev, (short)0);
					setFound(true);
				}
			}
		}
	}
	
	public void doDiscovery(){
		if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
		// Both stamps take the current time, so getCurTimeInterval reads 0 until updateEndTime
		// runs again.
		updateStartTime();
		updateEndTime();
		// Pushes any running timer past its limit; once replaced it exits without a callback.
		stopCancelDiscoveryTimer();
		startCancelDiscoveryTimer();
		refreshAdapter();
		mBtAdapter.startDiscovery();
	}
	
	/**
	 * Starts the scan again on a separate thread without resetting the timer, tick count or times,
	 * so it stays inside the current timer window.
	 */
	public void continueDiscovery(){
		new Thread(){
        	@Override
			public void run(){
        		mBtAdapter.startDiscovery();
        	}
		}.start();
	}
	
	public void cancelDiscovery(){
		if(mBtAdapter!=null)
			mBtAdapter.cancelDiscovery();
	}
	
	public boolean isDiscoveryTimeout(){
		return iSleepCount>=iSleepTotal ;
	}
	
	public void setFound(boolean bFound){
		mbFound = bFound;
	}
	
	public void updateEndTime(){
		mlSearchEndTime = System.currentTimeMillis();
	}
	public void updateStartTime(){
		mlSearchStartTime = System.currentTimeMillis();
	}
	
	public long getCurStartTime(){
		return mlSearchStartTime;
	}
	
	public long getCurEndTime(){
		return mlSearchEndTime;
	}
	
	public long getCurTimeOut(){
		return mlSearchTimeOut;
	}
	
	public long getCurTimeInterval(){
		return mlSearchEndTime - mlSearchStartTime;
	}
	
	public void setDiscoveryFinished(boolean bFinished){
		mbDiscoveryFinished = bFinished;
	}
	
	public boolean isDiscoveryFinished(){
		return mbDiscoveryFinished;
	}
	
	/**
	 * One tick per second until iSleepTotal ticks pass, a stop pushes the count past the limit, or
	 * doQuit is called. An older timer thread that this one replaces ends without counting or
	 * reporting.
	 */
	public void startCancelDiscoveryTimer(){
    	iSleepCount = 0;
    	mTimer = new Thread(){
    		@Override
			public void run() {
    			while(iSleepCount < iSleepTotal && !mQuit && mTimer == this){
    				iSleepCount++;
    				try {
						sleep(iSleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			
    			// After doQuit, or once replaced, no listener callback is made.
    			if(mQuit || mTimer != this) return;
    			
    			try{
	    			if (mBtAdapter.isDiscovering()) {
	            		// Cancel is retried every 1.2 seconds until the adapter reports it has
	            		// stopped, so the listener is not called while a scan is still running.
	            		while(mBtAdapter.isDiscovering()){
		            		mBtAdapter.cancelDiscovery();
		            		waitSecond();
	            		}
	            	}
	    			
	    			// Even when mbFound is set, an empty shared device list still ends in
	    			// onNotFountDevices.
	    			if(mbFound){
	    				doSearchFinished();
	    			}else{
	    				timeoutListener.onNotFountDevices();
	    			}
    			}catch(Exception e){
    				e.printStackTrace(System.out);
    				Log.e("jbl_exception", "startCancelDiscoveryTimer, "+e.getMessage());
    			}
    		}
    	};
    	mTimer.start();
    }
	
	private void doSearchFinished() {
		if(JBLBtDevice.hasDevices()){
			stopCancelDiscoveryTimer();
			setDiscoveryFinished(true);
			timeoutListener.onFoundDevices();
		}else{
			timeoutListener.onNotFountDevices();
		}
	}
	
	public void doDiscoveryTimeout(){
		timeoutListener.onNotFountDevices();
    }
	
	/**
	 * Stops without interrupting: a running timer sees the count over the limit and leaves its
	 * loop after its current one-second sleep.
	 */
	public void stopCancelDiscoveryTimer(){
		iSleepCount = iSleepTotal + 1;
	}
	
	private void waitSecond() {
		try {
			Thread.sleep(1200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
