/*
 * These tests call translateBySCTranslator against the server started by TranslationServerRule,
 * reading the server's request count to see when an answer came from the cache. A successful
 * translation is stored, and repeating it answers with code 1000 and no new request. Refused and
 * unsupported requests return their HTTP-like code and no translation, and are not stored.
 */
package com.cylerex.tengine

import com.cylerex.testing.TranslationServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SCTranslatorTest {

    @get:Rule
    val translation = TranslationServerRule()

    /**
     * blockingSingle waits for the one answer. The lambda sets the server app key for this call,
     * and a null key is sent as null.
     */
    private fun translate(source: String, target: String, text: String, key: String?): Trans.Result =
        RuntimeEnvironment.getApplication()
            .translateBySCTranslator(Trans(source, target, text)) { it.setServerAppKey(key) }
            .blockingSingle().result!!

    @Test
    fun textIsTranslatedByTheServerAndAnsweredFromTheCacheAfterwards() {
        val first = translate("en", "es", "The cat is black.", "test-key")
        assertEquals("El gato es negro.", first.translation)
        // The first translation reaches the server once.
        assertEquals(1, translation.server.requestCount)

        val again = translate("en", "es", "The cat is black.", "test-key")
        assertEquals("El gato es negro.", again.translation)
        // The repeat is answered with code 1000 and the request count does not change.
        assertEquals(1000, again.code)
        assertEquals(1, translation.server.requestCount)
    }

    @Test
    fun anErrorAnswerIsNotCached() {
        // Without a key the server refuses with 401 and no translation is returned.
        val refused = translate("en", "es", "The dog is white.", null)
        assertNull(refused.translation)
        assertEquals(401, refused.code)

        translate("en", "es", "The dog is white.", null)
        // The refusal was not stored, so the repeat goes to the server again and the count reaches
        // 2.
        assertEquals(2, translation.server.requestCount)
    }

    @Test
    fun anUnsupportedPairIsAnErrorAnswer() {
        // English to Japanese is refused with 400.
        val answer = translate("en", "ja", "The cat is black.", "test-key")
        assertNull(answer.translation)
        assertEquals(400, answer.code)
    }
}
