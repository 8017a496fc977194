/*
 * Translates one text through a JSON-over-HTTP service and caches results in the default MMKV
 * store. A Builder collects the languages, text and key. execute() first looks up a Base64 key
 * built from source language, target language and text, and returns a non-empty cached value at
 * once. On a miss, connect() posts the body written by writeOutputStream, reads the whole reply
 * and turns it into a Result in parserJson; any non-empty translation is then stored under the
 * same key. All network and storage work runs on the calling thread.
 */
package com.cylerex.camera.translate.trans

import android.text.TextUtils
import androidx.annotation.Keep
import com.google.android.gms.common.util.Base64Utils
import com.tencent.mmkv.MMKV
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Instances can be made only through Builder, and each holds exactly one request plus its lazily
 * computed cache key.
 */
@Keep
class HiTranslator private constructor(
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String,
    private val key: String
) {

    companion object {

        private const val BASE_URL = "https://api.translator.example/v1/translate"
        private const val REQUEST_METHOD = "POST"
        private const val CONTENT_TYPE = "application/json"
        private const val CONNECT_TIME_OUT = 6000
        private const val READ_TIME_OUT = 6000
        private const val PREFER_TRANSLATOR = "prefer_translator_data"

        /**
         * The translation server's address; a host app or test may point it at another server.
         */
        @JvmStatic
        var serverUrl = BASE_URL
    }

    @Keep
    class Builder {

        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var text: String? = null
        private var key: String? = null

        fun setSourceLanguage(sourceLanguage: String): Builder {
            this.sourceLanguage = sourceLanguage
            return this
        }

        fun setTargetLanguage(targetLanguage: String): Builder {
            this.targetLanguage = targetLanguage
            return this
        }

        fun setText(text: String): Builder {
            this.text = text
            return this
        }

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        /**
         * build() throws NullPointerException when the target language, text or key was never set;
         * the source language may stay null, and then the request carries no source language.
         */
        fun build(): HiTranslator {
            return HiTranslator(
                sourceLanguage,
                targetLanguage ?: throw NullPointerException("targetLanguage can`t null."),
                text ?: throw NullPointerException("text can`t null."),
                key ?: throw NullPointerException("key can`t null.")
            )
        }
    }

    /**
     * valueCode and valueMessage come from the reply's code and message fields, or stay 0 and null
     * when those fields are absent; results served from the cache use code 1000 and isCache true
     * instead.
     */
    @Keep
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false
    )

    // Cache key under which the translation for this request is stored
    private val preferKey by lazy { generateKey(sourceLanguage, targetLanguage, text) }

    private fun connect(): Result {
        return (URL(serverUrl).openConnection() as HttpURLConnection).let {
            with(it) {
                try {
                    requestMethod = REQUEST_METHOD
                    setRequestProperty("content-type", CONTENT_TYPE)
                    connectTimeout = CONNECT_TIME_OUT
                    readTimeout = READ_TIME_OUT
                    defaultUseCaches = true
                    // doOutput must be true before outputStream is fetched, and the body is
                    // written and closed before inputStream is read, because fetching the input
                    // stream is what completes the exchange and yields the reply.
                    doOutput = true
                    val outputStream = outputStream
                    writeOutputStream(outputStream)
                    outputStream.close()
                    // HttpURLConnection throws IOException here for HTTP error statuses, so no
                    // Result is built for them; the connection is let go either way.
                    val inputStream = inputStream
                    val result = readInputStream(inputStream)
                    inputStream.close()
                    result
                } finally {
                    disconnect()
                }
            }
        }
    }

    private fun writeOutputStream(outputStream: OutputStream) {
        val outputJson = JSONObject()
            .also {
                it.put("to", targetLanguage)
                it.put("text", text)
                it.put("k", key)
                // from is sent only when a source language was given, while to, text and k are
                // always sent.
                if (sourceLanguage != null) {
                    it.put("from", sourceLanguage)
                }
            }.toString().toByteArray()
        outputStream.write(outputJson)
        outputStream.flush()
    }

    private fun readInputStream(inputStream: InputStream): Result {
        // Reads the entire reply into memory and decodes it with the platform default charset
        // before parsing.
        return inputStream.readBytes().let {
            return@let parserJson(String(it))
        }
    }

    private fun parserJson(json: String): Result {
        return JSONObject(json).let {
            var valueCode = 0
            var valueMessage: String? = null
            var translation: String? = null

            if (it.has("code")) {
                valueCode = it.getInt("code")
            }

            if (it.has("message")) {
                valueMessage = it.getString("message")
            }

            // When result exists, it must be an object holding a string text, or getString throws
            // JSONException; a reply that is not a JSON object also throws, in the JSONObject
            // constructor.
            if (it.has("result")) {
                translation = it.getJSONObject("result").getString("text")
            }

            return@let Result(
                sourceLanguage,
                targetLanguage,
                text,
                translation,
                valueCode,
                valueMessage
            )
        }
    }

    private fun storeTranslation(preferKey: String, translation: String) {
        MMKV.defaultMMKV().encode(preferKey, translation)
    }

    private fun readTranslation(preferKey: String): String? {
        return MMKV.defaultMMKV().decodeString(preferKey, null)
    }

    private fun generateKey(
        sourceLanguage: String?,
        targetLanguage: String,
        text: String
    ): String {
        // A null source language becomes the word null in the template, so en, fr and hi give
        // en-fr-hi, while a missing source with fr and hi gives null-fr-hi before encoding.
        return Base64Utils.encode("${sourceLanguage}-${targetLanguage}-${text}".toByteArray())
    }

    private fun zip() {}

    fun execute(): Result {
        // An empty cached string counts as a miss and falls through to the network.
        return readTranslation(preferKey)?.takeIf { !TextUtils.isEmpty(it) }?.let {
            return@let Result(
                sourceLanguage,
                targetLanguage,
                text,
                it,
                1000,
                isCache = true
            )
        } ?: connect().also {
            // Only non-empty translations are stored, so blank or error replies are fetched again
            // on the next execute call; exceptions thrown by connect propagate to the caller and
            // nothing is stored.
            if (!it.translation.isNullOrEmpty()) {
                storeTranslation(preferKey, it.translation)
            }
        }
    }
}
