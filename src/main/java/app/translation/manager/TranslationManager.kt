/*
 * Routes each session to the listener registered under its type and state names. handle joins both
 * enum names into a key and calls that key's listener. A key that is missing, or that maps to
 * null, throws IllegalStateException.
 */
package app.translation.manager

import android.content.Context
import app.translation.listener.SessionListener
import app.translation.session.TranslationSession
import app.translation.state.TranslationStateHandler
import app.translation.state.TranslationStrategy

internal object TranslationManager {

    val handlers: HashMap<String, SessionListener?> = hashMapOf()

    val mapper: TranslationStrategy = TranslationStateHandler()

    /**
     * Called once at start-up: the registry starts empty, and each CameraActivity registers
     * itself when it opens.
     */
    fun init(context: Context) {
        handlers.clear()
    }

    fun handle(translationSession: TranslationSession) {
        // With the session defaults the key is CAMERA_TRANSLATION:INITIALIZE.
        val hashCode = "${translationSession.type.name}:${translationSession.state.name}"
        val sessionListener = handlers[hashCode]
        if (sessionListener != null) {
            sessionListener.onSessionChanged(translationSession)
        } else {
            throw IllegalStateException("error translateSession")
        }
    }
}
