/*
 * Builds and animates a fifteen-segment tail that trails its owner Tadpole. update chains the
 * segments: segment 0 follows the owner's head and each later one follows the segment before it,
 * easing its angle toward its parent's and adding a speed-dependent wiggle. drawTail turns the
 * segment positions into a tapering outline appended to the head path. Segments start at (0,0), so
 * positions are only meaningful after update has run.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Path;

public class Tail {
	
	private final TailSegment[] tailSeg = new TailSegment[15];
	private double cycle = 0;
	private Tadpole owner;
	
	public Tail(Tadpole owner) {
		this.owner = owner;
		for (int i = 0; i < 15; i++) {
			tailSeg[i] = new TailSegment(0, 0, (float) (Math.PI * 2));
		}
	}
	
	public void update() {
		// The wiggle phase advances faster at higher speed: at speed 3 it moves 0.5 per update.
		cycle = cycle + (0.2 + owner.getSpeed() / 10);
		for (int i = 0; i < 15; i++) {
			TailSegment current = tailSeg[i];
			TailSegment parent = null;
			if (i == 0) {
				parent = new TailSegment(owner.getPosX(), owner.getPosY(), owner.getHeading());
			} else {
				parent = tailSeg[i - 1];
			}
			
			// Angle difference wrapped into [-π, π] so each segment turns the short way toward its
			// parent.
			double diff = parent.angle - current.angle;
			while (diff < -Math.PI)
				diff = diff + 2 * Math.PI;
			while (diff > Math.PI) 
				diff = diff - 2 * Math.PI;
			
			// Moves the segment part of the way toward its parent's angle, with a larger share at
			// higher speed up to a cap.
			current.angle = (float) (diff * (4.199999999999999 + Math.min(owner.getSpeed() / 2, 5.654866776461628)) / 8 + current.angle);

			// Adds a cosine wobble. i/3 is integer division, so segments 0–2, 3–5 and so on share
			// a phase.
			current.angle = (float) (current.angle + Math.cos((cycle - (i / 3))) * ((0.3 + owner.getSpeed()) / 40));

			if (i == 0) {
				// Places the segment behind its parent, opposite its angle: 5 units behind the
				// head for the first segment and 1.4 for the rest.
				current.x = (float) (parent.x + Math.cos(current.angle + Math.PI) * 5);
				current.y = (float) (parent.y + Math.sin(current.angle + Math.PI) * 5);
			} else {
				current.x = (float) (parent.x + Math.cos(current.angle + Math.PI) * 1.4);
				current.y = (float) (parent.y + Math.sin(current.angle + Math.PI) * 1.4);
			}
		}
	}
	
	
	public void drawTail(final Path path) {
		Point[] left = new Point[15];
		Point[] right = new Point[15];
		for (int i = 0; i < 15; i++) {
			TailSegment seg = tailSeg[i];
			// Half-width tapers from 2.2 at segment 0 to about 0.15 at segment 14.
			final double distance = (15 - i) / (double) 15 * 2.2;
			
			final float leftPosX = (float) (seg.x + Math.cos(seg.angle + (Math.PI * 3) / 2) * distance);
			final float leftPosY = (float) (seg.y + Math.sin(seg.angle + (Math.PI * 3) / 2) * distance);
			final float rightPosX = (float) (seg.x + Math.cos(seg.angle + Math.PI / 2) * distance);
			final float rightPosY = (float) (seg.y + Math.sin(seg.angle + Math.PI / 2) * distance);
			
			left[i] = new Point(leftPosX, leftPosY);
			right[i] = new Point(rightPosX, rightPosY);
		}

		// Runs down the left edge, then back up the right edge in reverse, so the outline returns
		// toward the head.
		for (int i = 0; i < 15; i++) {
			final Point current = left[i];
			path.lineTo(current.x, current.y);
		}
		for (int i = 14; i > -1; i--) {
			final Point current = right[i];
			path.lineTo(current.x, current.y);
		}
	}
	
}
