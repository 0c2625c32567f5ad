/*
 * Follows the player in world coordinates and maps world to screen: begin fills the background and
 * translates and scales the canvas so the camera point lands at the canvas centre, and end
 * restores it. update, run once per frame, eases position and zoom toward the player and shifts
 * the specks for depth. getViewRect and getMinScaleViewRect give the visible world area at the
 * current and at the minimum zoom.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.nordario.hi.android.game.GameContext;

import java.util.ArrayList;

public class Camera {

    private float x;

    private float y;

    private float scale;

    private final float minScale;

    private final float maxScale;

    /**
     * Background hue in degrees, starting at a random value and advanced by each update.
     */
    private float hue = (float) (Math.random() * 360d);

    public Camera(float initX, float initY, float baseScale) {
        // Zoom stays between 0.8 and 1.2 times the base scale and starts at the lowest.
        minScale = (float) (baseScale * 0.8);
        maxScale = (float) (baseScale * 1.2);
        scale = minScale;
        x = initX;
        y = initY;
    }

    public float getX() {
        return x;
    }

    public Rect getViewRect(float width, float height) {
        Rect area = new Rect();
        // Half the screen divided by scale is half the visible width in world units: width 1080,
        // scale 2 and x 500 give left 230 and right 770.
        area.left = (int) (x - width / 2f / scale);
        area.right = (int) (x + width / 2f / scale);
        area.top = (int) (y - height / 2f / scale);
        area.bottom = (int) (y + height / 2f / scale);
        return area;
    }

    public void begin(Canvas canvas) {
        // The camera point is drawn at the centre of the canvas, where the view rects, the touch
        // steering and the arrows place it.
        float anchorX = canvas.getWidth() * 0.5f;
        float anchorY = canvas.getHeight() * 0.5f;
        // Chosen so that after translate then scale the world point (x, y) lands on the anchor:
        // moveX + x·scale = anchorX.
        float moveX = anchorX - x * scale;
        float moveY = anchorY - y * scale;
        // Paired with restore in end, which undoes the translate and scale.
        canvas.save();
        canvas.drawColor(Color.BLACK);
        float[] hsv = new float[] { hue, 0.5f, 0.1f };
        int color = Color.HSVToColor(hsv);
        canvas.drawColor(color);
        canvas.translate(moveX, moveY);
        canvas.scale(scale, scale);
    }

    public float getY() {
        return y;
    }

    public Rect getMinScaleViewRect(float width, float height) {
        // With the smallest scale this is the widest area the camera can show at this position.
        Rect area = new Rect();
        area.left = (int) (x - width / 2f / minScale);
        area.right = (int) (x + width / 2f / minScale);
        area.top = (int) (y - height / 2f / minScale);
        area.bottom = (int) (y + height / 2f / minScale);
        return area;
    }

    public void end(Canvas canvas) {
        canvas.restore();
    }

    public float getScale() {
        return scale;
    }

    public void update(GameContext context) {

        hue += 0.08f;
        // Wraps the hue back to 0 once it passes 360.
        hue = hue > 360f ? 0f : hue;

        Tadpole player = context.getPlayer();

        // Speed 0 targets maxScale, and any speed at or above the player's swim speed targets
        // minScale. With 0.8 and 1.2, half that speed targets 1.0.
        double targetScale = maxScale + (minScale - maxScale) * Math.min(player.getSpeed(), player.getSwimSpeed())
                / player.getSwimSpeed();
        // Closes 1/60 of the gap per update, e.g. from 1.0 toward 1.2 the scale becomes about
        // 1.0033.
        scale += (targetScale - scale) / 60d;

        // Moves 1/30 of the distance to the player per update; when the summed step is 0.1 world
        // units or less, the camera and specks stay put.
        float dx = (player.getPosX() - x) / 30f;
        float dy = (player.getPosY() - y) / 30f;
        if (Math.abs(dx) + Math.abs(dy) > 0.1) {
            x += dx;
            y += dy;
            ArrayList<Speck> specks = context.getSpecks();
            for (Speck speck : specks) {
                // Each speck moves by −d·(scale − 1): scale 1 stays fixed in world space, scale
                // 0.5 follows the camera by half its step, and scale 1.5 moves against it.
                speck.setX(speck.getX() - dx * (speck.getScale() - 1f));
                speck.setY(speck.getY() - dy * (speck.getScale() - 1f));
            }
        }

    }

}
