/*
 * Defines the nine state codes 0 to 8, each offset from STATE_BEFORE_READY to keep them
 * contiguous; State.changeState accepts only READY through EXIT_CONNECT_FAILED.
 */
package com.ralteto.easyconnect;

/**
 * 0: BEFORE READY(INITIAL) 
 * 1: READY 
 * 2: PPG RUNNING 
 * 3: SEARCHING 
 * 4: FOUND 
 * 5: CONNECTING 
 * 6: CONNECTED
 * 7: EXIT_NOT_FOUND
 * 8: EXIT_CONNECT_FAILED
 */

public interface StateConstant {
	
	static final int STATE_BEFORE_READY = 0;
	static final int STATE_READY = STATE_BEFORE_READY + 1;
	static final int STATE_PPG_RUNNING = STATE_BEFORE_READY + 2;
	static final int STATE_SEARCHING = STATE_BEFORE_READY + 3;
	static final int STATE_FOUND = STATE_BEFORE_READY + 4;
	static final int STATE_CONNECTING = STATE_BEFORE_READY + 5;
	static final int STATE_CONNECTED = STATE_BEFORE_READY + 6;
	static final int STATE_EXIT_NOT_FOUND = STATE_BEFORE_READY + 7;
	static final int STATE_EXIT_CONNECT_FAILED = STATE_BEFORE_READY + 8;
	
}
