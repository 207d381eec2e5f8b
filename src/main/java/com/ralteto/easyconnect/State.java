package com.ralteto.easyconnect;

/**
 * The application's state
 */

public class State  implements StateConstant{	
	
	private static State instance = null;
	
	private int mState = 0;
	private int mStatePre = 0;
	
	private State(){}
	
	/**
	 * Lazy creation without synchronization, so it relies on being called from a single thread.
	 */
	public static State instance(){
		if(instance == null){
			instance = new State();
		}
		return instance;
	}

	/**
	 * use this function to set the next state, 
	 * if in range, the mState will be set to state
	 * and 0, means before readystate, will never be set.	 
	 */
	public void changeState(int state){
		
		// Values outside 1..8 are ignored, leaving both the current and the previous state
		// unchanged.
		if((state<STATE_READY)||(state>STATE_EXIT_CONNECT_FAILED)){
			return;
		}
			
		mStatePre = mState;
		mState = state;
		
	}
	
	public int getCurState(){
		return mState;
	}
	
	/**
	 * the way to tell the state changed.
	 * only effective after the changeState(int xx), 
	 */
	public boolean stateChanged(){
		// Setting the same state twice makes this false, because the previous state is then equal
		// to the current one.
		return (mStatePre != mState);
	}
	
	

}
