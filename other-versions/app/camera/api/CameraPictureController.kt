/*
 * Configures a CameraView for still-picture capture and turns its results into calls on one
 * CaptureListener. bind must run first, because it applies the fixed settings, stores the view and
 * registers the inner callback. Every other method reads the stored view, so calling one earlier
 * fails on the uninitialized lateinit field. The callback keeps the latest orientation report in
 * shared state and adds it to each successful picture's metadata.
 */
package app.camera.api

import app.telbelio.image.ImageMetadata
import app.camera.view.CameraListener
import app.camera.view.PictureResult
import app.camera.view.option.AudioMode
import app.camera.view.option.CameraEngine
import app.camera.view.option.CameraMode
import app.camera.view.option.Facing
import app.camera.view.option.FlashMode
import app.camera.view.option.GridMode
import app.camera.view.option.PreviewType
import app.camera.view.gesture.GestureAction
import app.camera.view.gesture.GestureType
import app.camera.view.marker.AutoFocusMarker
import app.camera.error.CameraException
import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.cylerex.camera.cameraview.CameraView

class CameraPictureController : CameraController {

    private lateinit var mCamera: CameraView
    /**
     * Only one listener is kept, so a later setCaptureListener replaces the earlier one; while it
     * is null, results and status changes are dropped.
     */
    private var statusListener: CameraController.CaptureListener? = null
    /**
     * Written by the callback's orientation events and read when a picture arrives; it stays 0
     * until the first event.
     */
    private var sensorOrientation = 0


    override fun bind(context: Context, camera: CameraView, lifecycleOwner: LifecycleOwner) {
        camera.engine = CameraEngine.CAMERA2
        camera.setExperimental(true)
        camera.preview = PreviewType.GL_SURFACE
        camera.playSounds = false
        camera.grid = GridMode.OFF
        camera.flash = FlashMode.OFF
        camera.audio = AudioMode.OFF
        camera.facing = Facing.BACK
        camera.mapGesture(GestureType.TAP, GestureAction.AUTO_FOCUS)
        camera.mapGesture(GestureType.LONG_TAP, GestureAction.NONE)
        camera.mapGesture(GestureType.PINCH, GestureAction.ZOOM)
        camera.mode = CameraMode.PICTURE
        camera.setAutoFocusMarker(AutoFocusMarker())
        camera.useDeviceOrientation = false
        camera.setFrameProcessingFormat(35)
        this.mCamera = camera
        camera.setLifecycleOwner(lifecycleOwner)
        mCamera.listeners.add(PictureCallback())
    }

    override fun setCaptureListener(status: CameraController.CaptureListener) {
        this.statusListener = status
    }


    override fun release() {
        mCamera.p.b(PictureResult.PictureAction())
    }

    override fun setOptions(torch: Boolean, notifyStatus: Boolean) {
        val flashMode = if (torch) FlashMode.TORCH else FlashMode.OFF
        mCamera.set(flashMode)
        if (notifyStatus) {
            // The status is the inverse of the flag: torch on reports 0 and torch off reports 1.
            statusListener?.onStatusChange(if (!torch) 1 else 0)
        }
    }

    private inner class PictureCallback : CameraListener() {

        override fun onCaptureResult(result: PictureResult) {
            val data: ByteArray? = result.data
            // A null payload counts as a failed capture and is reported with a new CameraException
            // instead of metadata.
            if (data != null) {
                Log.d("camlog", "result:" + result.message)
                // The size comes from the view's width and height when the result is delivered,
                // not from the picture data.
                val width = mCamera.width
                val height = mCamera.height
                val metadata = ImageMetadata(
                    width, height,
                    sensorOrientation, mCamera.facing, result.captureInfo
                )
                statusListener?.onPicturetaked(data, metadata)
            } else {
                statusListener?.onPicturetakeFail(CameraException())
            }
        }


        override fun onOrientationChanged(orientation: Int) {
            sensorOrientation = orientation
        }
    }
}
