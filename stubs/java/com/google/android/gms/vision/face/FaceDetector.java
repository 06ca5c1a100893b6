package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Stand-in for the Play services face detector (not served here, and the player stand-in decodes
 * no video to find faces in): every frame with a bitmap holds one face, id 0, a square of half the
 * frame's shorter side in its centre. The builder's options change nothing.
 */
public class FaceDetector extends Detector<Face> {

    public static final int NO_LANDMARKS = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    public static final int FAST_MODE = 0;

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) return faces;
        float size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
        faces.put(0, new Face(new PointF((bitmap.getWidth() - size) / 2f, (bitmap.getHeight() - size) / 2f), size, size));
        return faces;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setClassificationType(int type) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
