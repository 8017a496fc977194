package app.translation.session

import app.ocr.state.OcrStage
import app.ocr.state.TranslationStage
import app.translation.event.SessionStep

interface TranslationSession {
    var state: OcrStage
    val type: TranslationStage
    var event: SessionStep
}
