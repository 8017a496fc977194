package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

/**
 * Stand-in for Firebase ML Vision's entry point (not served): hands out the text recogniser, which
 * runs Debian's tesseract-ocr.
 */
public final class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    /**
     * Works without any FirebaseApp, unlike Firebase ML Vision, whose getInstance needs the
     * default app initialised.
     */
    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
