// Stand-in for the camera view's engine and its picture task (the camera device can't be had
// here): a picture is the frame handed to CameraView.setFrame, as a JPEG.
package com.cylerex.camera.cameraview.engine

import android.graphics.Bitmap
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.cameraview.PictureResult
import java.io.ByteArrayOutputStream

class CaptureEngine(private val view: CameraView) {

    /** Whether pictures are snapshots of the preview. */
    var snapshot = false

    val orchestrator = Orchestrator()

    fun capture(): ByteArray? {
        val frame = CameraView.getFrame() ?: return null
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun dispatch(result: PictureResult) {
        view.listeners.forEach { it.onCaptureResult(result) }
    }
}

/** Takes one picture and hands it to the view's listeners. */
class TakePictureTask(private val engine: CaptureEngine, private val stub: PictureResult.Stub, private val snapshot: Boolean) : Runnable {

    override fun run() {
        stub.isSnapshot = snapshot
        stub.data = engine.capture()
        engine.dispatch(PictureResult(stub))
    }
}
