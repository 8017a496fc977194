package com.cylerex.tengine.lang

import com.cylerex.camera.translate.photo.AllLanguageList
import com.cylerex.camera.translate.photo.LatinLanguageList

/**
 * Every language tag the screen offers, mapped to the translation server's language code: the
 * tag's language subtag ("uz-Latn" to "uz", "he-IL" to "he").
 */
fun languageTagToLangMap(): Map<String, String> =
    (AllLanguageList().split(",") + LatinLanguageList().split(",")).associateWith { it.substringBefore('-') }
