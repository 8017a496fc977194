/*
 * Holds the translation engine keys and starts CameraActivity, either for a result or with a
 * screenshot path and id attached as extras. enableScreenShotTranslate turns screenshot watching
 * on or off on the shared ScreenshotObserver. It registers or unregisters one MediaStore content
 * observer for internal images and one for external images. Both branches build or fetch that
 * observer with ScreenshotFloatHelper.appContext, which must therefore be assigned first. Enabling
 * stamps startTime with the current time, and disabling resets it to 0.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.annotation.Keep
import com.cylerex.translation.activity.CameraActivity
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import observer.ScreenshotObserver
import app.screenshot.ScreenshotFloatHelper

@Keep
object TranslationController {

    /**
     * These are the intent extra keys under which startTranslateFromUri stores the screenshot path
     * and id.
     */
    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    var serverAppKey: String? = "YOUR_SERVER_APP_KEY"

    var serverAppSecret: String? = "YOUR_SERVER_APP_SECRET"

    var googleKey: String? = null

    var microsoftKey: String? = null

    /**
     * 设置翻译引擎参数
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        serverAppKey: String,
        serverAppSecret: String,
        googleKey: String? = null,
        microsoftKey: String? = null,
    ) {
        // All four keys are overwritten. A call that omits the optional keys sets them to null
        // rather than keeping earlier values.
        this.serverAppKey = serverAppKey
        this.serverAppSecret = serverAppSecret
        this.googleKey = googleKey
        this.microsoftKey = microsoftKey
    }

    /**
     * 启动翻译界面
     */
    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        // The result arrives in the calling activity's onActivityResult with this requestCode,
        // which defaults to 0.
        context.startActivityForResult(
            Intent(
                context, CameraActivity::class.java
            ), requestCode
        )
    }

    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        val intent = Intent(context, CameraActivity::class.java)
        intent.putExtra(SCREENSHOT_PATH, screenShotPath)
        intent.putExtra(SCREENSHOT_ID, id)
        // NEW_TASK is needed because the caller may pass a non-Activity context, such as the
        // application context used by the float helper.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * 是否开启截屏自动翻译
     */
    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {
        if (enable) {
            // The observer is fetched with getInstance here. The disable branch instead creates
            // the instance under a lock.
            val observer = ScreenshotObserver.getInstance(ScreenshotFloatHelper.appContext)
            ScreenshotObserver.prepare()
            observer.startTime = System.currentTimeMillis()
            // Observers of an earlier enable are let go before new ones replace them.
            observer.internalObserver?.let { observer.context.contentResolver.unregisterContentObserver(it) }
            observer.externalObserver?.let { observer.context.contentResolver.unregisterContentObserver(it) }
            // Both observers are built with observer.handler, so their change callbacks are
            // delivered through that handler.
            observer.internalObserver =
                observer.MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, observer.handler)
            observer.externalObserver =
                observer.MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observer.handler)
            observer.context.contentResolver
                .registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, observer.internalObserver)
            observer.context.contentResolver
                .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer.externalObserver)
        } else {
            val context = ScreenshotFloatHelper.appContext
            ScreenshotObserver.prepare()
            // Disabling creates the observer if none exists, so the cleanup below always has an
            // instance to work on.
            if (ScreenshotObserver.instance == null) {
                synchronized(ScreenshotObserver::class.java) {
                    if (ScreenshotObserver.instance == null) {
                        ScreenshotObserver.instance = ScreenshotObserver(context)
                    }
                }
            }
            val observer = ScreenshotObserver.instance
            ScreenshotObserver.prepare()
            if (observer.internalObserver != null) {
                // The unregister is wrapped in try so that a failure still lets the field be set
                // to null. A second disable finds both fields null and skips this step.
                try {
                    observer.context.contentResolver.unregisterContentObserver(observer.internalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                observer.internalObserver = null
            }
            if (observer.externalObserver != null) {
                try {
                    observer.context.contentResolver.unregisterContentObserver(observer.externalObserver)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                observer.externalObserver = null
            }
            // A zero startTime is what this branch leaves behind after disabling.
            observer.startTime = 0L
        }
    }

}
