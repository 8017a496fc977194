/*
 * Creates the EGL window surface from a SurfaceTexture through EglCore; capture and release come
 * unchanged from the base class.
 */
package egl

import android.graphics.SurfaceTexture
import gl.EglCore

/**
 * EGL surface backed by a SurfaceTexture.
 */
class SurfaceTextureEglSurface(eglCore: EglCore, surfaceTexture: SurfaceTexture) : EglCaptureSurface(eglCore, eglCore.createWindowSurface(surfaceTexture)) {

    override fun release() {
        super.release()
    }
}
