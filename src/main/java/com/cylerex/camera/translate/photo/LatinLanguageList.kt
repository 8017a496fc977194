/*
 * Returns a fixed, comma-separated list of language codes.
 */
package com.cylerex.camera.translate.photo

object LatinLanguageList: () -> String{
    override fun invoke(): String {
        return "ca,da,nl,en,fi,fr,de,hu,it,la,no,pl,pt,ro,es,sv,tr,sw"
    }
}
