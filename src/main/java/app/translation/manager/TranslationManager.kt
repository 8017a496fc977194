package app.translation.manager

import app.translation.listener.SessionListener
import app.translation.session.TranslationSession
import app.translation.state.TranslationStateHandler
import app.translation.state.TranslationStrategy

internal object TranslationManager {

    private val handlers: HashMap<String, SessionListener?> = hashMapOf()

    private val defaultHandler: TranslationStrategy = TranslationStateHandler()


    fun translate(translationSession: TranslationSession) {
        val hashCode = "${translationSession.type.name}:${translationSession.state.name}"
        val sessionListener = handlers[hashCode]
        if (sessionListener != null) {
            sessionListener.onSessionUpdate(translationSession)
        } else {
            throw IllegalStateException("error translateSession")
        }
    }
}
