package com.google.firebase.ml.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for Firebase ML Vision's recognised text (not served): the blocks of text that
 * tesseract-ocr found, each with its text, bounding box and corner points.
 */
public final class FirebaseVisionText {

    private final List<TextBlock> textBlocks;

    FirebaseVisionText(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static final class TextBlock {

        private final String text;
        private final Rect boundingBox;

        TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        /**
         * Top left, top right, bottom right, bottom left.
         */
        public Point[] getCornerPoints() {
            // The corners come from the axis-aligned box here, so they never show a tilt; Firebase
            // ML Vision reports the detected corners, which can.
            return new Point[]{
                    new Point(boundingBox.left, boundingBox.top),
                    new Point(boundingBox.right, boundingBox.top),
                    new Point(boundingBox.right, boundingBox.bottom),
                    new Point(boundingBox.left, boundingBox.bottom)
            };
        }
    }
}
