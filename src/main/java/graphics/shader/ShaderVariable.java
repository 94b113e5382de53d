/*
 * Looks up the location of a named attribute or uniform in a GL program and stores it as both
 * location and handle, which always hold the same value. Instances come only from the Companion
 * factory methods, which choose the variable kind; the private constructor runs the matching GL
 * lookup and passes the result to Egloo's location check.
 */
package graphics.shader;

import android.opengl.GLES20;

import com.otaliastudios.opengl.core.Egloo;

public final class ShaderVariable {
    public static final Companion companion = new Companion();
    private final int handle;
    private final int location;
    private final String variableName;

    /**
     * Selects which GL location query the constructor runs.
     */
    private enum VariableType {
        ATTRIB, UNIFORM
    }

    public static final class Companion {

        private Companion() {
        }

        public final ShaderVariable createAttribute(int program, String name) {
            return new ShaderVariable(program, VariableType.ATTRIB, name);
        }

        public final ShaderVariable createUniform(int program, String name) {
            return new ShaderVariable(program, VariableType.UNIFORM, name);
        }
    }

    public final int getHandle() {
        return this.handle;
    }

    public final int getLocation() {
        return this.location;
    }

    private ShaderVariable(int program, VariableType variableType, String name) {
        int uniformLocation;

        this.variableName = name;
        switch (variableType) {
            case ATTRIB:
                uniformLocation = GLES20.glGetAttribLocation(program, name);
                break;
            case UNIFORM:
                uniformLocation = GLES20.glGetUniformLocation(program, name);
                break;
            // Not reachable with the two enum values; it keeps the local definitely assigned for
            // the compiler.
            default:
                throw new IllegalStateException();
        }
        this.location = uniformLocation;
        // GL returns -1 when the name is not an active variable of the program, so this check sees
        // that case before the handle is set.
        Egloo.checkGlProgramLocation(this.location, name);
        this.handle = this.location;
    }
}
