package com.cylerex.camera.translate.photo

/**
 * A language that the photo screen offers, by its language tag.
 */
class SupportLanguage(val language: String)

/**
 * The languages that text is recognised in: the source wheel.
 */
val SUPPORT_LANGUAGES_OCR = LatinLanguageList().split(",").map { SupportLanguage(it) }

/**
 * The languages that text is translated into: the target wheel.
 */
val SUPPORT_LANGUAGES_TRANSLATION = AllLanguageList().split(",").map { SupportLanguage(it) }
