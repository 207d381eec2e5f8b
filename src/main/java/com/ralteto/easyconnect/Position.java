package com.ralteto.easyconnect;

/**
 * one point (in px) of a path that an icon moves along
 */
public class Position {
	public float x = 0;
	public float y = 0;

	/**
	 * Takes whole pixels, though the fields are float.
	 */
	public Position(int x, int y){
		this.x = x;
		this.y = y;
	}
}
