package egl

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import gl.EglCore
import gl.GlUtil
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Common base class for EGL surfaces.
 */
abstract class EglCaptureSurface(val eglCore: EglCore, var eglSurface: EGLSurface) {

    /**
     * A negative value means the size is not cached, so saveFrame asks EGL for it.
     */
    private var cachedWidth = -1
    private var cachedHeight = -1

    /**
     * Discard GL resources owned exclusively by this instance.
     */
    open fun release() {
        EGL14.eglDestroySurface(eglCore.eglDisplay, eglSurface)
        // The handle becomes EGL_NO_SURFACE once destroyed, and the cached size goes back to
        // unknown.
        eglSurface = EGL14.EGL_NO_SURFACE
        cachedWidth = -1
        cachedHeight = -1
    }


    /**
     * Compresses the contents of the EGL surface into the given stream.
     * <p>
     * Expects that this object's EGL surface is current.
     */
    fun saveFrame(stream: ByteArrayOutputStream, format: Bitmap.CompressFormat) {
        // glReadPixels reads from whatever surface is current, so a different current surface
        // would be captured instead.
        if (!eglCore.isCurrent(eglSurface)) {
            throw RuntimeException("Expected EGL context/surface is not current")
        }

        // Without a cached size, query the surface for its width and height.
        var w = cachedWidth
        if (w < 0) {
            w = eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH)
        }
        var h = cachedHeight
        if (h < 0) {
            h = eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT)
        }
        // Four bytes per RGBA pixel: a 640x480 surface needs 1,228,800 bytes.
        val pixelBuf = ByteBuffer.allocateDirect(w * h * 4)
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf)
        GlUtil.checkGlError("glReadPixels")
        // Reset the position so copyPixelsFromBuffer starts at the first pixel.
        pixelBuf.rewind()

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(pixelBuf)
        // Quality 90 applies to lossy formats; PNG ignores it.
        bmp.compress(format, 90, stream)
        bmp.recycle()
    }
}
