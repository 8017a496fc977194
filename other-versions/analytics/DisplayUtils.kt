/*
 * Collects stateless helpers used by camera, GL and cropping code, plus one cached value: the
 * default display size, measured on the first width or height request and reused after that. The
 * action and size-selector factories only wrap their arguments in composite objects. The geometry
 * helpers compute crop rectangles, interpolated edges, hit bands and distances. Trace events go to
 * the lazily created tracer held by TelbeLioManager, and string preferences go to a private
 * preferences file.
 */
package analytics

import app.telbelio.TelbeLioManager
import app.common.camera.engine.action.Action
import app.common.camera.engine.action.CombinedAction
import app.common.camera.engine.action.DelayedAction
import app.common.camera.engine.action.SequenceAction
import app.common.camera.size.AspectRatio
import app.common.camera.size.AspectRatioFilter
import app.common.camera.size.CompositeSelector
import app.common.camera.size.DefaultSelector
import app.common.camera.size.EmptySelector
import app.common.camera.size.FilterSelector
import app.common.camera.size.MaxAreaFilter
import app.common.camera.size.MaxHeightFilter
import app.common.camera.size.MaxWidthFilter
import app.common.camera.size.MinAreaFilter
import app.common.camera.size.MinHeightFilter
import app.common.camera.size.MinWidthFilter
import app.common.camera.size.Size
import app.common.camera.size.SizeSelector
import app.common.gl.core.GlBindable
import app.common.image.cropper.widget.edge.CropEdge
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.view.WindowManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.sqrt

object DisplayUtils {
    /**
     * JvmOverloads gives Java callers variants without the trailing package name and title, which
     * then default to null.
     */
    @JvmOverloads
    fun logTraceEvent(context: Context, eventName: String, pkgName: String? = null, title: String? = null) {
        // Events are dropped while the UI exercise monkey drives the device, so automated runs
        // never reach the tracer.
        if (!ActivityManager.isUserAMonkey()) {
            // Reading value creates the tracer on first use.
            TelbeLioManager.traceEventLazy.value.logEvent(context, eventName, pkgName, title)
        }
    }

    fun getDisplayWidth(context: Context): Int {
        // Width and height share one cached point, so whichever is asked first measures the
        // display. Later calls return that size unchanged, even if the display changes afterwards.
        if (cachedDisplaySize == null) {
            cachedDisplaySize = Point()
            (context.getSystemService("window") as WindowManager).defaultDisplay.getSize(cachedDisplaySize!!)
        }
        return cachedDisplaySize!!.x
    }

    fun getDisplayHeight(context: Context): Int {
        if (cachedDisplaySize == null) {
            cachedDisplaySize = Point()
            val wm = (context.getSystemService("window") as WindowManager)
            wm.defaultDisplay.getSize(cachedDisplaySize!!)
        }
        return cachedDisplaySize!!.y
    }

    fun composeSequence(vararg actions: Action): Action {
        return SequenceAction(actions.toList())
    }

    fun composeAll(vararg actions: Action): Action {
        return CombinedAction(actions.toList())
    }

    fun delayedTransform(delay: Long, action: Action): Action {
        return DelayedAction(delay, action)
    }

    /**
     * Returns the largest centred rectangle of the source that has the target ratio. For 1920x1080
     * and a 1:1 target, dstRatio 1 is below the source ratio, so width becomes round(1080 * 1) =
     * 1080 and left becomes round(840 / 2) = 420, giving Rect(420, 0, 1500, 1080).
     */
    fun computeCenterCropRect(current: Size, dst: AspectRatio): Rect {
        var width = current.width
        var height = current.height
        val currentRatio = width.toFloat() / height
        val dstRatio = dst.toFloat()
        // Ratios within 0.0005 of each other count as equal and return the full frame, so float
        // rounding cannot trigger a one-pixel crop.
        val nearlyEquals = abs(dstRatio - currentRatio) <= 0.0005f

        if (nearlyEquals) {
            return Rect(0, 0, width, height)
        }

        var top = 0
        var left = 0

        if (dstRatio < AspectRatio.of(width, height).toFloat()) // if the source is wider than dstRatio
        {
            // update width
            width = Math.round(height * dstRatio)
            left = Math.round((current.width - width) / 2f)
        } else  // if the source is taller / squarish
        {
            // update height
            height = Math.round(width / dstRatio)
            // Taller sources keep their width: 1080x1920 cut to 1:1 gives height 1080 and top
            // round(840 / 2) = 420.
            top = Math.round((current.height - height) / 2f)
        }

        return Rect(left, top, left + width, top + height)
    }
    /**
     * Each filter factory wraps a single size filter in a FilterSelector, so it can be combined
     * with other selectors.
     */
    fun createMaxWidthFilter(value: Int): SizeSelector {
        return FilterSelector(MaxWidthFilter(value))
    }

    fun createMinWidthFilter(value: Int): SizeSelector {
        return FilterSelector(MinWidthFilter(value))
    }

    fun createMaxHeightFilter(value: Int): SizeSelector {
        return FilterSelector(MaxHeightFilter(value))
    }

    fun createMinHeightFilter(value: Int): SizeSelector {
        return FilterSelector(MinHeightFilter(value))
    }

    /**
     * The ratio is passed as a float together with the weight given to the filter.
     */
    fun createAspectFilter(aspect: AspectRatio, weight: Float): SizeSelector {
        val aspectRatio = aspect.toFloat()
        return FilterSelector(AspectRatioFilter(aspectRatio, weight))
    }

    fun createDefaultFilter(): SizeSelector {
        return DefaultSelector()
    }

    fun createEmptyFilter(): SizeSelector {
        return EmptySelector()
    }

    fun createMaxAreaFilter(value: Int): SizeSelector {
        return FilterSelector(MaxAreaFilter(value))
    }

    fun createMinAreaFilter(value: Int): SizeSelector {
        return FilterSelector(MinAreaFilter(value))
    }

    /**
     * The selectors are copied into a fresh array in argument order for the composite.
     */
    fun createCompositeFilter(vararg filters: SizeSelector): SizeSelector {
        return CompositeSelector(arrayOf(*filters))
    }

    /**
     * Subtracts startScale times the span from desiredEnd to actualStart from actualEnd. With
     * desiredEnd 10, actualEnd 100, actualStart 40 and scale 2, the result is 100 - 2 * 30 = 40.
     */
    fun interpolateStart(desiredEnd: Float, actualEnd: Float, actualStart: Float, startScale: Float): Float {
        return actualEnd - startScale * (actualStart - desiredEnd)
    }

    /**
     * Divides the end offset by startScale and takes it from actualStart. With desiredEnd 10,
     * actualEnd 100, actualStart 40 and scale 2, the result is 40 - 90 / 2 = -5.
     */
    fun inverseInterpolate(desiredEnd: Float, actualEnd: Float, actualStart: Float, startScale: Float): Float {
        return (actualStart - (actualEnd - desiredEnd) / startScale)
    }

    /**
     * Scales the actual span by endScale and adds it to desiredStart: 10 + 2 * (60 - 40) = 50.
     */
    fun interpolateEnd(desiredStart: Float, actualStart: Float, actualEnd: Float, endScale: Float): Float {
        return desiredStart + endScale * (actualEnd - actualStart)
    }

    /**
     * Divides the offset of pos from start by size, then adds end. With start 0, end 1, pos 50 and
     * size 100, the result is 1.5.
     */
    fun interpolateValue(start: Float, end: Float, pos: Float, size: Float): Float {
        return (pos - start) / size + end
    }

    /**
     * True when the point lies strictly between boxLeft and boxRight and within size of the
     * horizontal line at cY, with that distance bound inclusive.
     */
    fun isPointInHorizontalBand(left: Float, top: Float, boxLeft: Float, boxRight: Float, cY: Float, size: Float): Boolean {
        return left > boxLeft && left < boxRight && abs(top - cY) <= size
    }

    /**
     * The same test turned sideways: within size of the vertical line at cX, and strictly between
     * boxTop and boxBottom.
     */
    fun isPointInVerticalBand(left: Float, top: Float, cX: Float, boxTop: Float, boxBottom: Float, size: Float): Boolean {
        return abs(left - cX) <= size && top > boxTop && top < boxBottom
    }

    /**
     * Euclidean distance; from (0, 0) to (3, 4) it gives 5.
     */
    fun distance(left: Float, top: Float, toLeft: Float, toTop: Float): Float {
        val x = toLeft - left
        val y = toTop - top
        return sqrt(x * x + y * y)
    }

    /**
     * Binds, runs the block, then unbinds, so the block always sees this object bound. Unbind is
     * reached only when the block returns normally.
     */
    fun GlBindable.runInSession(block: () -> Unit) {
        bind()
        block()
        unbind()
    }

    /**
     * The values are cloned before copying. Flip then sets position to 0 and limit to the element
     * count, so the buffer is ready to be read from the start.
     */
    fun createFloatBuffer(vararg elements: Float): FloatBuffer {
        val data = elements.clone()
        // The buffer is direct and in native byte order, the layout GL calls read, with four bytes
        // per float.
        val fb = ByteBuffer.allocateDirect(data.size * java.lang.Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(data)
        fb.flip()
        return fb
    }

    /**
     * Allocates room for capacity floats in a direct, native-order buffer. Nothing is written, so
     * every element starts at zero and position stays at 0.
     */
    fun createEmptyFloatBuffer(capacity: Int): FloatBuffer {
        val cap = capacity * Float.SIZE_BYTES
        val byteBuffer = ByteBuffer.allocateDirect(cap)
        byteBuffer.order(ByteOrder.nativeOrder())
        val floatBuffer = byteBuffer.asFloatBuffer()
        floatBuffer.limit(floatBuffer.capacity())
        return floatBuffer
    }

    /**
     * Builds a new bitmap with the size and config of completedBitmap. It draws completedBitmap,
     * tints the whole frame with overlayMaskColor, then draws translationBitmap on top at the left
     * and top crop-edge coordinates. Neither input bitmap is changed.
     */
    fun mergeBitmapWithOverlay(completedBitmap: Bitmap, translationBitmap: Bitmap, overlayMaskColor: Int): Bitmap {
        val resultBitmap = Bitmap.createBitmap(completedBitmap.width, completedBitmap.height, completedBitmap.config)

        val canvas = Canvas(resultBitmap)
        val paint = Paint()

        canvas.drawBitmap(completedBitmap, 0f, 0f, null)
        canvas.drawColor(overlayMaskColor)
        canvas.drawBitmap(translationBitmap, CropEdge.LEFT.coordinate, CropEdge.TOP.coordinate, paint)
        canvas.save()
        canvas.restore()

        return resultBitmap
    }

    fun saveStringPreference(context: Context, preferKey: String, value: String) {
        // The value is stored in the private file prefer_camera, and apply writes it
        // asynchronously.
        context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit().putString(preferKey, value).apply()
    }


    /**
     * Filled once by getDisplayWidth or getDisplayHeight and never cleared.
     */
    private var cachedDisplaySize: Point? = null


}
