/*
 * Serves no data, since every query, insert, update, delete and type lookup returns null or 0. The
 * provider's onCreate runs when the app process starts: it initializes TranslationManager and,
 * only on the main thread, ScreenshotFloatHelper and MMKV.
 */
package com.cylerex.translation

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import com.tencent.mmkv.MMKV
import app.translation.manager.TranslationManager
import app.screenshot.ScreenshotFloatHelper

class TranslationContentProvider : ContentProvider() {

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun onCreate(): Boolean {
        TranslationManager.init(context!!)
        if (Looper.getMainLooper() == Looper.myLooper()) {
            val appContext = context!!
            // appContext is set before init and before MMKV.initialize, which reads it back from
            // ScreenshotFloatHelper.
            ScreenshotFloatHelper.appContext = appContext
            ScreenshotFloatHelper.init(appContext)
            MMKV.initialize(ScreenshotFloatHelper.appContext)
        }
        return true
    }
}
