package com.cylerex.camera.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import cropedge.CropEdge
import kotlin.math.abs

/**
 * Shows a picture with a crop window over it. The window's edges are kept in [CropEdge], in the
 * pixels of the shown bitmap, so that a translation drawn back at them lands where it was cut. A
 * finger near an edge or a corner moves it; inside the window it moves the whole window. In the
 * NORMAL state the window shows and the first picture shown lays it over its whole area; in the
 * RESULT state only the picture shows.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class State { NORMAL, RESULT }

    private var windowLaid = false

    var state = State.NORMAL
        set(value) {
            field = value
            if (value == State.NORMAL) windowLaid = false
            invalidate()
        }

    private val maskPaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val reach = 24 * resources.displayMetrics.density
    private var touchedEdges = emptyList<CropEdge>()
    private var lastPoint = FloatArray(2)

    /**
     * The part of the shown bitmap inside the crop window.
     */
    val croppedImage: Bitmap?
        get() {
            val bitmap = drawable?.toBitmap() ?: return null
            val left = CropEdge.LEFT.position.toInt()
            val top = CropEdge.TOP.position.toInt()
            return Bitmap.createBitmap(bitmap, left, top, CropEdge.RIGHT.position.toInt() - left,
                CropEdge.BOTTOM.position.toInt() - top)
        }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (drawable != null && drawable.intrinsicWidth > 0 && !windowLaid) {
            CropEdge.LEFT.position = 0f
            CropEdge.TOP.position = 0f
            CropEdge.RIGHT.position = drawable.intrinsicWidth.toFloat()
            CropEdge.BOTTOM.position = drawable.intrinsicHeight.toFloat()
            windowLaid = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val picture = drawable ?: return
        if (state != State.NORMAL) return
        val shown = RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat())
        val window = RectF(CropEdge.LEFT.position, CropEdge.TOP.position, CropEdge.RIGHT.position, CropEdge.BOTTOM.position)
        imageMatrix.mapRect(shown)
        imageMatrix.mapRect(window)
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.drawRect(shown.left, shown.top, shown.right, window.top, maskPaint)
        canvas.drawRect(shown.left, window.bottom, shown.right, shown.bottom, maskPaint)
        canvas.drawRect(shown.left, window.top, window.left, window.bottom, maskPaint)
        canvas.drawRect(window.right, window.top, shown.right, window.bottom, maskPaint)
        canvas.drawRect(window, framePaint)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val picture = drawable
        if (!isEnabled || state != State.NORMAL || picture == null) return false
        // The touch in the bitmap's pixels
        val point = floatArrayOf(event.x - paddingLeft, event.y - paddingTop)
        val toBitmap = Matrix()
        imageMatrix.invert(toBitmap)
        toBitmap.mapPoints(point)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchedEdges = edgesNear(point[0], point[1], toBitmap.mapRadius(reach))
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                drag(point[0] - lastPoint[0], point[1] - lastPoint[1], picture)
                invalidate()
            }
        }
        lastPoint = point
        return true
    }

    private fun edgesNear(x: Float, y: Float, reach: Float): List<CropEdge> {
        val left = CropEdge.LEFT.position
        val top = CropEdge.TOP.position
        val right = CropEdge.RIGHT.position
        val bottom = CropEdge.BOTTOM.position
        val alongX = y > top - reach && y < bottom + reach
        val alongY = x > left - reach && x < right + reach
        val near = listOfNotNull(
            CropEdge.LEFT.takeIf { alongX && abs(x - left) < reach },
            CropEdge.RIGHT.takeIf { alongX && abs(x - right) < reach },
            CropEdge.TOP.takeIf { alongY && abs(y - top) < reach },
            CropEdge.BOTTOM.takeIf { alongY && abs(y - bottom) < reach }
        )
        val inside = x > left && x < right && y > top && y < bottom
        return if (near.isEmpty() && inside) CropEdge.values().toList() else near
    }

    /**
     * Moves the touched edges, keeping the window inside the picture and its edges in order.
     */
    private fun drag(dx: Float, dy: Float, picture: Drawable) {
        val width = picture.intrinsicWidth.toFloat()
        val height = picture.intrinsicHeight.toFloat()
        if (touchedEdges.size == 4) {
            val moveX = dx.coerceIn(-CropEdge.LEFT.position, width - CropEdge.RIGHT.position)
            val moveY = dy.coerceIn(-CropEdge.TOP.position, height - CropEdge.BOTTOM.position)
            CropEdge.LEFT.position += moveX
            CropEdge.RIGHT.position += moveX
            CropEdge.TOP.position += moveY
            CropEdge.BOTTOM.position += moveY
            return
        }
        for (edge in touchedEdges) {
            edge.position = when (edge) {
                CropEdge.LEFT -> (edge.position + dx).coerceIn(0f, CropEdge.RIGHT.position)
                CropEdge.RIGHT -> (edge.position + dx).coerceIn(CropEdge.LEFT.position, width)
                CropEdge.TOP -> (edge.position + dy).coerceIn(0f, CropEdge.BOTTOM.position)
                CropEdge.BOTTOM -> (edge.position + dy).coerceIn(CropEdge.TOP.position, height)
            }
        }
    }
}
