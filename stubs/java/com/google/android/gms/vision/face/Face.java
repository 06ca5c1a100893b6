package com.google.android.gms.vision.face;

import android.graphics.PointF;

/** Stand-in for the Play services vision face (not served here): the face box in the frame. */
public class Face {

    private final PointF position;
    private final float width;
    private final float height;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
