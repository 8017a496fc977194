/*
 * These tests cover the two ways an outside image reaches the camera screen: a pick from the
 * gallery, fed back through Robolectric's activity result, and an ACTION_SEND intent that starts
 * the screen directly. Both load a PNG of printed English text from the cache directory and go
 * through assertTranslated, which waits for the image, taps translate and checks the recognised
 * Spanish. A cancelled pick must leave the screen as it was.
 */
package com.cylerex.camera.translate.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.recognisedText
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.tap
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.TranslationServerRule
import com.cylerex.testing.waitUntil
import com.cylerex.translation.activity.CameraActivity
import com.photo.translation.R
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    @get:Rule
    val translation = TranslationServerRule()

    @Before
    fun setUp() {
        // Spanish is stored as the target before the screen opens, which is why the result is
        // checked for "gato es negro".
        MMKV.defaultMMKV().encode("key_target_lang", "es")
    }

    @Test
    fun anImagePickedFromTheGalleryIsTranslated() {
        val activity = openCameraScreen().get()
        val pick = pickFromGallery(activity)
        // The gallery is asked for any image type through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)

        // The file URI comes back as the result's data, just as a gallery app returns its choice.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(imageWithText()))
        assertTranslated(activity)
    }

    @Test
    fun anImageSharedWithTheAppIsTranslated() {
        val app = RuntimeEnvironment.getApplication()
        // The shared image arrives as EXTRA_STREAM on an intent that opens CameraActivity itself,
        // with no pick involved.
        val send = Intent(app, CameraActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, imageWithText())
        assertTranslated(openCameraScreen(send).get())
    }

    @Test
    fun aCancelledPickChangesNothing() {
        val activity = openCameraScreen().get()
        // A cancelled result carries no data intent. After the looper runs, the crop view must
        // still be empty and the gallery button still visible.
        shadowOf(activity).receiveResult(pickFromGallery(activity), Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        val crop = activity.findViewById<CropImageView>(R.id.iv_preview)
        assertNull(crop.drawable)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_select_image).visibility)
    }

    private fun pickFromGallery(activity: CameraActivity): Intent {
        tap(activity, R.id.iv_select_image)
        // The pick was started for a result, so it is read from the for-result queue;
        // receiveResult needs this same intent to route the answer.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun imageWithText(): Uri {
        // The same cache file is rewritten on every call.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "cat.png")
        file.outputStream().use { printedText("The cat is black.").compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun assertTranslated(activity: CameraActivity) {
        val crop = activity.findViewById<CropImageView>(R.id.iv_preview)
        // The image loads asynchronously, so the test waits for the crop view to hold it and be
        // shown before tapping translate.
        waitUntil { crop.drawable != null && crop.isShown }
        tap(activity, R.id.btn_control)
        waitUntil { crop.state == CropImageView.State.RESULT }
        // The recognised text is the failure message, so a failed run shows what was read.
        assertTrue(recognisedText(crop), recognisedText(crop).contains("gato es negro"))
    }
}
