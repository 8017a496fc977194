package com.cylerex.camera.translate.photo

import android.view.View
import org.reactivestreams.Subscription

class ProgressStateHandler(private val fragment: CameraFragment) : (Subscription) -> Unit {
    override fun invoke(subscription: Subscription) {
        // A camera result goes back to the camera crop, and any other status becomes the gallery
        // crop, before the translate state and the progress view are shown.
        fragment.currentStatus = if (fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA) {
            CameraFragment.STATE_CROP_FROM_CAMERA
        } else {
            CameraFragment.STATE_CROP_FROM_GALLERY
        }

        fragment.enterTranslateState()
        fragment.mProgress.visibility = View.VISIBLE
    }
}
