package com.cylerex.camera.translate.photo

import android.content.Context
import android.graphics.ImageFormat
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import app.camera.error.CameraException as CaptureFailure
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.cameraview.i_2
import h.c_2
import h.d_2
import h.e_2
import h.f_2
import h.h_2
import h.j_2
import i.l_2
import i.n_2

class CameraController : CameraControl {

    /**
     * Stays null until setCallback, so results and status changes before then are dropped.
     */
    private var listener :  CameraControl.CameraSourceCallback? = null
    /**
     * takePicture and setTorch throw UninitializedPropertyAccessException if called before
     * configure.
     */
    lateinit var mCamera : CameraView
    private var orientation: Int = 0

    override fun configure(context: Context, camera: CameraView, lifecycleOwner: LifecycleOwner) {
        camera.setEngine(c_2.CAMERA2)
        camera.setExperimental(true)
        camera.setPreview(j_2.GL_SURFACE)
        camera.setPlaySounds(false)
        camera.setGrid(f_2.OFF)
        camera.setFlash(e_2.OFF)
        camera.setAudio(h.a_2.OFF)
        camera.setFacing(d_2.BACK)
        camera.a(t.a_2.TAP, t.b_2.AUTO_FOCUS)
        camera.a(t.a_2.LONG_TAP, t.b_2.NONE)
        camera.a(t.a_2.PINCH, t.b_2.ZOOM)
        camera.setMode(h_2.PICTURE)
        camera.setAutoFocusMarker(v.d_2())
        // The view does not apply device orientation itself. The callback stores the last reported
        // value, and it is passed along with each picture.
        camera.setUseDeviceOrientation(false)
        camera.setFrameProcessingFormat(ImageFormat.YUV_420_888)
        mCamera = camera
        mCamera.setLifecycleOwner(lifecycleOwner)
        mCamera.r.add(PictureTakenCallback())
    }


    override fun setCallback(status: CameraControl.CameraSourceCallback) {
        listener = status
    }

    override fun takePicture() {
        val stub = i_2.a_2()
        val engine: n_2 = mCamera.n
        // The flag is read now and handed to the scheduled task
        val snapshotFlag = engine.x
        engine.d.a("take picture snapshot", q.e_2.BIND, l_2(engine, stub, snapshotFlag))
    }

    override fun setTorch(torchOn: Boolean,notify:Boolean) {
        mCamera.set(if(torchOn)  e_2.TORCH else e_2.OFF)
        listener?.let {
            if(notify) {
                // 0 means the torch is on and 1 means it is off. This is sent only when notify is
                // true and a listener is set.
                it.onStatusChange(if (!torchOn) 1 else 0)
            }
        }
    }


    inner class PictureTakenCallback : g.b_2() {
        override fun a(result: i_2) {
            // A null result.b is reported as a CaptureFailure. Otherwise it is passed on with the
            // last stored orientation.
            if (result.b!= null){
                Log.d("camlog","result:${result.a}")
                val width = mCamera.width
                val height = mCamera.height
                val facing = mCamera.facing
                listener?.onPicturetaked(result.b!!, PictureMetadata(orientation))
            }else {
                listener?.onPicturetakeFail(CaptureFailure())
            }
        }

        /**
         * Keeps the latest orientation for the next picture result.
         */
        override fun a(deviceOrientation: Int) {
            orientation = deviceOrientation
        }
    }
}
