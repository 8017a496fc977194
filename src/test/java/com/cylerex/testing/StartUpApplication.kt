package com.cylerex.testing

import android.app.Application
import com.cylerex.translation.TranslationContentProvider
import org.robolectric.Robolectric

/**
 * The tests' application. Robolectric creates a manifest's content providers only when something
 * asks for them, while a device creates them when the process starts, before the application; this
 * starts TranslationContentProvider as a device would.
 */
class StartUpApplication : Application() {
    override fun onCreate() {
        Robolectric.setupContentProvider(TranslationContentProvider::class.java, "com.photo.translation.translationContentProvider")
        super.onCreate()
    }
}
