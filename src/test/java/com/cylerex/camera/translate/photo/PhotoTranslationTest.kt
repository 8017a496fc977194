/*
 * These tests cover a photo from capture to translated result and each way it can stop short: no
 * network, no text found, a recogniser that cannot run, a failed capture, and a crop that is too
 * small. Every test stores Spanish as the target, and tearDown clears the static camera frame and
 * the tesseract.command property so neither carries into the next test. The companion's
 * takePicture, tap, drag and recognisedText are shared with the other camera screen tests.
 */
package com.cylerex.camera.translate.photo

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.showsText
import com.cylerex.testing.TranslationServerRule
import com.cylerex.testing.waitUntil
import com.cylerex.translation.activity.CameraActivity
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.photo.translation.R
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhotoTranslationTest {

    @get:Rule
    val translation = TranslationServerRule()

    @Before
    fun setUp() {
        MMKV.defaultMMKV().encode("key_target_lang", "es")
    }

    @After
    fun tearDown() {
        CameraView.setFrame(null)
        // Only one test sets this property, to a command that cannot run, so clearing it keeps
        // later tests' recognition working.
        System.clearProperty("tesseract.command")
    }

    @Test
    fun aPictureOfPrintedTextIsCroppedRecognisedAndShownTranslated() {
        // The frame is what the capture returns; without one the capture fails, as the camera
        // alert test relies on.
        CameraView.setFrame(printedText("The cat is black."))
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        tap(activity, R.id.btn_control)
        waitUntil { crop.state == CropImageView.State.RESULT }
        assertTrue(recognisedText(crop), recognisedText(crop).contains("gato es negro"))
    }

    @Test
    fun withoutANetworkTheButtonOnlyShowsTheSnackbar() {
        CameraView.setFrame(printedText("The cat is black."))
        val activity = openCameraScreen().get()
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means no connection. The tap then shows the network message, and
        // no picture reaches the crop view.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        tap(activity, R.id.btn_control)
        waitUntil { showsText(activity.window.decorView, activity.getString(R.string.network_unavailable)) }
        assertNull(activity.findViewById<CropImageView>(R.id.iv_preview).drawable)
    }

    @Test
    fun aPictureWithoutTextAndARecogniserThatCannotRunShowTheirMessages() {
        // An empty string gives a blank white picture, so recognition finds no text, shows
        // no_content_identified and still ends in RESULT.
        CameraView.setFrame(printedText(""))
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        tap(activity, R.id.btn_control)
        waitUntil { showsText(activity.window.decorView, activity.getString(R.string.no_content_identified)) }
        assertEquals(CropImageView.State.RESULT, crop.state)

        // One tap first leaves the result. Then the recogniser command points at a path that does
        // not exist, and the next picture shows the model download message instead.
        tap(activity, R.id.btn_control)
        System.setProperty("tesseract.command", "/nonexistent/tesseract")
        takePicture(activity)
        tap(activity, R.id.btn_control)
        waitUntil { showsText(activity.window.decorView, activity.getString(R.string.waiting_recognition_model_download)) }
    }

    @Test
    fun aFailedCaptureShowsTheCameraAlertWhichFinishes() {
        // No frame is set, so the capture fails and an alert with camera_unavailable is shown. Its
        // positive button finishes the screen.
        val activity = openCameraScreen().get()
        tap(activity, R.id.btn_control)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.camera_unavailable), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSelectionSmallerThan128PixelsSquareIsRefusedWithAHint() {
        CameraView.setFrame(printedText("The cat is black."))
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        // Drag the window's right edge (the view's right side, halfway down) to 60 pixels
        val y = crop.height / 2f
        drag(crop, crop.width - 2f, y, 60f, y)
        // The selection, now narrower than 128 pixels, is refused: crop_tips is shown and the crop
        // view stays in NORMAL without translating.
        tap(activity, R.id.btn_control)
        waitUntil { showsText(activity.window.decorView, activity.getString(R.string.crop_tips)) }
        assertEquals(CropImageView.State.NORMAL, crop.state)
    }

    companion object {

        /**
         * Takes a picture with the capture button and waits until it shows in the crop view.
         */
        fun takePicture(activity: CameraActivity): CropImageView {
            val crop = activity.findViewById<CropImageView>(R.id.iv_preview)
            // Clearing the drawable first makes the wait below see the new picture, not one left
            // from an earlier capture.
            crop.setImageDrawable(null)
            tap(activity, R.id.btn_control)
            waitUntil { crop.drawable != null && crop.isShown }
            return crop
        }

        /**
         * A tap on the view, after the 500 ms in which CameraFragment drops a second tap.
         */
        fun tap(activity: CameraActivity, id: Int) {
            // That is 500 ms plus a 10 ms margin, so the tap lands outside the drop window even
            // just after the previous one.
            Thread.sleep(510)
            activity.findViewById<View>(id).performClick()
        }

        fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
            // All three events share one down time. The move jumps straight to the end point 10 ms
            // later and the up follows 10 ms after that, so a view sees one whole drag with no
            // steps in between.
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0))
        }

        /**
         * The text that text recognition reads in what the crop view shows.
         */
        fun recognisedText(crop: CropImageView): String =
            FirebaseVision.getInstance().onDeviceTextRecognizer
                .processImage(FirebaseVisionImage.fromBitmap(crop.drawable.toBitmap())).result!!
                .textBlocks.joinToString(" ") { it.text }
    }
}
