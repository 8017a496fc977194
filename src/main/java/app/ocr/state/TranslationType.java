/*
 * Has a single translation type. allTypes returns it in a new array on each call.
 */
package app.ocr.state;

public enum TranslationType {
    CAMERA_TRANSLATION;

    public static final TranslationType[] allTypes() {
        return new TranslationType[] {CAMERA_TRANSLATION};
    }
}
