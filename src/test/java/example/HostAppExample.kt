/*
 * The frame goes in through CameraView's static setFrame before any screen exists, Robolectric's
 * setup drives the host to resumed, and the camera screen opens from the intent the host started
 * and is drawn into a bitmap once layout has sized it.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.cylerex.TranslationController
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The SDK in a host app, run here under Robolectric with the stand-ins (README): a host activity
 * sets the keys and opens the camera screen, whose camera sees a frame of printed English. What the
 * screen shows is written to target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    /**
     * The host app's part.
     */
    class HostActivity : Activity() {
        fun translatePhoto() {
            TranslationController.initialize("YOUR_SERVER_APP_KEY", "YOUR_SERVER_APP_SECRET")
            TranslationController.startCameraCollection(this)
        }
    }

    @Test
    fun run() {
        // Static, so whichever CameraView the screen creates later draws this frame and encodes it
        // for pictures.
        CameraView.setFrame(printedText("The cat is black."))
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.translatePhoto()

        // Robolectric records the started activity; it runs with the camera permission and free space
        val screen = openCameraScreen(shadowOf(host).nextStartedActivity).get().window.decorView
        // Bitmap.createBitmap rejects a zero width or height, so this waits for the first layout
        // to size the view.
        waitUntil { screen.width > 0 }
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(png))
        // The path is relative to the working directory, and its target folder must already exist
        // for the stream to open; PNG ignores the quality value.
        File("target/camera-screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/camera-screen.png")
    }
}
