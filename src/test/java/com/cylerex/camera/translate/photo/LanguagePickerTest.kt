/*
 * These tests cover the language bar and its picker dialog: the chosen target's label, its storage
 * in MMKV under key_target_lang and key_source_lang, the exchange button, and translating again
 * when the target changes while a result is shown. chooseTarget opens the dialog, drags the target
 * wheel by whole rows to the wanted tag and submits. showSpanishResult prepares a translated
 * picture for the tests that change the target afterwards, and tearDown clears the frame that it
 * sets.
 */
package com.cylerex.camera.translate.photo

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import app.camera.api.LanguageItem
import com.cylerex.base.view.WheelView
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.drag
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.recognisedText
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.takePicture
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.tap
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.TranslationServerRule
import com.cylerex.testing.waitUntil
import com.cylerex.translation.activity.CameraActivity
import com.photo.translation.R
import com.tencent.mmkv.MMKV
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class LanguagePickerTest {

    @get:Rule
    val translation = TranslationServerRule()

    /**
     * Only showSpanishResult sets a frame, but clearing it after every test keeps the static frame
     * out of later tests.
     */
    @After
    fun tearDown() = CameraView.setFrame(null)

    @Test
    fun theChosenTargetRelabelsTheBarIsStoredAndReadWhenTheScreenOpensAgain() {
        val activity = openCameraScreen().get()
        // Choosing a target relabels the bar and stores the tag; a second screen opened afterwards
        // reads both back, with the source still English.
        chooseTarget(activity, "es")

        assertEquals("Spanish", activity.findViewById<TextView>(R.id.tv_target_language).text)
        assertEquals("es", MMKV.defaultMMKV().decodeString("key_target_lang", null))
        val reopened = openCameraScreen().get()
        assertEquals("English", reopened.findViewById<TextView>(R.id.tv_source_language).text)
        assertEquals("Spanish", reopened.findViewById<TextView>(R.id.tv_target_language).text)
    }

    @Test
    fun exchangeSwapsThePairAndIsOffForATargetThatCannotBeASource() {
        // The target is stored before the screen opens, so the screen starts with English to
        // Spanish.
        MMKV.defaultMMKV().encode("key_target_lang", "es")
        val activity = openCameraScreen().get()
        // Exchange swaps both labels and both stored tags.
        tap(activity, R.id.iv_exchange)
        assertEquals("Spanish", activity.findViewById<TextView>(R.id.tv_source_language).text)
        assertEquals("English", activity.findViewById<TextView>(R.id.tv_target_language).text)
        assertEquals("es", MMKV.defaultMMKV().decodeString("key_source_lang", null))
        assertEquals("en", MMKV.defaultMMKV().decodeString("key_target_lang", null))

        // Once Japanese is the target, exchange is turned off.
        chooseTarget(activity, "ja")
        assertFalse(activity.findViewById<View>(R.id.iv_exchange).isEnabled)
    }

    @Test
    fun aNewTargetInAResultTranslatesTheKeptTextAgain() {
        val (activity, crop) = showSpanishResult()
        // The Spanish bitmap is kept so the wait below can tell, by identity, when the drawable
        // holds a new image.
        val spanish = crop.drawable.toBitmap()

        chooseTarget(activity, "en")
        // Both conditions are needed: a new image, and the RESULT state the new translation ends
        // in.
        waitUntil { crop.drawable.toBitmap() !== spanish && crop.state == CropImageView.State.RESULT }
        assertTrue(recognisedText(crop), recognisedText(crop).contains("The cat is black"))
    }

    @Test
    fun backBeforeTheNewTranslationEndsKeepsTheCamera() {
        val (activity, crop) = showSpanishResult()

        // The new translation waits on the translation thread until back has been handled.
        val hold = CountDownLatch(1)
        // Schedulers.single() runs its tasks one at a time on one thread, so this blocking task
        // holds back the translation queued after it.
        Schedulers.single().scheduleDirect { hold.await() }
        chooseTarget(activity, "en")
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Idling lets back be fully handled on the main thread before the translation may run.
        shadowOf(Looper.getMainLooper()).idle()
        hold.countDown()
        // waitUntil keeps running the looper for 2 seconds, which gives the late translation time
        // to finish and post its result. The crop view must still be hidden and in NORMAL
        // afterwards, so a result that arrives after back does not show again.
        val end = System.currentTimeMillis() + 2000
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(CropImageView.State.NORMAL, crop.state)
        assertEquals(View.GONE, crop.visibility)
    }

    /**
     * Opens the screen with Spanish as the target and shows the translated photo of an English line.
     */
    private fun showSpanishResult(): Pair<CameraActivity, CropImageView> {
        // Both the target and the camera frame are set before the screen opens and the picture is
        // taken.
        MMKV.defaultMMKV().encode("key_target_lang", "es")
        CameraView.setFrame(printedText("The cat is black."))
        val activity = openCameraScreen().get()
        val crop = takePicture(activity)
        tap(activity, R.id.btn_control)
        waitUntil { crop.state == CropImageView.State.RESULT }
        return activity to crop
    }

    /**
     * Opens the picker from the language bar, turns the target wheel to [tag] and submits.
     */
    private fun chooseTarget(activity: CameraActivity, tag: String) {
        tap(activity, R.id.language_selector)
        // Running the looper lets the picker dialog appear, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog()
        val wheel = picker.findViewById<WheelView<LanguageItem>>(R.id.np_target_picker)
        // rows is the signed distance from the selected row to the wanted one. With row 3 selected
        // and the tag at index 1, rows is 2, so the drag goes two rows down.
        val rows = wheel.selectedItemPosition - wheel.data.indexOfFirst { it.languageTag == tag }
        // Each row is taken as a fifth of the wheel's height; a 500-pixel wheel gives 100-pixel
        // rows.
        val rowHeight = wheel.height / 5f
        // The drag starts at the wheel's middle, and x stays at 10 so the move is purely vertical.
        drag(wheel, 10f, wheel.height / 2f, 10f, wheel.height / 2f + rows * rowHeight)
        picker.findViewById<TextView>(R.id.submit_language).performClick()
        // Idling runs what the submit posts, so labels, storage and any new translation have
        // started before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
