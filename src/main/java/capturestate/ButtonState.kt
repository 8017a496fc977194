package capturestate

import android.graphics.Canvas

/**
 * One look of CaptureButton: how it draws and the size it measures to.
 */
interface ButtonState {
    fun draw(canvas: Canvas)
    fun measure()
}
