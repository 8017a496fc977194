/*
 * The test application that Robolectric runs in place of the real one. Before each test's onCreate
 * it clears the static screenshot and float window state left by the previous test. It then
 * creates TranslationContentProvider before calling super.onCreate, in the same order as a process
 * starting on a device.
 */
package com.cylerex.testing

import android.app.Application
import app.screenshot.ScreenshotFloatHelper
import com.cylerex.translation.TranslationContentProvider
import floatwindow.FloatWindowManager
import observer.ScreenshotObserver
import org.robolectric.Robolectric

/**
 * The tests' application. Robolectric creates a manifest's content providers only when something
 * asks for them, while a device creates them when the process starts, before the application; this
 * starts TranslationContentProvider as a device would, in a process that has just started.
 */
class StartUpApplication : Application() {
    override fun onCreate() {
        // A device starts each run in a new process, while Robolectric keeps static state from
        // test to test
        ScreenshotObserver.instance = null
        ScreenshotFloatHelper.floatWindow = null
        FloatWindowManager.windows = null
        // The provider is set up after the resets and before super.onCreate. Resetting after this
        // would discard what it just set, such as ScreenshotObserver.instance.
        Robolectric.setupContentProvider(TranslationContentProvider::class.java, "com.photo.translation.translationContentProvider")
        super.onCreate()
    }
}
