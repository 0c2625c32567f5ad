/*
 * Holds an image drawn at a world position, with its own tadpole kept at the same point through
 * setX and setY. load starts a FeatureImageLoader thread that fills bitmap and sets loaded; both
 * are volatile so the drawing thread sees the loader's writes. updateVisibility must run before
 * draw, since draw shows the bitmap only when the last check found it inside the view.
 */
package com.nordario.hi.android.game.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class FeatureImage {

    /**
     * Written by the loader thread and read by draw and updateVisibility.
     */
    volatile Bitmap bitmap;

    /**
     * Raised by the loader on each failed attempt; it stops trying once this passes 5.
     */
    int failCount = 0;

    volatile boolean loaded = false;

    String url = null;

    boolean enabled = true;

    private float x;

    private float y;

    private Tadpole tadpole;

    private boolean visible = false;

    UserProfile profile;

    public FeatureImage(UserProfile profile) {
        super();
        this.profile = profile;
        // x and y are still 0 here; setX and setY move the tadpole later.
        tadpole = new Tadpole(x, y, profile);
        tadpole.setUserId("__feature_image_tadpole__");
    }

    public void load() {
        new Thread(new FeatureImageLoader(this)).start();
    }

    public void setX(float x) {
        this.x = x;
        tadpole.setPosX(x);
    }

    public void draw(Canvas canvas, Paint paint) {
        // x and y are the bitmap's top-left corner in canvas coordinates.
        if (enabled && bitmap != null && visible) {
            paint.setAlpha(255);
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }

    public void updateVisibility(Rect view) {
        if (enabled && bitmap != null) {
            visible = this.contains(view);
        } else {
            visible = false;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Tadpole getTadpole() {
        return tadpole;
    }

    public void setY(float y) {
        this.y = y;
        tadpole.setPosY(y);
    }

    public boolean contains(Rect rect) {
        // Tests only the top-left corner, with strict comparisons, so a corner exactly on an edge
        // counts as outside.
        return x > rect.left && y > rect.top && x < rect.right && y < rect.bottom;
    }

}
