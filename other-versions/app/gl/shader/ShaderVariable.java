/*
 * Looks up the location of one attribute or uniform in a GL program, chosen by Kind, and validates
 * it at once through GlUtil.checkLocation. The name and location are kept for later GL calls.
 */
package app.gl.shader;

import android.opengl.GLES20;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

import app.core.camera.gl.util.GlUtil;

public final class ShaderVariable {

    @NotNull
    public static final Companion Companion = new Companion();
    @NotNull
    public final String name;
    public final int location;

    /**
     * This calls GLES20 directly, so the program's GL context must be current on the calling
     * thread.
     */
    public ShaderVariable(int programId, ShaderVariable.Kind kind, String name) {
        this.name = name;
        int location;
        switch (kind) {
            case ATTRIB:
                location = GLES20.glGetAttribLocation(programId, name);
                break;
            case UNIFORM:
                location = GLES20.glGetUniformLocation(programId, name);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.location = location;
        GlUtil.checkLocation(location, name);
    }


    public enum Kind {
        ATTRIB,
        UNIFORM;

        Kind() {
        }
    }

    public static final class Companion {

    }
}
