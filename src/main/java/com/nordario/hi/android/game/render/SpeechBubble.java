/*
 * Text label drawn over a translucent rounded background, fading out as tick raises its age. Each
 * tick adds one to the age; draw places the text above the given point and sets the text alpha
 * from that age.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class SpeechBubble {

    private String text;

    /**
     * Starts at 1 and grows by one on each tick.
     */
    private int age = 1;

    public SpeechBubble(String text) {
        this.text = text;
    }

    private void drawBackground(Canvas canvas, Paint paint, int x, int y, int width, int height, int corner) {
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(50, 255, 255, 255);
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), corner, corner, paint);
    }

    public void tick() {
        age++;
    }

    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {
        // Each padding step lifts the bubble 20 pixels, e.g. padding 2 puts the text baseline 45
        // pixels above y.
        y = y - 5 - (padding * 20);
        // The fraction is at least 1 up to age 280, then falls by 1/20 per tick and reaches 0 at
        // age 300.
        float alpha = (300 - age) / 20f;
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        int dy = 3;
        drawBackground(canvas, paint, x - 6, y - 12 - dy + 2, rect.width() + 12, rect.height() + 12 - dy, 5);
        // The background alpha stays at 50 while only the text fades; drawBackground left the
        // paint in FILL style.
        paint.setARGB((int) ((alpha < 1f ? alpha : 1f) * 255), 226, 219, 226);
        canvas.drawText(text, x, y, paint);
    }

    public int getAge() {
        return age;
    }

}
