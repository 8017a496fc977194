/*
 * Owns one OpenGL texture name for a chosen target and texture unit, and binds or unbinds it for
 * drawing. It either generates a new name or adopts an id passed in, and only a generated texture
 * gets its sampling parameters set here.
 */
package app.gl.texture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import analytics.DisplayUtils
import app.gl.core.BindableTexture
import app.gl.core.GlUtil

class GlTexture  @JvmOverloads constructor(
        private val textureUnit: Int = GLES20.GL_TEXTURE0,
        private val target: Int = GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        textureId: Int? = null
) : BindableTexture {

    /**
     * Holds either the caller's id or a newly generated name, and it never changes after init.
     */
    val textureId: Int

    init {
        val id: Int

        // A given id is used as is, so both generation and the parameter setup below are skipped
        // for it.
        if (textureId == null) {
            val textures = IntArray(1)
            GLES20.glGenTextures(1, textures, 0)
            GlUtil.checkGlError("glGenTextures")
            id = textures[0]
        } else {
            id = textureId
        }

        this.textureId = id

        if (textureId == null) {
            DisplayUtils.runInSession(this) {
                // No storage size is given here, so glTexImage2D is skipped
                val width: Int? = null
                val height: Int? = null
                val format: Int? = null
                val internalFormat: Int? = null
                val type: Int? = null
                if (width != null && height != null && format != null && internalFormat != null && type != null) {
                    GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, null)
                }
                // Minification uses nearest, magnification uses linear and both axes clamp to the
                // edge, which fits the limits that external OES textures place on sampling.
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
                GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                GlUtil.checkGlError("glTexParameter")
            }
        }
    }

    /**
     * Selects textureUnit before binding, so a sampler uniform set to that unit's index reads this
     * texture.
     */
    override fun bind() {
        GLES20.glActiveTexture(textureUnit)
        GLES20.glBindTexture(target, textureId)
        GlUtil.checkGlError("bind")
    }

    /**
     * Clears the binding on whichever unit is active, then resets the active unit to GL_TEXTURE0
     * whatever textureUnit is.
     */
    override fun unbind() {
        GLES20.glBindTexture(target, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GlUtil.checkGlError("unbind")
    }
}
