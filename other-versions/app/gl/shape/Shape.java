/*
 * Base class for GL shapes. Each shape supplies a vertex buffer and a draw call, and gets its own
 * copy of the default vertices.
 */
package app.gl.shape;

import java.nio.FloatBuffer;

import org.jetbrains.annotations.NotNull;

import app.core.camera.gl.util.GlUtil;

public abstract class Shape {

    @NotNull
    public final float[] vertices = GlUtil.DEFAULT_VERTICES.clone();

    @NotNull
    public abstract FloatBuffer getVertexBuffer();

    public abstract void draw();

}
