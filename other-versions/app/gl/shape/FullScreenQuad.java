/*
 * Draws a quad covering the whole viewport in normalized device coordinates as a triangle strip.
 * Its float buffer is built once, in the constructor.
 */
package app.gl.shape;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import analytics.DisplayUtils;

import app.core.camera.gl.util.GlUtil;

public class FullScreenQuad extends Shape {

    /**
     * Holds four x,y pairs in strip order: bottom-left, bottom-right, top-left, top-right.
     */
    @NotNull
    public static final float[] QUAD_COORDS = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    @NotNull
    public FloatBuffer vertexBuffer;

    @Override
    @NotNull
    public FloatBuffer getVertexBuffer() {
        return this.vertexBuffer;
    }

    @Override
    public void draw() {
        GlUtil.logMarker("glDrawArrays start");
        // The vertex count is the buffer limit divided by vertexSize, so the 8 floats give 4
        // vertices when vertexSize is 2.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexBuffer.limit() / this.vertexSize);
        GlUtil.logMarker("glDrawArrays end");
    }

    public FullScreenQuad() {
        float[] coords = QUAD_COORDS.clone();
        this.vertexBuffer = DisplayUtils.createFloatBuffer(Arrays.copyOf(coords, coords.length));
    }
}
