/*
 * A background particle drawn as a small tinted circle whose size and opacity are chosen at random
 * once, when it is created. Callers shift it with setX/setY, and moveWithin places it inside the
 * rectangle on first use, then wraps it to the opposite edge once it leaves.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Speck {
	private float x = 0;
	private float y = 0;
	private float scale = (float) (0.3 + Math.random());
	private int alpha = (int) (255 * (0.1 + Math.random() * 0.8));
	
	public float getX() {
		return x;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public void draw(Canvas canvas, Paint paint) {
		paint.setARGB(alpha, 226, 219, 226);
		canvas.drawCircle(x, y, 1.2f * scale, paint);
	}

	
	public void moveWithin(final Rect rect) {
		// A zero on either axis counts as not yet placed, so a speck sitting exactly on x or y
		// zero is placed again at random.
		if (x == 0 || y == 0) {
			x = (float) (rect.left + Math.random() * (rect.right - rect.left));
			y = (float) (rect.top + Math.random() * (rect.bottom - rect.top));
		}
		x = x < rect.left ? rect.right : x;
		y = y < rect.top ? rect.bottom : y;
		x = x > rect.right ? rect.left : x;
		y = y > rect.bottom ? rect.top : y;
	}
	
	public float getY() {
		return y;
	}
	
	public void setY(float y) {
		this.y = y;
	}

	public float getScale() {
		return scale;
	}
	
}
