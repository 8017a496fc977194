/*
 * Forwards trace events as in-process broadcasts. Each logEvent call logs the event, then sends an
 * ACTION_DATA_ANALYSIS intent through LocalBroadcastManager. The intent carries the event name
 * and, only when both key and value are non-null, a one-entry parameter map.
 */
package com.cylerex.base.trace

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.screenshot.ScreenshotFloatHelper
import java.util.HashMap

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Keep
internal class HiTranslatTrace : ITraceEvent {

    private val dataMap: HashMap<String, String> = HashMap()

    override fun logEvent(context: Context,eventName: String, key: String?, value: String?) {
        Log.d("hitranslation_event", "event:$eventName key:$key value:$value")

        // The map is reset on every call, so a sent map never holds entries from an earlier event.
        dataMap.clear()

        // The manager comes from the helper's application context, not from the context argument.
        val localBroadcastManager = LocalBroadcastManager.getInstance(ScreenshotFloatHelper.appContext)
        val intent = Intent("ACTION_DATA_ANALYSIS")
        intent.putExtra("EXTRA_EVENT_ID", eventName)

        if (key != null && value != null) {
            dataMap[key] = value
            // A copy goes into the intent, so a later clear of dataMap cannot alter extras that
            // are still waiting for delivery.
            intent.putExtra("EXTRA_EVENT_PARAMS", HashMap(dataMap))
        }

        localBroadcastManager.sendBroadcast(intent)
    }

}
