package melbevia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.screenshot.ScreenshotFloatHelper
import app.camera.error.CameraException
import com.cylerex.camera.translate.photo.PictureMetadata
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.cylerex.tengine.TranslatorBuilder
import com.cylerex.tengine.lang.languageTagToLangMap
import com.cylerex.tengine.translateBySCTranslator
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

internal class ImageTranslator
/**
 * New translator with a [Context] and a
 * [Bitmap] representing the image which on
 * which translations should be performed.
 *
 * @param sourceBitmap Bitmap representing the image with source language text
 */
    (val context: Context, val sourceBitmap: Bitmap, var sourceLanguage: String, var targetLanguage: String, val rotation: PictureMetadata?) {

    // Holds the latest recognition result, set before its translation starts.
    var visionText : FirebaseVisionText? = null

    /**
     * Runs text recognition on-device on the
     * given [FirebaseVisionImage], then translates
     * each block of the text and draws it onto
     * a copy of the image.
     *
     * @param firebaseVisionImage Image on which recognition should be run.
     * @return                    Flowable with the bitmap with translations drawn.
     */
    fun detectAndTranslate(firebaseVisionImage: FirebaseVisionImage): Flowable<Bitmap> {
        // Recognition answers through listener callbacks, so BUFFER holds the item until
        // requested. Work runs on Schedulers.single(), which translateText blocks once per block.
        return Flowable.create({ recognition -> runOnDeviceRecognition(firebaseVisionImage, recognition) }, BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.single())
                .flatMap { visionText ->
                    this@ImageTranslator.visionText = visionText
                    // Draws on the vision image's bitmap, not on sourceBitmap.
                    return@flatMap createTranslationFlowable(visionText, firebaseVisionImage.bitmap)
                }
                .subscribeOn(Schedulers.single())
    }

    /**
     * Runs on-device text recognition on the given image.
     *
     * @param firebaseVisionImage Image on which recognition should be run
     * @param recognition         Emitter for vision text
     */
    private fun runOnDeviceRecognition(firebaseVisionImage: FirebaseVisionImage, recognition: FlowableEmitter<FirebaseVisionText>) {

        val detector = FirebaseVision.getInstance()
                .onDeviceTextRecognizer

        // The emitter receives one item or one error and is never completed.
        detector.processImage(firebaseVisionImage)
                .addOnSuccessListener { firebaseVisionText -> onTextSuccess(recognition, firebaseVisionText) }
                .addOnFailureListener { e -> onTextFailure(recognition, e) }
    }

    /**
     * Creates a flowable from a [FirebaseVisionText].
     * This flowable translates text blocks and draws
     * them on a copy of the original image.
     *
     * @param firebaseVisionText Text recognition from Vision API
     * @param imageToTranslate   Image on which the text was fetched
     * @return                   Flowable with the final image
     */
    fun createTranslationFlowable(firebaseVisionText: FirebaseVisionText, imageToTranslate: Bitmap): Flowable<Bitmap> {
        return Flowable.create({ translations -> translateAndRotate(this@ImageTranslator, firebaseVisionText, imageToTranslate, translations) }, BackpressureStrategy.BUFFER)
    }

    /**
     * Draws translations of the text blocks recognised on the given [bitmap]
     * onto a copy of it. Each translation is drawn on a white background
     * over the area of its block.
     *
     * @param bitmap Original image with source language text
     * @return       Image with translated text on it
     * @throws CameraException if no block could be translated
     */
    @Throws(Exception::class)
    private fun drawTranslations(visionText: FirebaseVisionText, bitmap: Bitmap): Bitmap {

        // Drawing goes to a copy, leaving the input bitmap unchanged.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val backgroundPaint = Paint()
        backgroundPaint.color = Color.WHITE
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        val scaleFactor = ScreenshotFloatHelper.appContext.resources.displayMetrics.density
        textPaint.density = scaleFactor
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.LEFT
        // Becomes true once any block is translated; only zero translated blocks raises
        // CameraException.
        var foundAny = false
        for (block in visionText.textBlocks) {
            // Blocks without a box or corners are left untranslated.
            if (block.boundingBox == null) {
                //Bounding box required for layout params
                //If null, we skip text block
                continue
            }

            val blockText = block.text
            if (block.cornerPoints == null) {
                continue
            }

            // The translated text is drawn at the block's first corner point.
            val point = block.cornerPoints!![0]

            var translation: String?
            try {
                // A failed block is logged and left untranslated instead of ending the whole
                // image.
                translation = translateText(blockText)?.translation
            } catch (e: Exception) {
                e.printStackTrace()
                translation = null
            }

            if (translation != null) {
                foundAny = true
                val layoutInflater = LayoutInflater.from(context)
                val textLayout = block.boundingBox ?: continue
                // Inflated without a parent, so it is sized and laid out by hand to the block's
                // box.
                val resultText = layoutInflater.inflate(R.layout.layout_text, null) as AppCompatTextView
                resultText.layout(textLayout.left, textLayout.top, textLayout.right, textLayout.bottom)
                resultText.setWidth(textLayout.width())
                resultText.setHeight(textLayout.height())
                resultText.layoutParams = ViewGroup.LayoutParams(textLayout.width(), textLayout.height())
                resultText.measure(0, 0)
                resultText.setBackgroundColor(Color.WHITE)
                resultText.text = translation
                // One bitmap per block: a 200x40 box takes 32,000 bytes in ARGB_8888.
                val blockBitmap = Bitmap.createBitmap(
                        textLayout.width(),
                        textLayout.height(),
                        Bitmap.Config.ARGB_8888)
                val blockCanvas = Canvas(blockBitmap)
                resultText.draw(blockCanvas)

                canvas.drawBitmap(
                        blockBitmap,
                        point.x.toFloat(),
                        point.y.toFloat(), Paint())
            }
        }

        if (!foundAny) {
            throw CameraException()
        }

        return result
    }

    // Models are not downloaded on demand; offline translation is allowed.
    private object TranslatorConfigurator : (TranslatorBuilder) -> Unit {
        override fun invoke(builder: TranslatorBuilder) {
            with(builder) {
                setServerAppKey(TranslationController.serverAppKey)
                setServerAppSecret(TranslationController.serverAppSecret)
                setGoogleKey(TranslationController.googleKey)
                setMicrosoftKey(TranslationController.microsoftKey)
                isDownloadModelIfNeeded(false)
                isEnabledOfflineTranslate(true)
            }
        }

    }

    private fun translateText(text: String): HiTranslator.Result? {
        // Language tags missing from the map fall back to "en".
        val languageMap = languageTagToLangMap()

        var sourceLang: String? = languageMap[sourceLanguage]
        if (sourceLang == null) {
            sourceLang = "en"
        }

        var targetLang: String? = languageMap[targetLanguage]
        if (targetLang == null) {
            targetLang = "en"
        }

        Log.d("cjslog", "source:$sourceLang target:$targetLang")
        // blockingSingle waits on the calling thread until one result arrives.
        val trans = context.translateBySCTranslator(Trans(sourceLang, targetLang, text), TranslatorConfigurator).blockingSingle().result
        if (trans != null) {
            // The result carries the original language tags, not the mapped codes.
            return HiTranslator.Result(sourceLanguage, targetLanguage, text, trans.translation, trans.code, trans.errorMessage)
        }
        Log.d("cjslog", "result null")
        return null
    }

    companion object {

        private fun onTextSuccess(textEmitter: FlowableEmitter<FirebaseVisionText>, firebaseVisionText: FirebaseVisionText) {
            // A cancelled subscriber gets nothing.
            if (textEmitter.isCancelled) {
                return
            }
            // No text fails the stream instead of producing an unchanged image.
            if (firebaseVisionText.textBlocks.isEmpty()) {
                textEmitter.tryOnError(CameraException())
            } else {
                textEmitter.onNext(firebaseVisionText)
            }
        }

        /**
         * Draws translations on the bitmap given and rotates the result back.
         *
         * @param translator         Translator instance
         * @param firebaseVisionText Text detected from Google vision
         * @param bitmap             Image with translations to draw
         * @param textEmitter        Emitter for translated text
         */
        private fun translateAndRotate(translator: ImageTranslator, firebaseVisionText: FirebaseVisionText, bitmap: Bitmap, textEmitter: FlowableEmitter<Bitmap>) {
            try {
                val translatedBitmap = translator.drawTranslations(firebaseVisionText, bitmap)
                if (!textEmitter.isCancelled) {
                    // Whole quarter turns only: 270 degrees gives 3 and a -270 rotation; 45 or
                    // null gives 0.
                    val qualifier = translator.rotation?.degrees?.div(90) ?: 0
                    val matrix = Matrix()
                    val degrees = when (qualifier) {
                        1 -> -90
                        2 -> -180
                        3 -> -270
                        else -> 0
                    }
                    matrix.postRotate(degrees.toFloat())
                    // Rotating by a quarter turn swaps the size: 1080x1920 becomes 1920x1080.
                    textEmitter.onNext(Bitmap.createBitmap(translatedBitmap, 0, 0, translatedBitmap.width, translatedBitmap.height, matrix, true))
                }
            } catch (e: Exception) {
                // tryOnError does not rethrow when the stream is already terminated.
                if (!textEmitter.isCancelled) {
                    textEmitter.tryOnError(e)
                }
            }
        }

        /**
         * Logged, then passed on unless the subscriber has cancelled.
         */
        private fun onTextFailure(textEmitter: FlowableEmitter<FirebaseVisionText>, e: Exception) {
            e.printStackTrace()
            if (!textEmitter.isCancelled) {
                textEmitter.tryOnError(e)
            }
        }
    }

}
