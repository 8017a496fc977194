// Stand-in for the camera view's engine states and task scheduler (the camera device can't be had
// here).
package q

import android.os.Handler
import android.os.Looper

/** Engine state. */
enum class e_2 { OFF, BIND }

/**
 * Runs each scheduled task on the main thread once the engine has reached the state it needs.
 */
class Orchestrator {

    private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableListOf<Pair<e_2, Runnable>>()
    var state = e_2.OFF
        set(value) {
            field = value
            runReady()
        }

    fun a(name: String, needed: e_2, task: Runnable) {
        pending.add(needed to task)
        runReady()
    }

    private fun runReady() {
        val ready = pending.filter { it.first <= state }
        pending.removeAll(ready)
        ready.forEach { handler.post(it.second) }
    }
}
