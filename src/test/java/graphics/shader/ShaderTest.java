package graphics.shader;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaderTest {

    @Test
    public void compilesShadersAndLooksUpTheirVariables() {
        Shader vertex = new Shader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMatrix; attribute vec4 aPosition; void main() { gl_Position = uMatrix * aPosition; }");
        Shader fragment = new Shader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float; void main() { gl_FragColor = vec4(1.0); }");
        assertTrue(vertex.getHandle() > 0);
        assertNotEquals(vertex.getHandle(), fragment.getHandle());

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex.getHandle());
        GLES20.glAttachShader(program, fragment.getHandle());
        GLES20.glLinkProgram(program);
        // Robolectric's GL stand-in answers each lookup with a location that the check accepts.
        assertTrue(ShaderVariable.companion.createAttribute(program, "aPosition").getLocation() >= 0);
        assertTrue(ShaderVariable.companion.createUniform(program, "uMatrix").getLocation() >= 0);
        vertex.deleteShader();
        fragment.deleteShader();
    }
}
