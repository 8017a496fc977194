package app.translation.state

import app.ocr.state.OcrStage
import app.translation.event.SessionStep
import app.translation.session.TranslationSession

interface TranslationStrategy {
    fun resolveState(translationSession: TranslationSession): OcrStage

    /**
     * The step that the session is dispatched with next.
     */
    fun nextEvent(translationSession: TranslationSession): SessionStep
}
