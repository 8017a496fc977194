// Stand-in for the camera view's engine and its picture task (the camera device can't be had
// here): a picture is the frame handed to CameraView.setFrame, as a JPEG.
package i

import android.graphics.Bitmap
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.cameraview.i_2
import java.io.ByteArrayOutputStream

class n_2(private val view: CameraView) {

    /** Whether pictures are snapshots of the preview. */
    var x = false

    val d = q.Orchestrator()

    fun capture(): ByteArray? {
        val frame = CameraView.getFrame() ?: return null
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun dispatch(result: i_2) {
        view.r.forEach { it.a(result) }
    }
}

/** Takes one picture and hands it to the view's listeners. */
class l_2(private val engine: n_2, private val stub: i_2.a_2, private val snapshot: Boolean) : Runnable {

    override fun run() {
        stub.a = snapshot
        stub.b = engine.capture()
        engine.dispatch(i_2(stub))
    }
}
