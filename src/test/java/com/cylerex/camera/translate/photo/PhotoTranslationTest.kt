package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.cylerex.TranslationController
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.cylerex.testing.startTranslationServer
import com.cylerex.testing.waitUntil
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.photo.translation.R
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import translationserver.TranslationServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoTranslationTest {

    private lateinit var server: TranslationServer

    @Before
    fun setUp() {
        server = startTranslationServer()
        TranslationController.initialize("test-key", "test-secret")
        MMKV.defaultMMKV().encode("key_target_lang", "es")
    }

    @After
    fun tearDown() {
        server.stop()
        CameraView.setFrame(null)
    }

    @Test
    fun aPictureOfPrintedTextIsCroppedRecognisedAndShownTranslated() {
        CameraView.setFrame(printedText("The cat is black."))
        val activity = openCameraScreen().get()
        val button = activity.findViewById<View>(R.id.btn_control)
        val crop = activity.findViewById<CropImageView>(R.id.iv_preview)

        button.performClick()
        waitUntil { crop.drawable != null }
        save(activity.window.decorView, "/tmp/crop.png")
        Thread.sleep(500)
        button.performClick()
        waitUntil { crop.state == CropImageView.a_2.RESULT }
        save(activity.window.decorView, "/tmp/result.png")

        val shown = FirebaseVision.getInstance().onDeviceTextRecognizer
            .processImage(FirebaseVisionImage.fromBitmap(crop.drawable.toBitmap())).result
        val text = shown!!.textBlocks.joinToString(" ") { it.text }
        assertTrue(text, text.contains("gato"))
    }

    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
