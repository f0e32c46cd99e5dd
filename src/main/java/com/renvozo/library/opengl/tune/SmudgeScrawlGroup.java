/*
 * Smudges stroke areas by growing a mask in framebuffer 2 and combining it with the previous
 * history framebuffer. drawScrawl renders the mask blend into 2. drawSmudge then writes the
 * combined result into the current framebuffer, and drawFbo mixes the input, framebuffer 1 and
 * that result into currentIndex. applyFboState resets the mask before each new history step.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;

import app.glfilter.ChannelMaxFilter;
import app.glfilter.ClearColorFilter;
import app.glfilter.MultiPassFilter;

public class SmudgeScrawlGroup extends MultiPassFilter {

    private ClearColorFilter originalFilter;
    private float strength = 1.0f;
    private ChannelMaxFilter smudgeFilter;

    public SmudgeScrawlGroup(Context context) {
        super(context, 2, 6, 3);

        originalFilter = new ClearColorFilter(context);
        addChild(originalFilter);

        smudgeFilter = new ChannelMaxFilter(context);
        addChild(smudgeFilter);
    }

    @Override
    public void applyFboState(final boolean clearToOriginal) {
        final int nextFbo = fboStack.getNextFboIndex();
        final int currentFbo = fboStack.getCurrentFboIndex();
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                // The mask in framebuffer 2 is cleared on every state change. On the first step
                // framebuffer 8 is also cleared, since it stands in for the previous framebuffer.
                clearFbo(2);
                if (-1 == currentFbo) {
                    clearFbo(nextFbo);
                    clearFbo(8);
                } else {
                    if (clearToOriginal) {
                        clearFbo(nextFbo);
                    } else {
                        bindFramebuffer(nextFbo);
                        textureTune.drawTexture(textures[currentFbo], defaultPositionBuffer, defaultTexCoordBuffer, true);
                    }
                }
            }
        });
    }

    @Override
    public void setEffectCount(int count) {
        // One slot beyond the count, so 5 becomes 6.
        effectCount = count + 1;
    }

    @Override
    public boolean updateStrength(float strength) {
        // Because strength starts at 1.0, a first call with 1.0 leaves the smudge filter
        // untouched.
        if (this.strength != strength) {
            this.strength = strength;
            smudgeFilter.setMaxValue(strength);
            return true;
        }
        return false;
    }

    @Override
    public void setScrawlMode(ScrawlMode mode) {
        super.setScrawlMode(mode);
    }

    protected void drawSmudge(int index) {
        if (!hasFramebuffer(index)) {
            return;
        }
        if (scrawlMode == ScrawlMode.ERASER) {
            bindFramebuffer(index);
            // The eraser copies the mask framebuffer into the target instead of smudging.
            textureTune.drawTexture(textures[2], defaultPositionBuffer, defaultTexCoordBuffer, true);
        } else {
            // 前一个FBO为2时改用8作为来源
            int sourceFbo = index - 1;
            // Framebuffer 2 holds the mask itself, so framebuffer 8, cleared on the first step,
            // serves as the source.
            if (sourceFbo == 2) {
                sourceFbo = 8;
            }
            bindFramebuffer(index);
            smudgeFilter.setTextures(textures[sourceFbo], textures[2],
                    defaultPositionBuffer, defaultTexCoordBuffer);
        }
    }

    @Override
    public void setFrameSize(int width, int height, float ratioWidth, float ratioHeight) {
        if (Math.max(width, height) > 400) {
            if (width > height) {
                scaleRatio = 1.0f * width / 400.0f;
            } else {
                scaleRatio = 1.0f * height / 400.0f;
            }
        } else {
            scaleRatio = 1.0f;
        }
        super.setFrameSize(width, height, ratioWidth, ratioHeight);
    }

    @Override
    protected void drawScrawl() {
        int index = fboStack.getCurrentFboIndex();
        if (hasFramebuffer(index)) {
            // The mask has to be drawn before drawSmudge reads textures[2].
            bindFramebuffer(2);
            drawMaskBlend();
            drawSmudge(index);
            drawFbo(index);
        }
        drawBlurAndScrawl();
    }

    @Override
    protected void drawFbo(int index) {
        if (!hasFramebuffer(index)) {
            return;
        }
        bindFramebuffer(currentIndex);
        // Composites into the framebuffer recorded in currentIndex, not into index.
        channelMixFilter.setTextures(currentTexture, textures[1], textures[index],
                defaultPositionBuffer, defaultTexCoordBuffer);
    }
}
