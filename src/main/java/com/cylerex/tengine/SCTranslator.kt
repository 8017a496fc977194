package com.cylerex.tengine

import android.content.Context
import com.cylerex.camera.translate.trans.HiTranslator
import io.reactivex.Observable

/**
 * Translates the text of [trans] through the translation server, with the server key that
 * [configure] sets; the Trans comes back with its result. A request that fails to reach the server
 * ends the Observable with that error.
 */
fun Context.translateBySCTranslator(trans: Trans, configure: (TranslatorBuilder) -> Unit): Observable<Trans> {
    val builder = TranslatorBuilder().also(configure)
    return Observable.fromCallable {
        val answer = HiTranslator.Builder()
            .setSourceLanguage(trans.source)
            .setTargetLanguage(trans.target)
            .setText(trans.text)
            .setKey(builder.serverAppKey.orEmpty())
            .build()
            .execute()
        trans.result = Trans.Result(answer.translation, answer.valueCode, answer.valueMessage)
        trans
    }
}
