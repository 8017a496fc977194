/*
 * Holds a session's mutable state, type and step, which start at INITIALIZE, CAMERA_TRANSLATION
 * and START_REQUEST_PERMISSION.
 */
package app.translation.session

import app.translation.event.SessionStep
import app.ocr.state.OcrStage
import app.ocr.state.TranslationType

class TranslationSessionImpl : TranslationSession {

    override var state: OcrStage = OcrStage.INITIALIZE
    override var type: TranslationType = TranslationType.CAMERA_TRANSLATION
    override var event: SessionStep = SessionStep.START_REQUEST_PERMISSION

}
