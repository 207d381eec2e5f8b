/*
 * Waits a fixed 1.8 s, then reports completion to the listener. setJBLActivityContext must be
 * called before startPPG, because the wait is posted to that context's handler.
 */
package com.ralteto.easyconnect.animation;

import com.ralteto.easyconnect.ActivityContext;

public class PPGAnim {
	public interface PPGEndListener {
		public void onPPGEnd();
	}

	private PPGEndListener endListener = null;
	private ActivityContext mContext = null;

	public PPGAnim(PPGEndListener listener) {
		endListener = listener;
	}
	
	public void setJBLActivityContext(ActivityContext c){
		mContext = c;
	}

	/**
	 * The sleep runs inside the posted task, so it holds the handler's thread for the full delay
	 * before the listener is called there.
	 */
	public void startPPG() {
		mContext.handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				endListener.onPPGEnd();
			}
		});
	}
}
