/*
 * Combines two channel textures against a maxValue threshold using a shader loaded from assets.
 * setTextures stores both ids and draws. During that draw, onPreDraw binds the textures to units 0
 * and 1, sets the isMixLast flag and sends maxValue, so onInit must already have looked up the
 * locations.
 */
package app.glfilter;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.library.opengl.tune.ShaderTune;

import java.nio.FloatBuffer;

public class ChannelMaxFilter extends ShaderTune {
    private int lastChannelLocation;
    private int mixLastLocation;
    private int curChannelLocation;
    private int maxValueLocation;

    private int curChannelTextureId;
    private int lastChannelTextureId;

    /**
     * The threshold starts at 0.5 and is sent on every draw until setMaxValue changes it.
     */
    private float maxValue = 0.5f;

    public ChannelMaxFilter(Context context) {
        super(context, "base/common_v", "scrawl/check_max_f");
    }

    public void setMaxValue(float value) {
        maxValue = value;
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        // The id passed as curChannelTextureId is bound on unit 0 and given to the
        // lastChannelTexture sampler, and isMixLast is set to 1. With a zero id, isMixLast is 0.
        if (curChannelTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curChannelTextureId);
            GLES20.glUniform1i(lastChannelLocation, 0);
            GLES20.glUniform1i(mixLastLocation, 1);
        } else {
            GLES20.glUniform1i(mixLastLocation, 0);
        }
        // The id passed as lastChannelTextureId goes on unit 1 and is given to the
        // curChannelTexture sampler.
        if (lastChannelTextureId != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lastChannelTextureId);
            GLES20.glUniform1i(curChannelLocation, 1);
        }

        GLES20.glUniform1f(maxValueLocation, maxValue);
    }


    @Override
    protected void onInit() {
        super.onInit();
        curChannelLocation = GLES20.glGetUniformLocation(programHandle, "curChannelTexture");
        lastChannelLocation = GLES20.glGetUniformLocation(programHandle, "lastChannelTexture");
        maxValueLocation = GLES20.glGetUniformLocation(programHandle, "maxValue");
        mixLastLocation = GLES20.glGetUniformLocation(programHandle, "isMixLast");
    }

    public void setTextures(int curChannelTextureId, int lastChannelTextureId,
                            FloatBuffer positionBuffer, FloatBuffer texBuffer) {
        this.curChannelTextureId = curChannelTextureId;
        this.lastChannelTextureId = lastChannelTextureId;
        super.drawWithBuffers(positionBuffer, texBuffer);
    }

}
