/*
 * OpenGL ES 2.0 helpers that copy float arrays into direct buffers and compile and link shader
 * programs. createProgram compiles both shaders through compileShader, links them, and returns 0
 * after logging the info log if any step fails. All calls need a current GL context on the calling
 * thread.
 */
package app.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ShaderUtils {
    public static FloatBuffer toFloatBuffer(float[] data){
        // Four bytes per float, in a direct buffer with native byte order, so GL can read the data
        // straight from native memory.
        ByteBuffer vbb=ByteBuffer.allocateDirect(data.length*4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBufferObject=vbb.asFloatBuffer();
        vertexBufferObject.put(data);
        ((Buffer) vertexBufferObject).position(0);
        return vertexBufferObject;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        // A vertex shader that fails to compile stops the method before any program is created.
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            // The already compiled vertex shader is deleted so it does not leak when the fragment
            // shader fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            Log.e("FLY_GLUtils", "Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e("FLY_GLUtils", "Could not link program: ");
            Log.e("FLY_GLUtils", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        // Deleting shaders that are attached to a program only flags them; GL frees them together
        // with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }

    public static int compileShader(int shaderType, String source) {
        Log.d("FLY_GLUtils", "loadShader:\n" + source);
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means compilation failed. The shader is deleted and 0 returned, which
        // callers use as the failure marker.
        if (compiled[0] == 0) {
            Log.e("FLY_GLUtils","Could not compile shader " + shaderType + ":");
            Log.e("FLY_GLUtils"," " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
