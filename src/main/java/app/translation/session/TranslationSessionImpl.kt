package app.translation.session

import app.translation.event.SessionStep
import app.ocr.state.OcrStage
import app.ocr.state.TranslationStage

class TranslationSessionImpl : TranslationSession {

    override var state: OcrStage = OcrStage.INITIALIZE
    override var type: TranslationStage = TranslationStage.CAMERA_TRANSLATION
    override var event: SessionStep = SessionStep.START_REQUEST_PERMISSION

}
