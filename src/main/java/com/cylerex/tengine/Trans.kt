package com.cylerex.tengine

/**
 * One text to translate from the source language into the target language; result is set once it
 * has been translated.
 */
class Trans(val source: String, val target: String, val text: String) {

    var result: Result? = null

    class Result(val translation: String?, val code: Int, val errorMessage: String?)
}
