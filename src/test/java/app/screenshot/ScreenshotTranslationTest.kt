/*
 * These tests cover the floating screenshot button end to end. newImage plays the part of an app
 * saving an image: it inserts a MediaStore row, writes a PNG, sets DATE_ADDED, notifies observers
 * and runs the main looper, so any reaction has happened by the time it returns. Each test then
 * reads ScreenshotFloatHelper.floatWindow to see whether a button appeared, and uses looper time
 * to check how long it stays. tearDown turns screenshot translation off again after every test.
 */
package app.screenshot

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.drag
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.waitUntil
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenshotTranslationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * The feature is switched on per test, so it is switched off here to keep one test's listener
     * from reacting to the next test's images.
     */
    @After
    fun tearDown() = TranslationController.enableScreenShotTranslate(false)

    /**
     * An app saves an image in MediaStore (the screenshot app, for a screenshot), and MediaStore tells
     * its observers.
     */
    private fun newImage(path: String, addedAt: Long = System.currentTimeMillis()): Long {
        // The name and the folder come from the path. For "Pictures/Screenshots/Screenshot_3.png",
        // DISPLAY_NAME is "Screenshot_3.png" and RELATIVE_PATH is "Pictures/Screenshots/", with
        // the trailing slash added here.
        val values = ContentValues().apply {
            put(MediaStore.Images.ImageColumns.DISPLAY_NAME, File(path).name)
            put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
            put(MediaStore.Images.ImageColumns.RELATIVE_PATH, File(path).parent + "/")
        }
        val uri = app.contentResolver.insert(images, values)!!
        // The image holds printed text, so the camera screen that opens it has something to crop
        // and translate.
        app.contentResolver.openOutputStream(uri)!!.use {
            printedText("The cat is black.").compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // DATE_ADDED is in seconds, so the milliseconds are divided by 1000. An addedAt of 60_000
        // ms ago ends up 60 seconds earlier.
        val added = ContentValues().apply { put(MediaStore.Images.ImageColumns.DATE_ADDED, addedAt / 1000) }
        app.contentResolver.update(uri, added, null, null)
        // Observers learn of the image only through this notification, and idling the main looper
        // lets their handlers run before the id is returned.
        app.contentResolver.notifyChange(images, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The row id is what the button passes on as TranslationController.SCREENSHOT_ID.
        return ContentUris.parseId(uri)
    }

    @Test
    fun aNewScreenshotShowsTheButtonWhichOpensItInTheCameraScreen() {
        TranslationController.enableScreenShotTranslate(true)
        newImage("Pictures/Screenshots/Screenshot_20261216.png")
        // A non-null floatWindow means the screenshot produced a button.
        val button = ScreenshotFloatHelper.floatWindow!!.builder.view
        assertTrue(button.isAttachedToWindow)
        assertEquals(View.VISIBLE, button.visibility)

        // At 4 seconds the button is still shown, and by 5 seconds it has been hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, button.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, button.visibility)

        // A second screenshot arrives while the button is hidden, and the click must hand over
        // this newer image's id, not the first one's.
        val id = newImage("Pictures/Screenshots/Screenshot_20261217.png")
        button.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(id, open.getLongExtra(TranslationController.SCREENSHOT_ID, -1))
        // The screen is started from the button's own intent, and it loads the screenshot into the
        // crop view.
        val activity = openCameraScreen(open).get()
        val crop = activity.findViewById<CropImageView>(R.id.iv_preview)
        waitUntil { crop.drawable != null && crop.isShown }

        // Back from the camera closes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil { activity.isFinishing }
    }

    @Test
    fun aDraggedButtonSlidesToTheNearerSideAndStaysFiveSecondsMore() {
        TranslationController.enableScreenShotTranslate(true)
        newImage("Pictures/Screenshots/Screenshot_3.png")
        val button = ScreenshotFloatHelper.floatWindow!!.builder.view
        // The drag comes 3 seconds after the button appears, so the check 4 seconds later falls 7
        // seconds in, past the usual 5. The button still showing then means the drag restarted its
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The drag moves the button 180 pixels to the left. After 600 ms it has slid to x = 10 at
        // the left edge.
        drag(button, 30f, 30f, -150f, 30f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(10, (button.layoutParams as WindowManager.LayoutParams).x)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun onlyScreenshotsTakenWhileWatchingShowTheButton() {
        TranslationController.enableScreenShotTranslate(true)
        // An image outside the screenshots folder, then a screenshot dated a minute earlier;
        // neither one may show the button.
        newImage("DCIM/Camera/IMG_20261216.png")
        newImage("Pictures/Screenshots/Screenshot_1.png", System.currentTimeMillis() - 60_000)
        assertNull(ScreenshotFloatHelper.floatWindow)

        // With the feature off, even a new screenshot shows no button.
        TranslationController.enableScreenShotTranslate(false)
        newImage("Pictures/Screenshots/Screenshot_2.png")
        assertNull(ScreenshotFloatHelper.floatWindow)
    }
}
