// Stand-in for the camera view's engine states and task scheduler (the camera device can't be had
// here).
package com.cylerex.camera.cameraview.engine

import android.os.Handler
import android.os.Looper

enum class EngineState { OFF, BIND }

/**
 * Runs each scheduled task on the main thread once the engine has reached the state it needs.
 */
class Orchestrator {

    private val handler = Handler(Looper.getMainLooper())
    private val pending = mutableListOf<Pair<EngineState, Runnable>>()
    var state = EngineState.OFF
        set(value) {
            field = value
            runReady()
        }

    fun schedule(name: String, needed: EngineState, task: Runnable) {
        pending.add(needed to task)
        runReady()
    }

    private fun runReady() {
        val ready = pending.filter { it.first <= state }
        pending.removeAll(ready)
        ready.forEach { handler.post(it.second) }
    }
}
