package com.cylerex.camera.translate.photo

import android.view.View
import org.reactivestreams.Subscription

class ProgressStateHandler(private val fragment: CameraFragment) : (Subscription) -> Unit {
    override fun invoke(subscription: Subscription) {
        // Status 400 becomes 200, and any other value becomes 500, before the translate state and
        // the progress view are shown.
        fragment.currentStatus = if (fragment.currentStatus == 400) 200 else 500

        fragment.enterTranslateState()
        fragment.mProgress.visibility = View.VISIBLE
    }
}
