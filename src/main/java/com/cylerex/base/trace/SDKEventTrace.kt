/*
 * Sends trace events to Flurry. The companion init builds the agent once, when the class is first
 * initialized, so setup is done before any instance exists. Each logEvent call opens a session on
 * the given context and logs the event. It attaches a one-entry map only when key and value are
 * both non-null, then ends the session.
 */
package com.cylerex.base.trace

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import app.screenshot.ScreenshotFloatHelper
import com.flurry.android.FlurryAgent
import java.util.HashMap

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Keep
class SDKEventTrace: ITraceEvent {

    private val dataMap: HashMap<String, String> = HashMap()

    init {
        // Only reads the shared field; the value is not kept
        ScreenshotFloatHelper.floatWindow
    }

    override fun logEvent(context: Context,eventName: String, key: String?, value: String?) {
        Log.d("sdk_translation_event", "event:$eventName key:$key value:$value")

        dataMap.clear()

        // Every event gets its own start and end session pair around the log call.
        FlurryAgent.onStartSession(context)
        if (key != null && value != null) {
            dataMap[key] = value
            FlurryAgent.logEvent(eventName, dataMap)
        }else{
            FlurryAgent.logEvent(eventName)
        }

        FlurryAgent.onEndSession(context)
    }

    companion object {
        /**
         * This runs once per class initialization, before any instance init block, so the agent is
         * configured before the first logEvent.
         */
        init {
            FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(false)
                .withLogLevel(Log.VERBOSE)
                .build(ScreenshotFloatHelper.appContext, "YOUR_FLURRY_API_KEY")
            Log.d("Initialize", "initializing flurry key:YOUR_FLURRY_API_KEY")
        }
    }

}
