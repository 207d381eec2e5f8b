package com.ralteto.easyconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StateTest {

	@Test
	public void aChangeIsSeenOnceAndStatesOutsideTheRangeAreIgnored() {
		// There is no Host.start here, so this works on whatever State instance is current.
		State state = State.instance();
		state.changeState(StateConstant.STATE_SEARCHING);
		assertTrue(state.stateChanged());
		// the worker sets the state it handles again, so that it handles each change once
		state.changeState(StateConstant.STATE_SEARCHING);
		assertFalse(state.stateChanged());
		// Both values lie outside the accepted range, so neither replaces SEARCHING nor counts as
		// a change.
		state.changeState(StateConstant.STATE_BEFORE_READY);
		state.changeState(StateConstant.STATE_EXIT_CONNECT_FAILED + 1);
		assertEquals(StateConstant.STATE_SEARCHING, state.getCurState());
		assertFalse(state.stateChanged());
	}
}
