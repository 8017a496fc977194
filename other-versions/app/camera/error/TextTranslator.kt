/*
 * Recognizes text in a camera image on the device, translates each recognized block and paints the
 * translations over the picture. The result comes back as one rotated bitmap through an RxJava
 * Flowable. recognizeAndTranslate is the entry point: recognizeText turns the recognizer's success
 * and failure callbacks into a Flowable, and flatMap passes the result to handleVisionText, which
 * stores it and starts translateTextToBitmapFlow. That flow runs renderTranslatedBitmap, which
 * calls translateTextBlocks and rotates the output by the image metadata. If recognition finds no
 * text, or no block is translated, the stream ends with CameraException.
 */
package app.camera.error

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.telbelio.TelbeLioManager
import app.telbelio.image.ImageMetadata
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.cylerex.tengine.TranslatorBuilder
import com.cylerex.tengine.translateBySCTranslator
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

@Suppress("CheckResult")
class TextTranslator(context: Context, sourceBitmap: Bitmap, sourceLanguage: String, targetLanguage: String, orientation: ImageMetadata?) {

    /**
     * translate reads the language pair on every call, so changing these fields affects only
     * blocks translated afterwards.
     */
    var sourceLanguage = sourceLanguage
    var targetLanguage = targetLanguage
    var bitmap = sourceBitmap
    /**
     * Only its rotation is read, in renderTranslatedBitmap, and a null value is treated as
     * rotation 0.
     */
    var orientation: ImageMetadata? = orientation
    val context: Context = context

    /**
     * Holds the latest recognition result, which handleVisionText sets before rendering starts.
     */
    private var visionText: FirebaseVisionText? = null
    /**
     * Passed to translateBySCTranslator on every translate call. It fills the builder with
     * credentials from TranslationController and turns on offline translation without downloading
     * models.
     */
    private object TranslatorConfigurer : (TranslatorBuilder) -> Unit {
        override fun invoke(builder: TranslatorBuilder) {
            with(builder) {
                serverAppKey = TranslationController.getServerAppKey()
                serverAppSecret = TranslationController.getServerAppSecret()
                googleKey = TranslationController.getGoogleKey()
                microsoftKey = TranslationController.getMicrosoftKey()
                isDownloadModelIfNeeded(false)
                isEnabledOfflineTranslate(true)
            }
        }
    }

    /**
     * Subscribing starts recognition. Recognition emits once and each inner render flow emits
     * once, so the returned Flowable yields at most one bitmap. Both stages run on
     * Schedulers.single(), so the blocking translate calls happen on that scheduler's thread.
     */
    fun recognizeAndTranslate(visionImage: FirebaseVisionImage): Flowable<Bitmap> {
        return recognizeText(visionImage)
                .observeOn(Schedulers.single())
                .flatMap(Function<FirebaseVisionText, Publisher<Bitmap>> {
                    return@Function handleVisionText(this,visionImage, it)
                }).subscribeOn(Schedulers.single())
    }

    /**
     * The recognizer runs asynchronously. Its success listener forwards to emitVisionText, which
     * turns an empty result into CameraException, and its failure listener forwards to emitError.
     */
    private fun recognizeText(visionImage: FirebaseVisionImage):Flowable<FirebaseVisionText> {
        return Flowable.create(
                { emitter: FlowableEmitter<FirebaseVisionText> ->
                    FirebaseVision.getInstance()
                            .onDeviceTextRecognizer
                            .processImage(visionImage)
                            .addOnSuccessListener { emitVisionText(emitter, it) }
                            .addOnFailureListener { emitError(emitter, it) }
                }, BackpressureStrategy.BUFFER)
    }

    /**
     * blockingSingle holds the current thread until the engine answers. If the engine's result is
     * null this returns null; otherwise it copies the language pair, the source text and the
     * engine's translation, code and error message into a HiTranslator.Result.
     */
    private fun translate(text: String): HiTranslator.Result? {
        Log.d("dbglog", "source:" + sourceLanguage + " target:" + targetLanguage)

        val trans = Trans(
                sourceLanguage,
                targetLanguage,
                text
        )

        val resultTrans = context.translateBySCTranslator(trans, TranslatorConfigurer).blockingSingle()
        var result = resultTrans.result
        if (result == null) {
            Log.d("dbglog", "result null")
            return null
        } else {
            return HiTranslator.Result(
                    sourceLanguage = sourceLanguage,
                    targetLanguage = targetLanguage,
                    source = text,
                    translation = result.getTranslation(),
                    code = result.getCode(),
                    errorMessage = result.getErrorMessage()
            )
        }
    }

    /**
     * Takes the instance explicitly. It renders from the bitmap held by the FirebaseVisionImage,
     * not from the bitmap field.
     */
    private fun handleVisionText(textTranslator: TextTranslator, visionImage: FirebaseVisionImage, visionText:
    FirebaseVisionText): Publisher<Bitmap> {
        textTranslator.visionText = visionText
        return textTranslator.translateTextToBitmapFlow(visionText, visionImage.bitmap)
    }


    /**
     * Deferred: nothing is translated until flatMap subscribes, and renderTranslatedBitmap does
     * both the rendering and the emission.
     */
    private fun translateTextToBitmapFlow(firebaseText: FirebaseVisionText, bitmap: Bitmap): Flowable<Bitmap> {
        return Flowable.create(
                { emitter: FlowableEmitter<Bitmap> ->
                    renderTranslatedBitmap(textTranslator = this,
                            firebaseText = firebaseText,
                            bitmap = bitmap,
                            emitter = emitter)
                }, BackpressureStrategy.BUFFER)
    }

    /**
     * Copies the original onto a new bitmap of the same size and config. For each block that has a
     * bounding box and corner points, it translates the text and draws a white snapshot of the
     * translation, sized to the box. Blocks whose translation fails or returns null keep the
     * original pixels.
     */
    private fun translateTextBlocks(visionText: FirebaseVisionText, originalBitmap: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, originalBitmap.config)
        val canvas = Canvas(out)
        canvas.drawBitmap(originalBitmap, 0f, 0f, null)

        val fillPaint = Paint()
        fillPaint.color = Color.WHITE

        // 创建 TextPaint 对象
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
// TextPaint 可以自定义文本大小
        textPaint.density = TelbeLioManager.instance.appContext.getResources().displayMetrics.density

// TextPaint 可以自定义文本颜色
        textPaint.color = Color.BLACK
// 设置 TextPaint 中的 Align。 若 StaticLayout 有多行， 需要再单独设置 StaticLayout 中的 Align
        textPaint.textAlign = Paint.Align.LEFT


        // Set once any block has a non-null translation, and it decides between returning the
        // bitmap and throwing CameraException.
        var translated = false

        for (block in visionText.textBlocks) {
            if (block.boundingBox == null) {
                continue
            }
            var text = block.text
            // The snapshot is drawn at the first corner point, not at the bounding box's left and
            // top.
            var cornerPoints = block.cornerPoints ?: continue
            var point = cornerPoints[0]
            // A throwing translation is logged and handled like a null result, so one failing
            // block does not stop the others.
            var transResult = try { translate(text)} catch (e: Exception) {
                e.printStackTrace()
                null
            }

            var transText = transResult?.getTranslation()
            if (transText == null) {
                continue
            }
            translated = true


            // Inflates layout_text as a text view with the box's bounds and renders the
            // translation into a bitmap of the same size. For example, a 200x40 box gives a 200x40
            // ARGB_8888 image.
            var bitmap = block.boundingBox?.let {
                var layout = LayoutInflater.from(context).inflate(R.layout.layout_text, null) as AppCompatTextView
                layout.layout(it.left, it.top, it.right, it.bottom)
                layout.width = it.width()
                layout.height = it.height()
                layout.setLayoutParams(ViewGroup.LayoutParams(it.width(), it.height()))
                // Both specs are UNSPECIFIED, so measuring does not limit the view to the box. The
                // bounds that draw uses come from the earlier layout call.
                val widthMeasureSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightMeasureSpec: Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                layout.measure(widthMeasureSpec, heightMeasureSpec)
                layout.setBackgroundColor(Color.WHITE)
                layout.setText(transText)
                var bitmap = Bitmap.createBitmap(it.width(), it.height(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                layout.draw(canvas)
                return@let bitmap
            }

            if (bitmap == null) {
                // 没有画板，不继续往下走
                continue
            }
            // 最后把元素绘制到这个canvas上
            canvas.drawBitmap(bitmap, point.x.toFloat(), point.y.toFloat(), Paint())
        }



        if (translated) {
            return out
        } else {
            throw CameraException()
        }
    }

    companion object {

        /**
         * A result arriving after cancellation is dropped. A result with no text blocks becomes
         * CameraException before anything is translated; any other result is emitted once.
         */
        private fun emitVisionText(emitter: FlowableEmitter<FirebaseVisionText>, visionText: FirebaseVisionText) {
            if (emitter.isCancelled) {
                return
            }
            if (visionText.textBlocks.isEmpty()) {
                emitter.tryOnError(CameraException())
            } else {
                emitter.onNext(visionText)
            }
        }

        /**
         * The stack trace is printed even after cancellation. tryOnError returns quietly if the
         * stream is already terminated, instead of raising an undeliverable error.
         */
        private fun emitError(emitter: FlowableEmitter<*>, e: Exception) {
            e.printStackTrace()
            if (!emitter.isCancelled) {
                emitter.tryOnError(e)
            }
        }

        /**
         * Any exception becomes the stream's error, including the CameraException thrown when no
         * block was translated.
         */
        private fun renderTranslatedBitmap(textTranslator: TextTranslator, firebaseText: FirebaseVisionText, bitmap: Bitmap,
                                           emitter: FlowableEmitter<Bitmap>) {
            try {
                val outputBitmap = textTranslator.translateTextBlocks(firebaseText, bitmap)
                if (!emitter.isCancelled) {
                    // Maps the metadata's rotation code to a counter-clockwise angle. For example,
                    // code 1 gives -90 degrees, so a 640x480 result becomes 480x640. Unknown codes
                    // and null metadata leave the image unrotated.
                    val rotation: Int = textTranslator.orientation?.rotation ?: 0
                    val matrix = Matrix()
                    matrix.postRotate(when (rotation) {
                        1 -> -90
                        2 -> -180
                        3 -> -270
                        else -> 0
                    }.toFloat())
                    // The filter flag set to true smooths the rotated copy, which is emitted
                    // instead of outputBitmap.
                    emitter.onNext(Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.width, outputBitmap.height, matrix, true))
                }
            } catch (e: Exception) {
                if (!emitter.isCancelled) {
                    emitter.tryOnError(e)
                }
            }
        }
    }
}
