/*
 * Configures the texture currently bound to its owner's target when invoked as a function. Storage
 * is allocated only when all five size and format fields are set, while filtering and
 * clamp-to-edge wrapping are applied on every call before GL errors are checked.
 */
package texture

import android.opengl.GLES20
import android.opengl.GLES20.glTexImage2D
import android.opengl.GLES20.glTexParameterf
import android.opengl.GLES20.glTexParameteri
import gl.GlUtil

class TextureParamsSetup(private val owner: TextureHandle) : () -> Unit {

    var width: Int? = null
    var height: Int? = null

    var format: Int? = null
    var internalFormat: Int? = null
    var type: Int? = null

    override fun invoke() {
        // If any field is null, allocation is skipped; otherwise the null data pointer leaves the
        // new storage contents undefined.
        if (width != null && height != null && format != null && internalFormat != null && type != null) {
            glTexImage2D(owner.target, 0, internalFormat!!, width!!, height!!, 0, format!!, type!!, null)
        }
        glTexParameterf(owner.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
        glTexParameterf(owner.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        glTexParameteri(owner.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        glTexParameteri(owner.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GlUtil.checkGlError("glTexParameter")
    }
}
