/*
 * These tests cover the camera screen's torch, back and close controls, taking pictures through
 * the shared PhotoTranslationTest helpers. setUp gives CameraView a static frame of printed text
 * to capture, and tearDown clears it again, since the frame otherwise outlives the test.
 * TranslationServerRule supplies the server used when the control button translates.
 */
package com.cylerex.camera.translate.photo

import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.takePicture
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.tap
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.TranslationServerRule
import com.cylerex.testing.waitUntil
import com.photo.translation.R
import com.cylerex.camera.cameraview.option.FlashMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraControlsTest {

    @get:Rule
    val translation = TranslationServerRule()

    @Before
    fun setUp() = CameraView.setFrame(printedText("The cat is black."))

    @After
    fun tearDown() = CameraView.setFrame(null)

    @Test
    fun theTorchFollowsTheCheckboxAndIsOffWhileCroppingAndWhenPaused() {
        val controller = openCameraScreen()
        val activity = controller.get()
        val camera = activity.findViewById<CameraView>(R.id.preview_container)
        val torch = activity.findViewById<CheckBox>(R.id.torch_selector)
        // tap waits 510 ms first, so this tap is never dropped as a repeat.
        tap(activity, R.id.torch_selector)
        assertTrue(torch.isChecked)
        assertEquals(FlashMode.TORCH, camera.flash)

        // The torch goes off while the picture is being cropped. Closing the crop with iv_finish
        // turns it back on, because the checkbox is still checked.
        takePicture(activity)
        assertEquals(FlashMode.OFF, camera.flash)
        tap(activity, R.id.iv_finish)
        assertEquals(FlashMode.TORCH, camera.flash)

        // Pausing turns the torch off and also unchecks the box, so resuming does not bring the
        // torch back.
        controller.pause()
        assertEquals(FlashMode.OFF, camera.flash)
        assertFalse(torch.isChecked)
    }

    @Test
    fun backGoesFromAResultToTheCameraAndFromTheCameraClosesTheScreen() {
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        // Translating moves the crop view to RESULT, which the back key must then undo.
        tap(activity, R.id.btn_control)
        waitUntil { crop.state == CropImageView.State.RESULT }

        // The first back is consumed: it returns the crop view to NORMAL and hides it, leaving the
        // activity open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        waitUntil { crop.visibility == View.GONE }
        assertEquals(CropImageView.State.NORMAL, crop.state)
        assertFalse(activity.isFinishing)

        // With only the camera showing, back finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        waitUntil { activity.isFinishing }
    }

    @Test
    fun theCloseButtonGoesFromCropToTheCameraThenClosesAndDropsQuickTaps() {
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        tap(activity, R.id.iv_finish)
        // This click comes straight after the tap, inside the 500 ms window, so it is dropped. If
        // it were handled it would close the screen, and isFinishing would be true.
        activity.findViewById<View>(R.id.iv_finish).performClick()
        assertFalse(activity.isFinishing)
        waitUntil { crop.visibility == View.GONE }

        // After the wait, iv_finish on the bare camera closes the screen.
        tap(activity, R.id.iv_finish)
        assertTrue(activity.isFinishing)
    }
}
