/*
 * Recolours a texture through a lookup-table image loaded from assets. loadLut replaces the LUT
 * texture, and setInputTexture draws only once a LUT id is set. onPreDraw binds the input on unit
 * 0 and the LUT on unit 1. The vertex shader derives texture coordinates from the vertex
 * positions, so the texcoord buffer does not affect sampling. onDestroy deletes the LUT texture.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;
import ui.BitmapUtils;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * lutFilter
 */

public class LutFilter extends ShaderTune {

    private int originalTextureLocation;
    private int lutTextureLocation;

    private int originalTextureId;
    private int lutTextureId;

    public LutFilter(Context context) {
        super(context, null, null);
        vertexSource = "attribute vec4 position;"
                + "attribute vec2 texcoord;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main()\n"
                + "{\n"
                + "    gl_Position = position;\n"
                + "    v_texcoord = (position.xy + 1.0) / 2.0;\n"
                + "}";

        // Blue is scaled to 0..15 and picks two neighbouring tiles in a 4×4 grid, each tile a
        // quarter of the texture. Red and green place the sample inside the tile, inset by half of
        // 1/64, and the two samples are mixed by fract(blue). For b = 0.5, blueColor is 7.5, which
        // picks tile (3,1) and tile (0,2), mixed half and half. Output alpha is always 1.
        fragmentSource = "precision highp float;" + "\n"
                + "varying vec2 v_texcoord;\n"
                + "uniform sampler2D originalTexture;\n"
                + "uniform sampler2D lutTexture;\n"
                + "lowp vec4 lut3d(highp vec4 textureColor)\n"
                + "{\n"
                + "mediump float blueColor = textureColor.b * 15.0;\n"
                + "mediump vec2 quad1;\n"
                + "quad1.y = max(min(4.0,floor(floor(blueColor) / 4.0)),0.0);\n"
                + "quad1.x = max(min(4.0,floor(blueColor) - (quad1.y * 4.0)),0.0);\n"
                + "mediump vec2 quad2;\n"
                + "quad2.y = max(min(floor(ceil(blueColor) / 4.0),4.0),0.0);\n"
                + "quad2.x = max(min(ceil(blueColor) - (quad2.y * 4.0),4.0),0.0);\n"
                + "highp vec2 texPos1;\n"
                + "texPos1.x = (quad1.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\n"
                + "texPos1.y = (quad1.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n"
                + "highp vec2 texPos2;\n"
                + "texPos2.x = (quad2.x * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.r);\n"
                + "texPos2.y = (quad2.y * 0.25) + 0.5/64.0 + ((0.25 - 1.0/64.0) * textureColor.g);\n"
                + "lowp vec4 newColor1 = texture2D(lutTexture, texPos1);\n"
                + "lowp vec4 newColor2 = texture2D(lutTexture, texPos2);\n"
                + "mediump vec4 newColor = mix(newColor1, newColor2, fract(blueColor));\n"
                + "return newColor;\n"
                + "}\n"
                + "void main()\n"
                + "{\n"
                + "     vec4 inputColor = texture2D(originalTexture, v_texcoord);\n"
                + "     vec4 tempColor = lut3d(inputColor);\n"
                + "     gl_FragColor = vec4(tempColor.rgb, 1.0);\n"
                + "}";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.deleteTexture(lutTextureId);
    }

    @Override
    public void setInputTexture(int textureId, FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        // Without a loaded LUT nothing is drawn, not even a copy of the input.
        if (lutTextureId != 0) {
            this.originalTextureId = textureId;
            super.drawWithBuffers(positionBuffer, texCoordinateBuffer);
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        if (originalTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalTextureId);
            GLES20.glUniform1i(originalTextureLocation, 0);
        }
        if (lutTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
            GLES20.glUniform1i(lutTextureLocation, 1);
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        originalTextureLocation = GLES20.glGetUniformLocation(programHandle, "originalTexture");
        lutTextureLocation = GLES20.glGetUniformLocation(programHandle, "lutTexture");
    }

    /**
     * 从 assets 加载 lut 纹理
     *
     * @param path lut 图片在 assets 中的路径
     */
    public void loadLut(String path) {
        // The LUT id first takes the return value of deleteTexture. If loading then throws, that
        // value stays and the exception is only printed.
        lutTextureId = BitmapUtils.deleteTexture(lutTextureId);
        try {
            lutTextureId = BitmapUtils.loadAssetTexture(path, context.getAssets());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
