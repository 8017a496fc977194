package com.cylerex.camera.translate.photo

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cylerex.camera.cameraview.CameraView

/**
 * Drives the camera view for CameraFragment: set-up, pictures and the torch.
 */
interface CameraControl {

    fun configure(context: Context, camera: CameraView, lifecycleOwner: LifecycleOwner)

    fun setCallback(status: CameraSourceCallback)

    fun takePicture()

    fun setTorch(torchOn: Boolean, notify: Boolean)

    interface CameraSourceCallback {
        fun cameraInitializeFail(exception: Exception)
        fun onPicturetaked(data: ByteArray, metadata: PictureMetadata)
        fun onPicturetakeFail(exception: Exception)

        /**
         * 0 when the torch is on, 1 when it is off.
         */
        fun onStatusChange(state: Int)
    }
}
