/*
 * Draws a round capture control whose look and size come from a swappable ButtonState: the camera
 * and result states draw three concentric circles, and the crop state draws a centered icon.
 * Setting state calls requestLayout, so onMeasure asks the new state for its fixed size from
 * dimension resources. PressAnimation shrinks and fades the circles by writing the shared
 * paintAlpha and scale fields, which drawButton reads on each redraw.
 */
package com.cylerex.camera.translate.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import capturestate.ButtonState
import com.photo.translation.R

class CaptureButton @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(context, attrs, defStyle) {

    inner class PressAnimation : Animation() {

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            duration = 50
            fillAfter = true
            interpolator = LinearInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            // At interpolatedTime 1 this gives 255 - 127 = 128, about half opacity, because toInt
            // truncates 127.5.
            paintAlpha = 255 - (255 * 0.5 * interpolatedTime).toInt()
            // Scale falls from 1 to 0.75 over the 50 ms, so a 100 px outer radius ends at 75 px.
            scale = 1 - 0.25f * interpolatedTime
            // The redraw makes drawButton pick up the new alpha and scale.
            postInvalidate()
        }
    }

    /**
     * One Paint serves all three circles, so drawButton resets its color and alpha before each
     * one.
     */
    val paint = Paint()
    val pressAnimation = PressAnimation()
    var paintAlpha = 255
    var scale = 1f
    val cameraState = CameraState()
    /**
     * The layout pass is needed because each state reports its own size.
     */
    var state: ButtonState? = cameraState
        set(value) {
            field = value
            requestLayout()
        }
    val cropState = CropState()
    val resultState = ResultState()
    /**
     * A Drawable draws only inside its bounds, so they are set once here to the intrinsic size and
     * CropState moves the canvas to place the icon.
     */
    val icon: Drawable? = context.getDrawable(R.mipmap.select_language)?.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    init {
        paint.isAntiAlias = true
        val background = background
        // The previous background becomes the content layer of a ripple tinted with
        // capture_foreground.
        setBackground(RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.capture_foreground)), background, null))
    }

    override fun onDraw(canvas: Canvas) {
        state?.draw(canvas)
    }

    /**
     * The parent's specs are ignored, and the current state sets a fixed square size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        state?.measure()
    }

    inner class CameraState : ButtonState {

        override fun draw(canvas: Canvas) {
            CaptureButton.drawButton(this@CaptureButton, canvas)
        }

        override fun measure() {
            CaptureButton.measureButton(
                    this@CaptureButton,
                    MeasureSpec.makeMeasureSpec(resources.getDimensionPixelSize(R.dimen.camera_capture),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(resources.getDimensionPixelSize(R.dimen.camera_capture),
                            MeasureSpec.EXACTLY))
        }

    }

    inner class CropState : ButtonState {

        override fun draw(canvas: Canvas) {
            // Half the size difference centers the icon: a 200 px view and a 48 px icon give an
            // offset of 100 - 24 = 76.
            val x = (measuredWidth / 2 - (icon?.intrinsicWidth ?: 0) / 2)
            val y = (measuredHeight / 2 - (icon?.intrinsicHeight ?: 0) / 2)
            canvas.translate(Math.abs(x).toFloat(), Math.abs(y).toFloat())
            icon?.draw(canvas)
        }

        override fun measure() {
            CaptureButton.measureButton(
                this@CaptureButton,
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                )
            )
        }

    }

    inner class ResultState : ButtonState {

        override fun draw(canvas: Canvas) {
            CaptureButton.drawButton(this@CaptureButton, canvas)
        }

        /**
         * Uses translation_result instead of camera_capture, so switching to this state can resize
         * the button.
         */
        override fun measure() {
            CaptureButton.measureButton(
                this@CaptureButton,
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                )
            )
        }

    }

    companion object {

        fun measureButton(button: CaptureButton, widthMeasureSpec: Int, heightMeasureSpec: Int) {
            button.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
        }

        /**
         * All circles are centered at half the measured height, which assumes a square view: a
         * white disc, a pickerview_bg_topbar disc 8 * scale smaller in radius, and a white disc
         * another 8 * scale smaller. With height 200 and scale 1 the radii are 100, 92 and 84,
         * leaving two 8 px rings; at scale 0.75 they are 75, 69 and 63.
         */
        fun drawButton(button: CaptureButton, canvas: Canvas) {
            button.paint.color = Color.WHITE
            button.paint.alpha = button.paintAlpha
            canvas.drawCircle(
                button.measuredHeight / 2f, button.measuredHeight / 2f,
                button.measuredHeight / 2f * button.scale,
                button.paint
            )
            button.paint.color = ContextCompat.getColor(button.context, R.color.pickerview_bg_topbar)
            button.paint.alpha = button.paintAlpha
            canvas.drawCircle(
                button.measuredHeight / 2f, button.measuredHeight / 2f,
                button.measuredHeight / 2f * button.scale - (8f * button.scale),
                button.paint
            )
            button.paint.color = Color.WHITE
            button.paint.alpha = button.paintAlpha
            canvas.drawCircle(
                button.measuredHeight / 2f, button.measuredHeight / 2f,
                button.measuredHeight / 2f * button.scale - (8f * button.scale) - ((8f * button.scale)),
                button.paint
            )
        }

    }

}
