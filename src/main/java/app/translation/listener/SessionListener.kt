package app.translation.listener

import app.translation.session.TranslationSession

/**
 * Registered in TranslationManager under "<type>:<state>"; receives each session dispatched there.
 */
interface SessionListener {
    fun onSessionChanged(session: TranslationSession)
}
