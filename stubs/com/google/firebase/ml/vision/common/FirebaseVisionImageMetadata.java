package com.google.firebase.ml.vision.common;

/**
 * Stand-in for Firebase ML Vision's image metadata (not served): the members CameraFragment calls.
 * The rotation is in quarter turns.
 */
public final class FirebaseVisionImageMetadata {

    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int rotation;

    private FirebaseVisionImageMetadata(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public static final class Builder {

        private int rotation;

        /**
         * Format, width and height are dropped in this stub; Firebase ML Vision keeps them for
         * getFormat, getWidth and getHeight.
         */
        public Builder setFormat(int format) {
            return this;
        }

        public Builder setWidth(int width) {
            return this;
        }

        public Builder setHeight(int height) {
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(rotation);
        }
    }
}
