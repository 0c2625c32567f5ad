/*
 * A tail point whose position and angle stay writable anywhere in the render package.
 */
package com.nordario.hi.android.game.render;

/**
 * One link of a tail: its position and the angle it points along.
 */
class TailSegment {
	float x;
	float y;
	float angle;

	TailSegment(float x, float y, float angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}
}
