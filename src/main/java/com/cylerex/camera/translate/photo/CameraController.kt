/*
 * Wraps a CameraView behind the CameraControl interface. configure must run first: it sets the
 * camera options, stores the view in mCamera and registers an inner listener. takePicture and
 * setTorch read mCamera and throw if it was never set. Picture outcomes reach the caller through
 * the callback given to setCallback, via PictureTakenCallback. That callback also records the
 * latest device orientation and attaches it to each picture.
 */
package com.cylerex.camera.translate.photo

import android.content.Context
import android.graphics.ImageFormat
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import app.camera.error.CameraException
import com.cylerex.camera.cameraview.CameraListener
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.cameraview.PictureResult
import com.cylerex.camera.cameraview.engine.CaptureEngine
import com.cylerex.camera.cameraview.engine.EngineState
import com.cylerex.camera.cameraview.engine.TakePictureTask
import com.cylerex.camera.cameraview.gesture.GestureAction
import com.cylerex.camera.cameraview.gesture.GestureType
import com.cylerex.camera.cameraview.marker.AutoFocusMarker
import com.cylerex.camera.cameraview.option.AudioMode
import com.cylerex.camera.cameraview.option.CameraEngine
import com.cylerex.camera.cameraview.option.CameraMode
import com.cylerex.camera.cameraview.option.Facing
import com.cylerex.camera.cameraview.option.FlashMode
import com.cylerex.camera.cameraview.option.GridMode
import com.cylerex.camera.cameraview.option.PreviewType

class CameraController : CameraControl {

    /**
     * Null until setCallback is called; every use is null-safe, so events before then are dropped.
     */
    private var listener :  CameraControl.CameraSourceCallback? = null
    lateinit var mCamera : CameraView
    /**
     * Written only by onOrientationChanged; stays 0 until the first such event.
     */
    private var orientation: Int = 0

    override fun configure(context: Context, camera: CameraView, lifecycleOwner: LifecycleOwner) {
        camera.setEngine(CameraEngine.CAMERA2)
        camera.setExperimental(true)
        camera.setPreview(PreviewType.GL_SURFACE)
        camera.setPlaySounds(false)
        camera.setGrid(GridMode.OFF)
        camera.setFlash(FlashMode.OFF)
        camera.setAudio(AudioMode.OFF)
        camera.setFacing(Facing.BACK)
        camera.mapGesture(GestureType.TAP, GestureAction.AUTO_FOCUS)
        camera.mapGesture(GestureType.LONG_TAP, GestureAction.NONE)
        camera.mapGesture(GestureType.PINCH, GestureAction.ZOOM)
        camera.setMode(CameraMode.PICTURE)
        camera.setAutoFocusMarker(AutoFocusMarker())
        camera.setUseDeviceOrientation(false)
        camera.setFrameProcessingFormat(ImageFormat.YUV_420_888)
        mCamera = camera
        mCamera.setLifecycleOwner(lifecycleOwner)
        mCamera.listeners.add(PictureTakenCallback())
    }


    override fun setCallback(status: CameraControl.CameraSourceCallback) {
        listener = status
    }

    override fun takePicture() {
        val stub = PictureResult.Stub()
        val engine: CaptureEngine = mCamera.captureEngine
        // The flag is read now and handed to the scheduled task
        val snapshotFlag = engine.snapshot
        // The task is only queued on the engine's orchestrator under the BIND state; no picture is
        // returned from this call.
        engine.orchestrator.schedule("take picture snapshot", EngineState.BIND, TakePictureTask(engine, stub, snapshotFlag))
    }

    override fun setTorch(torchOn: Boolean,notify:Boolean) {
        // The torch is driven through the flash mode, so turning it off also sets the flash to
        // OFF.
        mCamera.set(if(torchOn)  FlashMode.TORCH else FlashMode.OFF)
        listener?.let {
            if(notify) {
                // The status code is inverted from the flag: torch on reports 0 and torch off
                // reports 1, and it is sent only when notify is true.
                it.onStatusChange(if (!torchOn) 1 else 0)
            }
        }
    }


    /**
     * An inner class, so it can read and write the controller's listener and orientation.
     */
    inner class PictureTakenCallback : CameraListener() {
        override fun onCaptureResult(result: PictureResult) {
            // A null result.data is reported as a CameraException. Otherwise it is passed on with
            // the last stored orientation.
            if (result.data!= null){
                Log.d("camlog","result:${result.isSnapshot}")
                listener?.onPicturetaked(result.data!!, PictureMetadata(orientation))
            }else {
                listener?.onPicturetakeFail(CameraException())
            }
        }

        /**
         * Only the raw value is stored; it is read when the next capture result arrives.
         */
        override fun onOrientationChanged(deviceOrientation: Int) {
            orientation = deviceOrientation
        }
    }
}
