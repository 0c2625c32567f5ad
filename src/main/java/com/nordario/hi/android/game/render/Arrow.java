/*
 * pointAt turns the tadpole's position relative to the camera into three screen-space corners, or
 * marks the arrow hidden when the tadpole is inside the view rect. draw fills those corners as a
 * closed path and skips hidden arrows. pointAt has to run before draw each frame for the triangle
 * to follow its tadpole.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Triangle at the screen edge pointing toward its tadpole while it is outside the camera
 * view.
 */
public class Arrow {

    /**
     * The triangle corners in screen pixels, written by pointAt and read by draw.
     */
    private float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;

    private boolean hidden = false;

    private final int headLength;

    private final int headWidth;

    private final Tadpole tadpole;

    private boolean highlighted = false;

    private final Camera camera;

    public Arrow(Tadpole tadpole, Camera camera, float density) {
        // Both sizes are 4 dp converted to pixels and truncated, e.g. 12 pixels at density 3.
        headLength = (int) (4 * density);
        headWidth = (int) (4 * density);
        this.tadpole = tadpole;
        this.camera = camera;
    }

    /**
     * Moves x by len along direction angle + dx·π; dx 2 keeps the direction, while 1.5 and 0.5
     * turn it a quarter turn to either side.
     */
    private float offsetX(float x, float angle, float dx, int len) {
        return (float) (x + Math.cos(angle + dx * Math.PI) * len);
    }

    private float offsetY(float y, float angle, float dy, int len) {
        return (float) (y + Math.sin(angle + dy * Math.PI) * len);
    }

    public void pointAt(float w, float h) {
        Rect area = camera.getViewRect(w, h);
        if (tadpole.getPosX() < area.left || tadpole.getPosY() < area.top || tadpole.getPosX() > area.right
                || tadpole.getPosY() > area.bottom) {
            // Direction from the camera point to the tadpole in world units; the screen centre
            // stands for the camera point.
            float angle = (float) Math.atan2(tadpole.getPosY() - camera.getY(), tadpole.getPosX() - camera.getX());
            // Half the screen, inset by headLength so the arrow stays inside the edges.
            float dx = w / 2f - headLength;
            float dy = h / 2f - headLength;
            // Angle from the centre to the corner of that inset rectangle.
            float dangle = (float) Math.atan(dy / dx);
            int len;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Picks the edge the ray reaches: when true, len is the distance to a left or right
            // edge, dx / |cos|; otherwise to a top or bottom edge, dy / |sin|. For angle 0 the
            // test reads dangle / 2 < dangle, so a side edge is used.
            if ((Math.abs(angle) + dangle) % Math.PI / 2d < dangle) {
                len = (int) (dx / Math.abs(cos));
            } else {
                len = (int) (dy / Math.abs(sin));
            }
            // The point on the inset edge, measured from the screen centre.
            float x = (float) (w / 2f + Math.cos(angle) * len);
            float y = (float) (h / 2f + Math.sin(angle) * len);
            // The tip lies headWidth ahead along angle and the other two corners headWidth to each
            // side, so the triangle points outward.
            x1 = offsetX(x, angle, 2f, headWidth);
            y1 = offsetY(y, angle, 2f, headWidth);
            x2 = offsetX(x, angle, 1.5f, headWidth);
            y2 = offsetY(y, angle, 1.5f, headWidth);
            x3 = offsetX(x, angle, 0.5f, headWidth);
            y3 = offsetY(y, angle, 0.5f, headWidth);
            hidden = false;
        } else {
            hidden = true;
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        if (!hidden) {
            if (highlighted) {
                // Highlighted arrows are green and others white; the paint keeps this colour after
                // draw.
                paint.setColor(Color.rgb(31, 233, 10));
            } else {
                paint.setColor(Color.WHITE);
            }
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

}
