/*
 * Implements TranslationStrategy without changing the session. Both methods only read its state
 * and event, so calling them in any order, or more than once, gives the same answer.
 */
package app.translation.state

import app.translation.event.SessionStep
import app.ocr.state.OcrStage
import app.translation.session.TranslationSession

internal class TranslationStateHandler : TranslationStrategy {

    // Every state currently resolves to INITIALIZE
    override fun resolveState(translationSession: TranslationSession): OcrStage {
        // For example, a session in INITIALIZE with event CHECK_EVN and a session in any other
        // state both get INITIALIZE.
        when (translationSession.state) {
            OcrStage.INITIALIZE -> {
                when (translationSession.event) {
                    SessionStep.CHECK_EVN -> {
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
        return OcrStage.INITIALIZE
    }

    // The step that the last handler set is the one that runs next.
    override fun nextEvent(translationSession: TranslationSession): SessionStep = translationSession.event
}
