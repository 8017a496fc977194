/*
 * Declares one callback for logging a named event with an optional key and value.
 */
package com.cylerex.base.trace

import android.content.Context
import androidx.annotation.Keep

@Keep
interface ITraceEvent {

    fun logEvent(context: Context, eventName: String, key: String?, value: String?)

}
