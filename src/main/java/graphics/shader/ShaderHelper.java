/*
 * Compiles vertex and fragment GLSL sources, links them into an OpenGL ES 2.0 program and
 * validates it, returning the GL object id or 0 on failure. buildProgram chains the other methods,
 * and every call needs a current GL context on the calling thread.
 */
package graphics.shader;

import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * 着色器辅助类
 */
public class ShaderHelper {

    private static final String TAG = "ShaderHelper";

    /**
     * 构建着色器程序
     *
     * @param vertexShaderSource   顶点着色器
     * @param fragmentShaderSource 片段着色器
     * @return 着色器程序
     */
    public static int buildProgram(String vertexShaderSource,
                                   String fragmentShaderSource) {
        // Shader objects can be deleted right after linking because the program keeps the linked
        // code, and attached shaders are only freed when the program itself is deleted.
        int vertexshader = compileVertexShader(vertexShaderSource);
        int fragmentShader = compileFragmentShader(fragmentShaderSource);
        int program = ShaderHelper.linkProgram(vertexshader, fragmentShader);
        glDeleteShader(vertexshader);
        glDeleteShader(fragmentShader);
        validateProgram(program);

        return program;
    }

    /**
     * 编译片段着色器代码
     *
     * @param shaderCode 片段着色器代码
     * @return 片段着色器对象
     */
    public static int compileFragmentShader(String shaderCode) {
        return compileShader(GL_FRAGMENT_SHADER, shaderCode);
    }

    /**
     * 编译顶点着色器代码
     *
     * @param shaderCode 顶点着色器代码
     * @return 顶点着色器对象
     */
    public static int compileVertexShader(String shaderCode) {
        return compileShader(GL_VERTEX_SHADER, shaderCode);
    }

    /**
     * Returns the shader id, or 0 when creation or compilation fails; 0 is never a valid GL object
     * name, so callers can test for it.
     */
    public static int compileShader(int type, String shaderCode) {
        // 创建新的着色器对象
        final int shaderObjectId = glCreateShader(type);
        if (shaderObjectId == 0) {
            Log.d(TAG, "Could not create new shader.");
            return 0;
        }

        // 加载着色器代码并编译
        glShaderSource(shaderObjectId, shaderCode);
        glCompileShader(shaderObjectId);

        // 获取编译状态
        final int[] compileStatus = new int[1];
        // compileStatus[0] is nonzero on success and 0 on failure.
        glGetShaderiv(shaderObjectId, GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {// 编译失败,则删除着色器对象
            // The failed shader is deleted here so the caller gets no object it would have to
            // free.
            glDeleteShader(shaderObjectId);

            Log.d(TAG, "Compilation of shader failed");
            return 0;
        }

        return shaderObjectId;
    }

    /**
     * 链接片段着色器和顶点着色器
     *
     * @param vertexShaderId   顶点着色器对象
     * @param fragmentShaderId 片段着色器对象
     * @return 着色器程序
     */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        // 创建新的程序
        final int programObjectId = glCreateProgram();
        if (programObjectId == 0) {
            Log.d(TAG, "Could not create new program");
            return 0;
        }

        // 链接着色器
        glAttachShader(programObjectId, vertexShaderId);
        glAttachShader(programObjectId, fragmentShaderId);
        glLinkProgram(programObjectId);

        // 获取链接状态
        final int[] linkStatus = new int[1];
        // linkStatus[0] is nonzero when the link succeeded.
        glGetProgramiv(programObjectId, GL_LINK_STATUS, linkStatus, 0);
        // 链接失败,则删除程序对象
        if (linkStatus[0] == 0) {
            glDeleteProgram(programObjectId);
            Log.d(TAG, "Linking of program failed.");
            return 0;
        }

        return programObjectId;
    }

    /**
     * 校验程序
     *
     * @param programObjectId 着色器程序
     * @return 校验状态
     */
    public static boolean validateProgram(int programObjectId) {
        // Checks whether the program can run under the current GL state, such as bound texture
        // units; true means GL_VALIDATE_STATUS was nonzero.
        glValidateProgram(programObjectId);
        final int[] validateStatus = new int[1];
        glGetProgramiv(programObjectId, GL_VALIDATE_STATUS, validateStatus, 0);
        return validateStatus[0] != 0;
    }
}
