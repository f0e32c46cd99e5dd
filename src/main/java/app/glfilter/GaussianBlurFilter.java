/*
 * Runs a two-pass, nine-tap blur on a texture and keeps only the red result. blurTexture first
 * blurs the input horizontally into a texture and framebuffer supplied by the caller. It then
 * blurs that result vertically into an internal temporary texture, using the framebuffer made in
 * onInit, and getTempTexture returns this final result. The temporary texture is sized to the last
 * width and height and rebuilt when they change. onInit must run before blurTexture, and onDestroy
 * deletes the temporary texture and the framebuffer.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;
import ui.BitmapUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 高斯模糊
 */
public class GaussianBlurFilter extends ShaderTune {
    private int heightOffsetLocation;
    private int widthOffsetLocation;
    private int imageLocation;
    private int tempTexture = 0;
    private int tempWidth = 0;
    private int tempHeight = 0;
    private int framebufferId = 0;
    private FloatBuffer vertexBuffer;

    public GaussianBlurFilter(Context context) {
        super(context, null, null);
        // Maps each corner from -1..1 to 0..1 texture space and builds nine sample points at -4 to
        // +4 steps. When uniHeightOffset is 0, all the samples lie on one row.
        vertexSource = "uniform sampler2D uniImage;\n" +
                "uniform float uniWidthOffset;\n" +
                "uniform float uniHeightOffset;\n" +
                "attribute vec2 position;\n" +
                "const int GAUSSIANS = 9;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 blurCoordinates[GAUSSIANS];\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = vec4(position, 0.0, 1.0);\n" +
                "    vec2 coordsTex = position.xy/2.0 + 0.5;\n" +
                "    textureCoordinate = coordsTex;\n" +
                "    vec2 blurStep;\n" +
                "    vec2 singleStepOffset = vec2(uniWidthOffset, uniHeightOffset);\n" +
                "    int multiplier = 0;\n" +
                "    for (int i = 0; i < GAUSSIANS; i++)\n" +
                "    {\n" +
                "        multiplier = (i - ((GAUSSIANS - 1) / 2));\n" +
                "        blurStep = float(multiplier) * singleStepOffset;\n" +
                "        blurCoordinates[i] = coordsTex.xy + blurStep;\n" +
                "    } \n" +
                "}";
        // The nine weights add up to 0.05+0.09+0.12+0.15+0.18+0.15+0.12+0.09+0.05 = 1.00, so a
        // flat region keeps its value. Only red is written, and alpha is forced to 1.
        fragmentSource = "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "precision highp float;           \n" +
                "#else                            \n" +
                "precision mediump float;         \n" +
                "#endif                           \n" +
                "uniform float uniHeightOffset;\n" +
                "uniform sampler2D uniImage;\n" +
                "uniform float uniWidthOffset;\n" +
                "const int GAUSSIANS = 9;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 blurCoordinates[GAUSSIANS];\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 sum = vec4(0.0);\n" +
                "    sum += texture2D(uniImage,blurCoordinates[0]) * 0.05;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[1]) * 0.09;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[2]) * 0.12;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[3]) * 0.15;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[4]) * 0.18;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[5]) * 0.15;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[6]) * 0.12;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[7]) * 0.09;\n" +
                "    sum += texture2D(uniImage,blurCoordinates[8]) * 0.05;\n" +
                "    gl_FragColor = vec4(sum.r, 0.0, 0.0, 1.0); \n" +
                "}";

        //四个顶点
        vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The corner order suits GL_TRIANGLE_STRIP and gives two triangles covering the whole
        // viewport. The buffer holds 4 vertices × 2 floats × 4 bytes = 32 bytes.
        vertexBuffer.put(new float[]{
                -1f, -1f,
                1f, -1f,
                -1f, 1f,
                1f, 1f,
        }).position(0);
    }

    /**
     * 绑定FrameBuffer和纹理, 如果成功绑定到Framebuffer, 返回true, 可以执行绘制命令, 否则返回false, 无法完成绘制
     *
     * @param texture       需要绑定到Framebuffer上的纹理id
     * @param framebufferId 需要绑定到的framebuffer id
     * @return 如果绑定成功返回true, 否则是false
     */
    public static boolean bindFramebufferTexture(int texture, int framebufferId) {
        // A zero id is rejected before any GL call is made. An incomplete framebuffer returns
        // false but stays bound.
        if (framebufferId == 0 || texture == 0) {
            return false;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            return false;
        }
        return true;
    }

    /**
     * textureID is overwritten with the horizontal pass. The finished blur ends up in the internal
     * temporary texture, not in textureID.
     */
    public void blurTexture(int textureID, int framebufferId, int inputImageTexture, int width, int height, float strength) {
        // Created at the first call's size; a call with another size recreates it.
        if (tempTexture != 0 && (tempWidth != width || tempHeight != height)) {
            BitmapUtils.deleteTexture(tempTexture);
            tempTexture = 0;
        }
        if (tempTexture == 0) {
            tempTexture = BitmapUtils.createTexture(width, height);
            tempWidth = width;
            tempHeight = height;
        }
        // Values at or below 1, and NaN, become 1, so a step is never larger than one texel. For
        // example, strength 2 on a 720-wide image gives a step of 1/720/2 ≈ 0.000694.
        if (!(strength > 1)) {
            strength = 1;
        }

        //中间OpenGL命令
        {
            // The first pass blurs inputImageTexture horizontally into textureID.
            bindFramebufferTexture(textureID, framebufferId);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(programHandle);
            // A zero vertical step keeps all nine taps on the same row.
            GLES20.glUniform1f(heightOffsetLocation, 0.0f);
            GLES20.glUniform1f(widthOffsetLocation, 1.0f / (width * 1f) / strength);

            // Resetting the position makes glVertexAttribPointer read from the first vertex on
            // each pass.
            vertexBuffer.position(0);

            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputImageTexture);
            GLES20.glUniform1i(imageLocation, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // 第二遍绘制到内部的帧缓冲
            bindFramebufferTexture(tempTexture, this.framebufferId);

            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(programHandle);
            // The second pass samples the horizontal result in textureID, so together the two
            // passes blur in both directions.
            GLES20.glUniform1f(heightOffsetLocation, 1.0f / (height * 1f) / strength);
            GLES20.glUniform1f(widthOffsetLocation, 0.0f);

            vertexBuffer.position(0);

            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
            GLES20.glUniform1i(imageLocation, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    public int getTempTexture() {
        return tempTexture;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the temporary texture and the framebuffer created in onInit. framebufferId is set
        // to zero, so a second destroy skips glDeleteFramebuffers.
        BitmapUtils.deleteTexture(tempTexture);
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        imageLocation = GLES20.glGetUniformLocation(programHandle, "uniImage");
        heightOffsetLocation = GLES20.glGetUniformLocation(programHandle, "uniHeightOffset");
        widthOffsetLocation = GLES20.glGetUniformLocation(programHandle, "uniWidthOffset");
        // One framebuffer is created per filter and is reused by every blurTexture call for the
        // vertical pass.
        int[] frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        framebufferId = frameBuffer[0];
    }
}
