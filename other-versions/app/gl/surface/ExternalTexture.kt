/*
 * Wraps a SurfaceTexture in an EGL window surface created by the given EglCore.
 */
package app.gl.surface

import android.graphics.SurfaceTexture
import app.gl.core.EglCore

open class ExternalTexture(eglCore: EglCore, surfaceTexture: SurfaceTexture) : GlSurface(eglCore, eglCore.createWindowSurface(surfaceTexture)) {

    public override fun getTextureId() {
        super.getTextureId()
    }
}
