/*
 * Mutable x/y pair that Tail uses to trace tail outlines.
 */
package com.nordario.hi.android.game.render;

public class Point {
	float x;
	float y;
	
	Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
