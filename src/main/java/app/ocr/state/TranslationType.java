package app.ocr.state;

public enum TranslationStage {
    CAMERA_TRANSLATION;

    /**
     * A fresh array on each call, so callers may modify it freely.
     */
    public static final TranslationStage[] allStages() {
        return new TranslationStage[] {CAMERA_TRANSLATION};
    }
}
