package com.ralteto.easyconnect;

import java.util.ArrayList;

/**
 * 
 * all the logic related to a set of Position
 * 
 */

public class Positions {
	private ArrayList<Position> mPosList = new ArrayList<Position>();
	
	/**
	 * add a position
	 */
	public void add(Position p){
		mPosList.add(p);
	}
	
	/**
	 * change a position
	 * @param idx   -- in array idx
	 * @param p	    -- Position
	 */
	public void change(int idx, Position p){
		// Removing then inserting at the same index replaces the entry in place; an idx outside
		// 0..size-1 throws.
		mPosList.remove(idx);
		mPosList.add(idx, p);
	}
	
	/**
	 * get the count of the positions
	 */
	public int getPosNum(){
		return mPosList.size();
	}

	/**
	 * get the last position
	 */
	public Position getLastPosition(){
		// Throws IndexOutOfBoundsException when the list is empty, since the index would be -1.
		return mPosList.get(getPosNum()-1);
	}
	
	/**
	 * get position.
	 * @param idx  -- in array idx
	 * @return Position
	 */
	public Position getPosition(int idx){
		return mPosList.get(idx);
	}

}
