/*
 * Wraps an OpenGL ES 2.0 shader object by its type and GL handle. The source constructor compiles
 * GLSL through one shared static compiler and then delegates to the handle constructor, which only
 * stores the two values. A failed compile deletes the shader and throws with the info log and the
 * source, so no Shader is built from a failed compile.
 */
package graphics.shader;

import android.opengl.GLES20;

import com.otaliastudios.opengl.core.Egloo;

public final class Shader {
    private final int handle;
    private final int type;
    private static final ShaderCompiler compiler = new ShaderCompiler();

    private static final class ShaderCompiler {

        private ShaderCompiler() {
        }

        private final int compileSource(int type, String source) {
            int handle = GLES20.glCreateShader(type);

            Egloo.checkGlError("glCreateShader type=" + type);
            GLES20.glShaderSource(handle, source);
            GLES20.glCompileShader(handle);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A status of 0 means the compile failed; the info log is read before glDeleteShader
            // because the handle is no longer valid after deletion.
            if (compileStatus[0] == 0) {
                String error = "Could not compile shader " + type;
                String infoLog = GLES20.glGetShaderInfoLog(handle);
                GLES20.glDeleteShader(handle);
                throw new RuntimeException(error + ": '" + infoLog + "' source: " + source);
            }
            return handle;
        }
    }

    public final int getHandle() {
        return this.handle;
    }

    public Shader(int type, int handle) {
        this.type = type;
        this.handle = handle;
    }

    /**
     * Frees the GL shader object, but the stored handle is not cleared, so getHandle still returns
     * the freed value afterwards.
     */
    public final void deleteShader() {
        GLES20.glDeleteShader(this.handle);
    }

    public Shader(int type, String source) {
        this(type, compiler.compileSource(type, source));
    }
}
