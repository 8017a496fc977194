/*
 * Pairs a language tag with the name shown for it. toString returns that name, and two items are
 * equal only when both fields match, which keeps equals consistent with hashCode.
 */
package app.camera.api

class LanguageItem(val languageTag: String, val displayName: String ) {

    override fun toString(): String {
        return displayName
    }

    override fun hashCode() : Int = languageTag.hashCode() * 31 + displayName.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LanguageItem) return false

        if (this.languageTag != other.languageTag) return false
        if (this.displayName != other.displayName) return false

        return true
    }

}
