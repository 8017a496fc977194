/*
 * Lists OCR stages. allStages builds a new array, in declaration order, on every call.
 */
package app.ocr.state;

public enum OcrStage {
    INITIALIZE,
    TEXT_RECOGNIZE,
    TEXT_TRANSLATION,
    RESULT_FAIL,
    RESULT_SUCCESS;

    public static final OcrStage[] allStages() {
        return new OcrStage[] {INITIALIZE, TEXT_RECOGNIZE, TEXT_TRANSLATION, RESULT_FAIL, RESULT_SUCCESS};
    }
}
