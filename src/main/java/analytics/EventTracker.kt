package analytics

import android.app.ActivityManager
import android.content.Context
import app.screenshot.ScreenshotFloatHelper

object EventTracker {

    /**
     * Logs the event, with its key and value when both are given, through the SDK's trace. Events
     * are dropped while a monkey test drives the device.
     */
    fun track(context: Context, eventName: String, key: String? = null, value: String? = null) {
        if (!ActivityManager.isUserAMonkey()) {
            ScreenshotFloatHelper.traceLazy.value.logEvent(context, eventName, key, value)
        }
    }
}
