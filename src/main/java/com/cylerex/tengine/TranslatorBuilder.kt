package com.cylerex.tengine

/**
 * The keys and options a translation runs with. Translations go to the server with the server key;
 * this SDK has no Google, Microsoft or offline engines, so the other values are kept but not used.
 */
class TranslatorBuilder {

    internal var serverAppKey: String? = null
    private var serverAppSecret: String? = null
    private var googleKey: String? = null
    private var microsoftKey: String? = null
    private var downloadModelIfNeeded = false
    private var enabledOfflineTranslate = false

    fun setServerAppKey(key: String?) {
        serverAppKey = key
    }

    fun setServerAppSecret(secret: String?) {
        serverAppSecret = secret
    }

    fun setGoogleKey(key: String?) {
        googleKey = key
    }

    fun setMicrosoftKey(key: String?) {
        microsoftKey = key
    }

    fun isDownloadModelIfNeeded(download: Boolean) {
        downloadModelIfNeeded = download
    }

    fun isEnabledOfflineTranslate(enabled: Boolean) {
        enabledOfflineTranslate = enabled
    }
}
