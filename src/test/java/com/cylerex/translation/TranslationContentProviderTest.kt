/*
 * This test checks what the provider's start-up leaves behind: the application context in
 * ScreenshotFloatHelper, an empty handler registry, a screenshot callback, and a working MMKV
 * store.
 */
package com.cylerex.translation

import app.screenshot.ScreenshotFloatHelper
import app.translation.manager.TranslationManager
import com.tencent.mmkv.MMKV
import observer.ScreenshotObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationContentProviderTest {

    @Test
    fun startUpSetsUpTheRegistryTheScreenshotListenerAndTheStore() {
        // The manifest's provider has run before the application, as on a device
        val app = RuntimeEnvironment.getApplication()
        // The stored context must belong to this application.
        assertSame(app, ScreenshotFloatHelper.appContext.applicationContext)
        assertTrue(TranslationManager.handlers.isEmpty())
        // A non-null callback means start-up registered a screenshot listener.
        assertNotNull(ScreenshotObserver.instance.onScreenshot)
        // Writing and reading back a value shows MMKV was initialised before the test ran.
        MMKV.defaultMMKV().encode("key_target_lang", "es")
        assertEquals("es", MMKV.defaultMMKV().decodeString("key_target_lang", null))
    }
}
