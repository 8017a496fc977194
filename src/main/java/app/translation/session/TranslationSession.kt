package app.translation.session

import app.ocr.state.OcrStage
import app.ocr.state.TranslationType
import app.translation.event.SessionStep

interface TranslationSession {
    var state: OcrStage
    val type: TranslationType
    var event: SessionStep
}
