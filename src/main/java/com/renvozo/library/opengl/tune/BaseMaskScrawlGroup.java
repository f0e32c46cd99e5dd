/*
 * Accumulates brush strokes into a mask with an alpha-channel filter, which the constructor
 * registers as a child. Stroke indices reach that filter through setIndexBuffer, and the scrawl
 * mode sets its opacity. drawMaskBlend then draws the pending stroke with additive blending, or
 * with reverse-subtract blending when erasing, and finally restores overwrite blending.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.opengl.GLES20;

import app.glfilter.AlphaChannelFilter;

public abstract class BaseMaskScrawlGroup extends AbsBaseScrawlGroup {

    protected AlphaChannelFilter maskFilter;

    public BaseMaskScrawlGroup(Context context, int groupType, int originalCount, int workingCount) {
        super(context, groupType, originalCount, workingCount);

        maskFilter = new AlphaChannelFilter(context);
        addChild(maskFilter);
    }

    @Override
    protected void setIndexBuffer(short[] indexBuffer) {
        maskFilter.setIndices(indexBuffer);
    }

    @Override
    public void setScrawlMode(ScrawlMode mode) {
        super.setScrawlMode(mode);
        // Opacity rises from mild to severe to eraser; any other mode keeps the previous opacity.
        if (mode == ScrawlMode.SCRAWL_MILD) {
            maskFilter.setOpacity(0.016666668f);
        } else if (mode == ScrawlMode.SCRAWL_SEVERE) {
            maskFilter.setOpacity(0.033333335f);
        } else if (mode == ScrawlMode.ERASER) {
            maskFilter.setOpacity(0.05f);
        }
    }

    protected void drawMaskBlend() {
        if (!maskFilter.hasIndices()) {
            return;
        }
        // 橡皮擦模式下使用反向相减混合
        if (scrawlMode == ScrawlMode.ERASER) {
            // Reverse subtract computes destination minus source, so an eraser stroke lowers the
            // mask already accumulated.
            GLES20.glBlendEquation(GLES20.GL_FUNC_REVERSE_SUBTRACT);
        } else {
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        }
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        if (null != vertexBuffer && null != texCoordBuffer2) {
            maskFilter.setInputTexture(coverTextureId, vertexBuffer, texCoordBuffer2);
            // Clearing consumes the stroke; if either buffer is null, the indices stay pending for
            // the next call.
            maskFilter.clearIndices();
        }
        // GL_ONE, GL_ZERO restores plain overwrite for later passes.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        if (scrawlMode == ScrawlMode.ERASER) {
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        }
    }
}
