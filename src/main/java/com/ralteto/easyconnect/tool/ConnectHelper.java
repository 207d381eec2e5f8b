/*
 * Pairs and connects the currently chosen Bluetooth device and reports the outcome through
 * ConnectListener. createBond blocks its caller while it disconnects other devices, clears and
 * recreates the bond with the device's custom PIN, waits for bonding and then calls connect.
 * connect returns at once and starts two threads that try the headset and A2DP profiles in
 * parallel. These threads share the retry counters and a pair of flags that decide which of them
 * reports. doQuit ends the polling loops and stops the connect threads from reporting, and reset
 * zeroes the counters.
 */
package com.ralteto.easyconnect.tool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.easyconnect.evt.util.ClsUtils;

public class ConnectHelper {
	public interface ConnectListener {
		public void onConnected();
		public void onNotConnected();
	}
	
	/**
	 * Retry limits, counted in polling rounds: 20 A2DP checks for the dedicated A2DP thread, 10
	 * for the headset and other waits, and 12 bond-state queries. Headset round 5 is when the
	 * headset thread also starts A2DP.
	 */
	private final static int CON_COUNT = 20;
	private final static int CON_HEADSET_COUNT = 10;
	private final static int CON_HEADSET_START_A2DP = 5;
	private final static int QRY_COUNT = 12;
	
	/**
	 * Set by doQuit and cleared by no method here; once set, each loop ends at its next check.
	 */
	private boolean mQuit = false;
	/**
	 * Handshake flags for the two A2DP-waiting threads. A thread that finishes first without
	 * reporting sets its own flag, so the other thread reports.
	 */
	private Boolean a2dpthread1 = false;
	private Boolean a2dpthread2 = false;
	/**
	 * These counters persist across calls and are zeroed only by reset. iTryConnectA2dpCount is
	 * advanced by both A2DP threads.
	 */
	private int iTryWaitBondCount = 0;
	private int iTryConnectHeadsetCount = 0;
	private int iTryConnectA2dpCount = 0;

	private ConnectListener conListener = null;
	private EvtBluetoothHelper mBluetoothHelper = null;
	
	public ConnectHelper(EvtBluetoothHelper btHelper, ConnectListener listener) {
		mBluetoothHelper = btHelper;
		conListener = listener;
	}
	
	public void reset(){
		iTryConnectHeadsetCount = 0;
		iTryConnectA2dpCount = 0;
		iTryWaitBondCount = 0;
	}
	
	public void doQuit(){
		mQuit = true;
	}

	public void createBond(){
		int tmpCounter = 0;
		int tmpCountMax = CON_HEADSET_COUNT;
		
		mBluetoothHelper.disconnectAllExcept(JBLBtDevice.getChoosenDevice());
		
		// Waits 1.2 s per round for other devices to drop. More than 10 rounds, about 13 s,
		// reports failure.
		while (mBluetoothHelper.isOtherDevicesConnected(JBLBtDevice.getChoosenDevice())) {
			
			waitSecond();
			tmpCounter++;
			if (tmpCounter > tmpCountMax) {
				conListener.onNotConnected();
				return;
			}
		}
		
		tmpCounter = 0;
		tmpCountMax = CON_HEADSET_COUNT;
		// Unless A2DP is already up, the bond is removed until the state reads BOND_NONE. The
		// do-while tries up to 11 times and leaves the counter at 11 if the bond never clears.
		if (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
			// drop any existing bond before pairing again
			do {
				if (JBLBtDevice.getChoosenDevice().getBondState() == BluetoothDevice.BOND_NONE) {
					break;
				}

				mBluetoothHelper.removeBond(JBLBtDevice.getChoosenDevice());
				waitSecond();
				tmpCounter++;
			} while (tmpCounter <= tmpCountMax);
			
			if(tmpCounter > tmpCountMax){
				conListener.onNotConnected();
				return;
			}
		}

		try {
			// Bonding starts only from BOND_NONE. A failure is logged and left to the polling loop
			// below to retry.
			if (JBLBtDevice.getChoosenDevice().getBondState() == BluetoothDevice.BOND_NONE) {
				ClsUtils.createBond(JBLBtDevice.getChoosenDevice()
						.getClass(), JBLBtDevice.getChoosenDevice(),
						JBLBtDevice.getCustomDevicePin(JBLBtDevice.getChoosenDevice()));
			}
		} catch (Exception e) {
			Log.e("running", "error when createBond, " + e.getMessage());
		}

		// Polls the bond state up to 13 times, fewer if the counter was not reset. While bonding
		// it supplies the custom PIN, and if the state falls back to BOND_NONE it starts bonding
		// again. A quit request also ends the loop, and connect still runs after it.
		do {
			if (JBLBtDevice.getChoosenDevice().getBondState() == BluetoothDevice.BOND_BONDED
					|| mQuit) {
				break;
			} else{
				waitSecond();
			}

			if (JBLBtDevice.getChoosenDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
				ClsUtils.setPin(JBLBtDevice.getChoosenDevice(),
						JBLBtDevice.getCustomDevicePin(JBLBtDevice.getChoosenDevice()));
			} else if (JBLBtDevice.getChoosenDevice().getBondState() == BluetoothDevice.BOND_NONE) {
				try {
					ClsUtils.createBond(JBLBtDevice.getChoosenDevice()
							.getClass(), JBLBtDevice.getChoosenDevice(),
							JBLBtDevice.getCustomDevicePin(JBLBtDevice.getChoosenDevice()));
				} catch (Exception e) {
					Log.e("running",
							"error when createBond, " + e.getMessage());
				}
			}

			iTryWaitBondCount++;
		} while (iTryWaitBondCount <= QRY_COUNT);

		if (iTryWaitBondCount > QRY_COUNT) {
			conListener.onNotConnected();
			return;
		}
		connect();
	}
	
	/**
	 * If A2DP is already connected, success is reported at once. Otherwise two threads are started
	 * and this method returns without waiting.
	 */
	public void connect(){
		if (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
			new Thread() {
				@Override
				public void run() {
					// Headset thread: polls the headset once a second. At round 5 it also requests
					// A2DP unless A2DP is connected or connecting; after that it stops early once
					// A2DP is up, and it gives up after round 10.
					if (!mBluetoothHelper.isHeadsetConnected(JBLBtDevice.getChoosenDevice())) {
						mBluetoothHelper.connectToHeadset(JBLBtDevice.getChoosenDevice());
					}

					waitSecondShort();

					while (!mBluetoothHelper.isHeadsetConnected(JBLBtDevice.getChoosenDevice())
							&& !mQuit) {
						waitSecondShort();

						iTryConnectHeadsetCount++;

						if (iTryConnectHeadsetCount >= CON_HEADSET_START_A2DP) {
							if (iTryConnectHeadsetCount == CON_HEADSET_START_A2DP) {
								if (!mBluetoothHelper
										.isA2DPConnected(JBLBtDevice.getChoosenDevice())
										&& mBluetoothHelper.getA2dpState(JBLBtDevice.getChoosenDevice()) != BluetoothProfile.STATE_CONNECTING) {
									mBluetoothHelper.connectToA2DP(JBLBtDevice.getChoosenDevice());
								}
							} else { // (iTryConnectHeadsetCount >
										// CON_HEADSET_START_A2DP)
								if (mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
									break;
								}
							}
						}

						if (iTryConnectHeadsetCount > CON_HEADSET_COUNT) {
							break;
						}
					}

					// Unless quitting, retries the headset if neither profile is up. It then hands
					// over to a thread that waits for A2DP until the shared counter passes 10.
					if (!mQuit) {
						if (!mBluetoothHelper.isHeadsetConnected(JBLBtDevice.getChoosenDevice())
								&& !mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
							mBluetoothHelper.connectToHeadset(JBLBtDevice.getChoosenDevice());
						}
						new Thread() {
							public void run() {
								if (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())
										&& mBluetoothHelper.getA2dpState(JBLBtDevice.getChoosenDevice()) != BluetoothProfile.STATE_CONNECTING) {
									mBluetoothHelper.connectToA2DP(JBLBtDevice.getChoosenDevice());
								}

								while (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())
										&& !mQuit) {
									waitSecondShort();
									iTryConnectA2dpCount++;

									if (iTryConnectA2dpCount > CON_HEADSET_COUNT) {
										break;
									}
								}

								if (!mQuit) {
									// If the other A2DP thread has already finished without A2DP
									// and set its flag, this thread reports, counting either
									// profile as success. Otherwise it marks itself done and
									// leaves the report to the other thread.
									synchronized (a2dpthread1) {
										if (a2dpthread2) {
											if (!mBluetoothHelper
													.isHeadsetConnected(JBLBtDevice.getChoosenDevice())
													&& !mBluetoothHelper
															.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
												conListener.onNotConnected();
											} else {
												conListener.onConnected();
											}
										} else {
											a2dpthread1 = true;
										}
									}
								}
							}
						}.start();
					}
				}
			}.start();

			// A2DP thread: requests A2DP at once and polls each second until it connects, a quit
			// is requested, or the shared counter passes 20.
			new Thread() {
				@Override
				public void run() {
					if (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
						mBluetoothHelper.connectToA2DP(JBLBtDevice.getChoosenDevice());
					}

					while (!mBluetoothHelper.isA2DPConnected(JBLBtDevice.getChoosenDevice())
							&& !mQuit) {
						waitSecondShort();
						iTryConnectA2dpCount++;
						if (iTryConnectA2dpCount > CON_COUNT) {
							break;
						}
					}

					if (!mQuit) {
						// If the headset side has not finished and A2DP is still down, this thread
						// sets a2dpthread2 and leaves the report to the other thread. Otherwise it
						// reports based on A2DP alone.
						synchronized (a2dpthread1) {
							// query state after CON_COUNT failed at most.
							if (!a2dpthread1
									&& !mBluetoothHelper
											.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
								a2dpthread2 = true;
							} else {
								if (mBluetoothHelper
										.isA2DPConnected(JBLBtDevice.getChoosenDevice())) {
									conListener.onConnected();
								} else {
									conListener.onNotConnected();
								}
							}
						}
					}
				}
			}.start();
		} else{
			conListener.onConnected();
		}
	}	

	/**
	 * Sleeps 1.2 s; an interrupt is logged and only cuts the wait short.
	 */
	private void waitSecond() {
		try {
			Thread.sleep(1200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sleeps 1 s, with the same interrupt handling.
	 */
	private void waitSecondShort() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
