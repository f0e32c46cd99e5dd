/*
 * Applies brush-driven effects to an image through a chain of GL filters and framebuffers. Stroke
 * geometry arrives via setIndexBuffer. drawScrawl, run from setInputTexture, either grows a
 * red-channel mask in two mask slots or, in eraser mode, paints the stroke with the pen-alpha
 * filter. The effect stages (LUT, blend pen, sharpen) ping-pong between framebuffers 0 and 1. The
 * smudge filter then mixes the previous source toward that effect, through the mask (blurred at
 * small stroke scales), into the framebuffer current in fboStack. Setters queue their work as
 * attach or draw tasks, and captureBitmap reads the result back.
 */
package com.renvozo.library.opengl.tune;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.core.types.NativeBitmap;

import ui.BitmapUtils;

import app.glfilter.AlphaChannelFilter;
import app.glfilter.ChannelMixFilter;
import app.glfilter.ClearColorFilter;
import app.glfilter.GaussianBlurFilter;
import app.glfilter.LutFilter;
import app.glfilter.MixProgressFilter;
import app.glfilter.PenAlphaFilter;
import app.glfilter.ScrawlAreaFilter;
import app.glfilter.SharpenFilter;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class MaskedScrawlGroup extends AbsBaseScrawlGroup {

    /**
     * The pair of mask slots is written alternately, so the mask is never sampled while it is the
     * render target.
     */
    private int firstSlot = 8;
    private int secondSlot = 9;
    private ClearColorFilter originalFilter;
    private LutFilter textureFilter;
    private BlendPenTune blendPenFilter;
    private SharpenFilter colorAdjustFilter;
    private ChannelMixFilter smudgeFilter;
    private AlphaChannelFilter maskFilter;
    private PenAlphaFilter scrawlFilter;
    private MixProgressFilter mixFilter;
    private GaussianBlurFilter penFilter;

    /**
     * Divisor of the mask opacity, which is computed as 0.1 / scrawlDivisor in updateMaskDivisor.
     */
    private int scrawlDivisor = 1;
    /**
     * Weight of the smudge composite, used by drawEffectStages and setScrawlStrength.
     */
    private float strength = 0.0f;
    /**
     * Texture the composite starts from: either the raw input or the prior history framebuffer,
     * chosen in applyFboState.
     */
    private int previousSource = 0;
    /**
     * Framebuffer written by the last drawScrawl; setScrawlStrength only re-composites while it is
     * still current.
     */
    private int lastFboIndex = 0;

    private EffectLockState lockState = EffectLockState.UNLOCK;
    /**
     * When true, the next drawEffectStages re-renders every stage into framebuffer 0; stage and
     * LUT changes set it.
     */
    private boolean needsRedraw = true;
    /**
     * Set by drawEraser and cleared by drawEffectStages; it picks the mixing path in
     * captureBitmap.
     */
    private boolean effectReady = false;
    /**
     * Stage positions in the chain; -1 leaves that filter out.
     */
    private int filterStage = -1;
    private int penStage = -1;
    private int colorStage = -1;
    /**
     * Texture id of the mask fed to the smudge composite; 0 means no mask yet, which
     * setScrawlStrength checks.
     */
    private int resultIndex = 0;

    public MaskedScrawlGroup(Context context) {
        super(context, 7, 2, 2);

        originalFilter = new ClearColorFilter(context);
        addChild(originalFilter);

        textureFilter = new LutFilter(context);
        addChild(textureFilter);

        blendPenFilter = new BlendPenTune(context);
        addChild(blendPenFilter);

        colorAdjustFilter = new SharpenFilter(context);
        addChild(colorAdjustFilter);

        smudgeFilter = new ChannelMixFilter(context);
        addChild(smudgeFilter);

        // The vertex shader maps clip-space position from -1..1 to 0..1, so the current mask is
        // sampled at the spot the stroke covers. The fragment adds opacity times the brush value
        // only where the mask is still below that value. For example, a mask of 0.4 under a brush
        // of 0.6 at opacity 0.05 gains 0.03, while a mask of 0.6 gains nothing.
        maskFilter = new AlphaChannelFilter(context, "attribute vec4 position;" +
                "attribute vec2 texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "varying vec2 v_texcoordInput;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    v_texcoordInput = (position.xy + 1.0) / 2.0;\n" +
                "    v_texcoord = texcoord;\n" +
                "}", "precision highp float;\n" +
                "varying vec2 v_texcoord;\n" +
                "varying vec2 v_texcoordInput;\n" +
                "uniform sampler2D texture;\n" +
                "uniform sampler2D maskTexture;\n" +
                "uniform highp float opacity;\n" +
                "void main()\n" +
                "{\n" +
                "     float inputColor = texture2D(texture, v_texcoordInput).r;\n" +
                "     float mask = texture2D(maskTexture, v_texcoord).r;\n" +
                "     float result = opacity * mask;\n" +
                "     if(inputColor>=mask){\n" +
                "       result = 0.0;\n" +
                "     }\n" +
                "     gl_FragColor = vec4(result, 0.0, 0.0, 1.0);\n" +
                "}");
        addChild(maskFilter);

        // Tints changed areas for display. Where result and effect differ, alpha is the summed
        // channel difference over 1.8, capped at 1, and the output is mixed toward a fixed color.
        // A difference of 0.3 per channel gives 0.9 / 1.8 = 0.5.
        blurEffect = new ScrawlAreaFilter(context, "attribute vec4 position;\n" +
                "uniform mat4 u_Matrix;\n" +
                "attribute vec2 texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = u_Matrix * position;\n" +
                "    v_texcoord = texcoord;\n" +
                "}", "precision highp float;\n" +
                "varying vec2 v_texcoord;\n" +
                "uniform sampler2D resultTexture;\n" +
                "uniform sampler2D alphaChannel;\n" +
                "void main()\n" +
                "{\n" +
                "     vec3 inputColor = texture2D(resultTexture, v_texcoord).rgb;\n" +
                "     vec3 effectColor = texture2D(alphaChannel, v_texcoord).rgb;\n" +
                "     vec3 result = effectColor;\n" +
                "     if(inputColor!=effectColor){\n" +
                "       vec3 color = abs(inputColor - effectColor);\n" +
                "       float alpha = min( (color.r + color.g + color.b) / 1.8, 1.0 );\n" +
                "       result = mix(inputColor, vec3(0.0, 0.7019, 0.8392), alpha);\n" +
                "     }\n" +
                "     gl_FragColor = vec4(result, 1.0);\n" +
                "}");
        addChild(blurEffect);

        scrawlFilter = new PenAlphaFilter(context);
        addChild(scrawlFilter);

        // Blends the original toward the effect by the effect's alpha, always writing opaque
        // output.
        mixFilter = new MixProgressFilter(context, "attribute vec4 position;\n" +
                "attribute vec2 texcoord;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    v_texcoord = texcoord;\n" +
                "}", "precision highp float;" +
                "varying vec2 v_texcoord;\n" +
                "uniform sampler2D originalTexture;\n" +
                "uniform sampler2D effectiveTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 src = texture2D(originalTexture, v_texcoord);\n" +
                "    vec4 effective = texture2D(effectiveTexture, v_texcoord);\n" +
                "    vec3 result = mix(src.rgb, effective.rgb, effective.a);\n" +
                "    gl_FragColor = vec4(result, 1.0);\n" +
                "}");
        addChild(mixFilter);

        penFilter = new GaussianBlurFilter(context);
        addChild(penFilter);
    }

    @Override
    public void applyFboState(final boolean clearToOriginal) {
        // Both indices are read before queuing, so the task uses the stack state from call time,
        // not from run time.
        final int nextFbo = fboStack.getNextFboIndex();
        final int currentFbo = fboStack.getCurrentFboIndex();
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                if (null != textures) {
                    // Both mask slots are reset to the same content, which keeps the pair in step
                    // for drawMask.
                    bindFramebuffer(firstSlot);
                    originalFilter.drawWithBuffers(defaultPositionBuffer, defaultTexCoordBuffer);
                    bindFramebuffer(secondSlot);
                    originalFilter.drawWithBuffers(defaultPositionBuffer, defaultTexCoordBuffer);
                    resultIndex = textures[firstSlot];

                    // -1 means there is no history framebuffer yet, so the raw input seeds the
                    // next one and becomes the composite source.
                    if (-1 == currentFbo) {
                        previousSource = currentTexture;
                        bindFramebuffer(nextFbo);
                        textureTune.drawTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer, true);
                    } else {
                        if (clearToOriginal) {
                            // In this branch previousSource keeps its earlier value.
                            clearFbo(nextFbo);
                        } else {
                            previousSource = textures[currentFbo];
                            bindFramebuffer(nextFbo);
                            textureTune.drawTexture(textures[currentFbo], defaultPositionBuffer, defaultTexCoordBuffer, true);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setIndexBuffer(short[] indexBuffer) {
        // Both filters receive the same stroke; drawScrawl consumes it in only one of them,
        // depending on the mode.
        maskFilter.setIndices(indexBuffer);
        scrawlFilter.setIndices(indexBuffer);
    }

    @Override
    public void setEffectCount(int count) {
        // The mask slots follow the effect framebuffers: count 6 gives originCount 8 and slots 8
        // and 9, which are the field defaults.
        originCount = count + 2;
        firstSlot = count + 2;
        secondSlot = count + 3;
    }

    @Override
    public void setBlendPenTexture1(final String path) {
        if (null != blendPenFilter && null != path) {
            // Loading is deferred to the attach-task queue; a null path or a null pen filter skips
            // it.
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    blendPenFilter.loadTempTexture1(path);
                }
            });
        }
    }

    @Override
    public void setBlendPenTexture2(final String path) {
        if (null != blendPenFilter && null != path) {
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    blendPenFilter.loadTempTexture2(path);
                }
            });
        }
    }

    @Override
    public void setEffectStages(int filterStage, int penStage, int colorStage) {
        this.filterStage = filterStage;
        this.penStage = penStage;
        this.colorStage = colorStage;
        // The stages are stored at once, but the redraw flag is set only when the attach queue
        // runs.
        addAttachTask(new Runnable() {
            @Override
            public void run() {
                needsRedraw = true;
            }
        });
    }

    @Override
    public void setPenAlpha(float progress) {
        if (null != scrawlFilter) {
            scrawlFilter.setPenAlpha(progress);
        }
    }

    @Override
    public void onBitmapEvent(final Bitmap bitmap) {
        if (null != colorAdjustFilter && null != bitmap) {
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    colorAdjustFilter.setMaskBitmap(bitmap);
                }
            });
        }
    }

    /**
     * After an eraser pass, the effect is mixed into slot 1 and read back. Otherwise the base
     * capture is used.
     */
    @Override
    public void captureBitmap(NativeBitmap bitmap) {
        if (null == bitmap) {
            return;
        }

        // effectReady is true only after drawEraser, whose output in currentIndex has to be mixed
        // with the input. Framebuffer 1 serves as scratch here, and drawEffectStages also rewrites
        // it.
        if (effectReady && null != textures) {
            bindFramebuffer(1);
            mixFilter.setTextures(currentTexture, textures[currentIndex], defaultPositionBuffer, defaultTexCoordBuffer);
            // One int per pixel holds the four RGBA bytes read back from framebuffer 1.
            IntBuffer buffer = IntBuffer.allocate(frameWidth * frameHeight);
            GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            bitmap.setPixels(buffer.array(), frameWidth, frameHeight, 0);
            drawFramebuffer();
        } else {
            super.captureBitmap(bitmap);
        }
    }

    @Override
    public void onLockStateChanged(EffectLockState lockState) {
        this.lockState = lockState;
    }

    @Override
    public void setLutPath(final String path) {
        if (null != textureFilter && null != path) {
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    // A new LUT changes the stage output, so the stages are re-rendered on the
                    // next scrawl.
                    needsRedraw = true;
                    textureFilter.loadLut(path);
                }
            });
        }
    }

    @Override
    public void loadCoverTexture(final Context context) {
        addAttachTask(new Runnable() {
            @Override
            public void run() {
                // The old texture is released first; if loading fails, coverTextureId keeps the id
                // that deleteTexture returned.
                coverTextureId = BitmapUtils.deleteTexture(coverTextureId);
                try {
                    coverTextureId = BitmapUtils.loadAssetTexture("openglimagelib_texture/bronzingpen", context.getAssets());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setScrawlStrength(final float strength) {
        addDrawTask(new Runnable() {
            @Override
            public void run() {
                // Skipped when nothing changed or when a full redraw is pending, since
                // drawEffectStages will apply the new strength anyway.
                boolean changed = updateStrength(strength);
                if (!changed || needsRedraw) {
                    return;
                }
                if (null == textures || null == smudgeFilter) {
                    return;
                }
                int index = fboStack.getCurrentFboIndex();
                // Re-composites only if the current framebuffer is the one last scrawled and a
                // mask exists, reusing textures[0] from the last stage run.
                if (hasFramebuffer(index) && lastFboIndex == index && resultIndex > 0) {
                    bindFramebuffer(index);
                    smudgeFilter.setTexturesWithAlpha(previousSource, textures[0], resultIndex,
                            MaskedScrawlGroup.this.strength, defaultPositionBuffer, defaultTexCoordBuffer);
                    // drawFbo only records the index as current.
                    drawFbo(index);
                }
            }
        });
    }

    @Override
    public boolean updateMaskDivisor(int strength) {
        if (null == maskFilter) {
            return false;
        }
        if (scrawlDivisor != strength) {
            scrawlDivisor = strength;
            // For example, divisor 2 gives opacity 0.05; the opacity is pushed only when the
            // divisor changes.
            float opacity = 0.1f / strength;
            maskFilter.setOpacity(opacity);
            return true;
        }
        return false;
    }

    @Override
    public boolean updateStrength(float strength) {
        // Returns whether the stored value changed, so callers can skip redundant compositing.
        if (this.strength != strength) {
            this.strength = strength;
            return true;
        }
        return false;
    }

    @Override
    public void setScrawlMode(ScrawlMode mode) {
        // Base handling is bypassed. Both calls pass the stored values, so they return false and
        // change nothing.
        scrawlMode = mode;
        updateStrength(strength);
        updateMaskDivisor(scrawlDivisor);
    }

    @Override
    public void setAdjustPercent(final double progress) {
        if (null != colorAdjustFilter) {
            addAttachTask(new Runnable() {
                @Override
                public void run() {
                    colorAdjustFilter.setPercent(progress);
                }
            });
        }
    }

    @Override
    public void setInputTexture(int texture, FloatBuffer positionBuffer, FloatBuffer texCoordBuffer) {
        super.setInputTexture(texture, positionBuffer, texCoordBuffer);
        // Scrawl output has to land in the framebuffers before the show mode picks what to
        // display.
        drawScrawlFbo();
        drawByShowMode();
    }

    @Override
    public void setFrameSize(int width, int height, float ratioWidth, float ratioHeight) {
        // scaleRatio is the longest side / 400, so 1200x800 gives 3.0. Frames of 400 or less get
        // 1.0.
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


    protected void drawMask() {
        if (!maskFilter.hasIndices()) {
            return;
        }
        // Adds the stroke into the second slot while reading the first, then copies it back so
        // both slots hold the same mask again.
        bindFramebuffer(secondSlot);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        if (null != vertexBuffer && null != texCoordBuffer2) {
            maskFilter.setTextures(textures[firstSlot], coverTextureId, vertexBuffer, texCoordBuffer2);
            maskFilter.clearIndices();
        }
        // Restores overwrite blending before the copy.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        bindFramebuffer(firstSlot);
        textureTune.drawTexture(textures[secondSlot], defaultPositionBuffer, defaultTexCoordBuffer, true);
    }

    protected void drawEffectStages(int index) {
        if (needsRedraw) {
            // The highest stage index sets how many passes run. If all three are -1, only the LUT
            // runs, straight into framebuffer 0.
            int last = Math.max(Math.max(filterStage, penStage), colorStage);
            if (last == -1) {
                bindFramebuffer(0);
                textureFilter.setInputTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer);
            } else {
                // 各效果阶段在FBO 0与1之间交替绘制
                for (int i = 0; i <= last; i++) {
                    // Even passes write framebuffer 0 and read 1, odd passes do the reverse, and
                    // pass 0 reads the input. When two filters share a stage index, only the first
                    // in filter, pen, color order runs. Unassigned indices become plain copies.
                    int sourceIndex = i % 2;
                    if (sourceIndex != 0) {
                        bindFramebuffer(1);
                    } else {
                        bindFramebuffer(0);
                    }
                    if (i == filterStage) {
                        if (i == 0) {
                            textureFilter.setInputTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer);
                        } else if (sourceIndex != 0) {
                            textureFilter.setInputTexture(textures[0], defaultPositionBuffer, defaultTexCoordBuffer);
                        } else {
                            textureFilter.setInputTexture(textures[1], defaultPositionBuffer, defaultTexCoordBuffer);
                        }
                    } else if (i == penStage) {
                        if (i == 0) {
                            blendPenFilter.drawWithAlpha(currentTexture, 1.0f, defaultPositionBuffer, defaultTexCoordBuffer);
                        } else if (sourceIndex != 0) {
                            blendPenFilter.drawWithAlpha(textures[0], 1.0f, defaultPositionBuffer, defaultTexCoordBuffer);
                        } else {
                            blendPenFilter.drawWithAlpha(textures[1], 1.0f, defaultPositionBuffer, defaultTexCoordBuffer);
                        }
                    } else if (i == colorStage) {
                        colorAdjustFilter.setImageSize(frameWidth, frameHeight);
                        if (i == 0) {
                            colorAdjustFilter.setInputTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer);
                        } else if (sourceIndex != 0) {
                            colorAdjustFilter.setInputTexture(textures[0], defaultPositionBuffer, defaultTexCoordBuffer);
                        } else {
                            colorAdjustFilter.setInputTexture(textures[1], defaultPositionBuffer, defaultTexCoordBuffer);
                        }
                    } else if (i == 0) {
                        textureTune.setInputTexture(currentTexture, defaultPositionBuffer, defaultTexCoordBuffer);
                    } else if (sourceIndex != 0) {
                        textureTune.setInputTexture(textures[0], defaultPositionBuffer, defaultTexCoordBuffer);
                    } else {
                        textureTune.setInputTexture(textures[1], defaultPositionBuffer, defaultTexCoordBuffer);
                    }
                }
                // An odd last pass leaves the result in framebuffer 1, so it is copied to 0, where
                // compositing expects it. For example, filter 0 and pen 1 end in framebuffer 1 and
                // are copied back.
                if (last % 2 != 0) {
                    bindFramebuffer(0);
                    textureTune.drawTexture(textures[1], defaultPositionBuffer, defaultTexCoordBuffer, true);
                }
            }
            needsRedraw = false;
        }

        resultIndex = textures[firstSlot];
        // Below a stroke scale of 3 the mask is blurred, using the first slot's framebuffer and
        // the second slot's texture. The blur's temporary texture then replaces the mask.
        if (strokeScale < 3) {
            penFilter.blurTexture(resultIndex, framebuffers[firstSlot], textures[secondSlot],
                    tuneWidth, tuneHeight, strokeScale);
            resultIndex = penFilter.getTempTexture();
        }
        bindFramebuffer(index);
        // Mixes previousSource toward the effect through the mask at the current strength, into
        // the history framebuffer.
        smudgeFilter.setTexturesWithAlpha(
                previousSource, textures[0], resultIndex, strength,
                defaultPositionBuffer, defaultTexCoordBuffer);
        // Marks the composite as non-eraser output for captureBitmap.
        effectReady = false;
    }

    protected void drawEraser(int index) {
        // Needs pending indices and both stroke buffers; otherwise nothing is drawn and
        // effectReady keeps its value.
        if (!scrawlFilter.hasIndices() || null == texCoordBuffer2 || null == vertexBuffer) {
            return;
        }
        bindFramebuffer(index);
        // Source-over alpha blending paints the stroke onto the framebuffer; overwrite blending is
        // restored afterwards.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        scrawlFilter.setTextures(currentTexture, previousSource, coverTextureId, vertexBuffer, texCoordBuffer2);
        // Consumes the stroke so it is not drawn again.
        scrawlFilter.clearIndices();
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        effectReady = true;
    }

    @Override
    protected void drawBlurArea() {
        if (null == blurEffect) {
            return;
        }
        int index = fboStack.getCurrentFboIndex();
        // With a history framebuffer, the tint shader compares the input with that framebuffer
        // using the display buffers; without one, drawFramebuffer is used instead.
        if (hasFramebuffer(index)) {
            restoreViewport();
            blurEffect.setTextures(currentTexture, textures[index], positionBuffer, texCoordBuffer);
        } else {
            drawFramebuffer();
        }
    }

    @Override
    protected void drawScrawl() {
        if (textures == null) {
            return;
        }
        int index = fboStack.getCurrentFboIndex();
        // Saved for setScrawlStrength, which re-composites only into this framebuffer.
        lastFboIndex = index;
        if (hasFramebuffer(index)) {
            if (scrawlMode != ScrawlMode.ERASER) {
                drawMask();
                // The mask keeps growing in other show modes, but the effect is composited only in
                // these three.
                if (showMode == ShowMode.SHOW_SCRAWL
                        || showMode == ShowMode.SHOW_BLUR_AREA_AND_SCRAWL
                        || showMode == ShowMode.SHOW_LOCK) {
                    drawEffectStages(index);
                }
            } else if (scrawlMode == ScrawlMode.ERASER) {
                drawEraser(index);
            }
            drawFbo(index);
        }
        // Runs whether or not a history framebuffer exists.
        drawBlurAndScrawl();
    }

    @Override
    protected void drawFbo(int index) {
        if (!hasFramebuffer(index)) {
            return;
        }
        // Only records the index; captureBitmap reads from it.
        currentIndex = index;
    }

    @Override
    protected void onNoFboAvailable() {

    }
}
