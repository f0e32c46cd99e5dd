/*
 * Builds a chain of shader passes from a parsed dictionary and renders them in order over an input
 * texture. Each entry of the dictionary names an effect and lists shader stages with their
 * material, float, fraction, integer and float-array uniforms. Loading puts the stages into
 * effectGroups in insertion order and registers each one as a child. applyEffectChain runs the
 * stages in that order, alternating between two framebuffers, and stores the last texture in
 * outputTexture, which drawFramebuffer draws and captureBitmap reads back. The set methods find a
 * stage by effect name and position and change one uniform, and requestEffectUpdate queues the
 * chain to run as a finish task.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.opengl.GLES20;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.tune.ShowTuneGroup;

import tune.ParamTextureTune;

import app.settings2.BeautyConfig;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 渲染效果
 */
public class EffectRenderer extends ShowTuneGroup {
    // 效果叠加渲染输出的纹理
    public int outputTexture = -1;

    /**
     * 动效组，按效果名存放各自的渲染器
     */
    private LinkedHashMap<String, ArrayList<ParamTextureTune>> effectGroups;

    public EffectRenderer(Context context, MteDict fragmentInfo) {
        super(context, 2);
        // The map must exist before loading, because loadEffectGroup writes each effect's stage
        // list into it.
        effectGroups = new LinkedHashMap<>();
        loadEffectGroups(context, fragmentInfo);
    }

    /**
     * 检测色相渲染的着色器参数值是否不为默认值
     *
     * @param target
     * @return
     */
    private boolean hasNonDefaultColor(ParamTextureTune target) {
        // Returns true at the first HSL key whose three values differ from their default.
        // blueShift defaults to (0, 1, 1) and every other key to (0, 0, 0). For example, a hue of
        // (0, 0.2, 0) gives true, while a blueShift of (0, 1, 1) counts as default. A key whose
        // array is missing or not three long is ignored.
        boolean ret = false;
        float[] params;
        float[] hueDefaults = {0, 0, 0};
        float[] blueShiftDefaults = {0, 1, 1};
        for (String key : VelnedorFilterPresenter.hslTypeNames) {
            params = target.getFloatArrayParam(key);
            if (params != null && params.length == 3) {
                if ("blueShift" == key) {
                    ret = params[0] != blueShiftDefaults[0]
                            || params[1] != blueShiftDefaults[1]
                            || params[2] != blueShiftDefaults[2];
                } else {
                    ret = params[0] != hueDefaults[0]
                            || params[1] != hueDefaults[1]
                            || params[2] != hueDefaults[2];
                }
                // Stopping here keeps the true result, since a later key that is at its default
                // would otherwise overwrite ret with false.
                if (ret) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 遍历动效组，并执行渲染
     */
    private void applyEffectChain() {
        // The first drawn stage reads the current input texture. If textures is null, or every
        // stage is skipped, outputTexture ends up as that input unchanged.
        int tempTexture = currentTexture;
        if (textures != null) {
            // 渲染纹理的索引
            int index = 0;
            for (String key : effectGroups.keySet()) {
                for (ParamTextureTune target : effectGroups.get(key)) {
                    // 透明度为0时跳过，HSL组的颜色参数不为默认值时仍然渲染
                    if (target.getFloatParam("alpha") == 0 && (!key.equals("hsl") || !hasNonDefaultColor(target))) {
                        continue;
                    }
                    // Stages write alternately into framebuffers 0 and 1, each reading the
                    // previous result. With three drawn stages: the first reads currentTexture
                    // into textures[0], the second reads textures[0] into textures[1], and the
                    // third reads textures[1] into textures[0]. The index only advances for drawn
                    // stages, so a skipped stage does not break the alternation.
                    bindFramebuffer(index);
                    target.drawFlipped(tempTexture, defaultPositionBuffer, defaultTexCoordBuffer, true);
                    tempTexture = textures[index];
                    // 最多会使用两张FBO轮流进行渲染
                    index = (index + 1) % 2;
                }
            }
        }
        outputTexture = tempTexture;
    }

    /**
     * 加载单个动效组的渲染参数
     *
     * @param context
     * @param effectGroup
     */
    private void loadEffectGroup(Context context, MteDict effectGroup) {
        ArrayList<ParamTextureTune> result;
        String effectName = effectGroup.stringValueForKey("EffectName");
        result = new ArrayList<>();
        // 具体效果渲染参数
        MteDict effectGroups = (MteDict) effectGroup.objectForKey("EffectGroup");
        // A group without an EffectGroup dictionary yields zero stages, so the size check at the
        // end leaves it out of the map.
        int groupsSize = effectGroups == null ? 0 : effectGroups.size();
        for (int index = 0; index < groupsSize; index++) {
            // 每个动效包含若干效果
            MteDict groupItem = (MteDict) effectGroups.objectForIndex(index);
            // Null items are skipped. Each stage is built from its vertex and fragment shader
            // strings, and the effect named by the escaped literal gets a GrainFilter, which
            // setGrainIntensity later casts to.
            if (groupItem != null) {
                // 颗粒使用单独的渲染器
                ParamTextureTune target = effectName.equals("\u9897\u7c92") ?
                        new GrainFilter(context, groupItem.stringValueForKey("shader_v"), groupItem.stringValueForKey("shader_f")) :
                        new ParamTextureTune(context, groupItem.stringValueForKey("shader_v"), groupItem.stringValueForKey("shader_f"));
                result.add(target);
                // The list order matters, because it is the order the chain draws in and the index
                // the set methods use.
                addChild(target);
                // 材质
                MteDict materialParams = (MteDict) groupItem.objectForKey("material");
                if (materialParams != null) {
                    for (int i = 0; i < materialParams.size(); i++) {
                        MteDict item = (MteDict) materialParams.objectForIndex(i);
                        if (item != null) {
                            target.loadTexture(new ParamTextureTune.TextureEntry(item.stringValueForKey("materialPath"),
                                    item.stringValueForKey("uniformName")), true);
                        }
                    }
                }
                // 浮点数
                MteDict floatParams = (MteDict) groupItem.objectForKey("float");
                if (floatParams != null) {
                    for (int i = 0; i < floatParams.size(); i++) {
                        MteDict item = (MteDict) floatParams.objectForIndex(i);
                        if (item != null) {
                            target.addFloatParam(new ParamTextureTune.FloatParam(item.floatValueForKey("floatValue"),
                                    item.stringValueForKey("uniformName")), true);
                        }
                    }
                }
                // 分数参数
                MteDict fractionParams = (MteDict) groupItem.objectForKey("fraction");
                if (fractionParams != null) {
                    for (int i = 0; i < fractionParams.size(); i++) {
                        MteDict item = (MteDict) fractionParams.objectForIndex(i);
                        if (item != null) {
                            // A fraction uniform is stored as two dictionaries, molecule and
                            // denominator, plus the uniform name.
                            target.addDictParam(new ParamTextureTune.DictParam((MteDict) item.objectForKey("molecule"),
                                    (MteDict) item.objectForKey("denominator"),
                                    item.stringValueForKey("uniformName")), true);
                        }
                    }
                }
                // 整型参数
                MteDict intParams = (MteDict) groupItem.objectForKey("integer");
                if (intParams != null) {
                    for (int i = 0; i < intParams.size(); i++) {
                        MteDict item = (MteDict) intParams.objectForIndex(i);
                        if (item != null) {
                            target.addIntParam(new ParamTextureTune.IntParam(item.intValueForKey("integerValue"),
                                    item.stringValueForKey("uniformName")), true);
                        }
                    }
                }
                // 浮点型数组
                MteDict floatArrayParams = (MteDict) groupItem.objectForKey("floatArray");
                if (floatArrayParams != null) {
                    for (int i = 0; i < floatArrayParams.size(); i++) {
                        MteDict item = (MteDict) floatArrayParams.objectForIndex(i);
                        if (item != null) {
                            // The value is a comma-separated string such as "0,1,1", which becomes
                            // {0, 1, 1}.
                            final float[] units = parseFloatArray(item.stringValueForKey("floatValue"), ",");
                            target.addFloatArrayParam(new ParamTextureTune.FloatArrayParam(units, item.stringValueForKey("uniformName")), true);
                        }
                    }
                }
            }
        }
        // Empty effects are not stored. A repeated effect name replaces the earlier list but keeps
        // its original position in the LinkedHashMap, whereas the replaced stages were already
        // added as children.
        if (result.size() > 0) {
            this.effectGroups.put(effectName, result);
        }
    }

    /**
     * 加载所有动效组的渲染参数
     *
     * @param context
     * @param fragmentInfo
     */
    private void loadEffectGroups(Context context, MteDict fragmentInfo) {
        // fragmentInfo must be non-null. Null entries are skipped, and each remaining entry
        // becomes one effect in load order.
        for (int i = 0; i < fragmentInfo.size(); i++) {
            MteDict effectGroup = (MteDict) fragmentInfo.objectForIndex(i);
            if (effectGroup != null) {
                loadEffectGroup(context, effectGroup);
            }
        }
    }

    /**
     * 解析
     *
     * @param source
     * @param separator
     * @return
     */
    private static float[] parseFloatArray(String source, String separator) {
        // Splits on the separator, which String.split treats as a regex, and parses each token.
        // Empty or unparsable tokens stay 0, so "1,,2" gives {1, 0, 2}. Trailing empty tokens are
        // dropped by split, so "1,2," gives {1, 2}. A null source returns null.
        if (source != null) {
            String[] stringArray = source.split(separator);
            float[] floatArray = new float[stringArray.length];
            for (int i = 0; i < stringArray.length; ++i) {
                try {
                    if (stringArray[i].length() > 0) {
                        floatArray[i] = Float.parseFloat(stringArray[i]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return floatArray;
        } else {
            return null;
        }
    }

    @Override
    protected void drawOrigin() {
        super.drawOrigin();
        // 最终输出的纹理
        if (textures != null) {
            // After the base draw, outputTexture points at the framebuffer texture chosen by
            // currentIndex, replacing any earlier chain result.
            outputTexture = textures[currentIndex];
        }
    }

    @Override
    protected void drawFramebuffer() {
        // Clears to the configured background color at full opacity, then hands outputTexture, not
        // the raw input, to textureTune for display.
        restoreViewport();
        // 设置清屏颜色
        GLES20.glClearColor(BeautyConfig.colorR, BeautyConfig.colorG, BeautyConfig.colorB, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // 渲染缓存中的输入纹理
        textureTune.setInputTexture(outputTexture, positionBuffer, texCoordBuffer);
    }

    /**
     * 读取纹理
     *
     * @param bitmap
     */
    @Override
    public void captureBitmap(NativeBitmap bitmap) {
        if (bitmap != null) {
            if (textures == null) {
                return;
            }
            // Selects which framebuffer to read from: currentIndex when the output is textures[0],
            // otherwise framebuffer 1.
            if (outputTexture == textures[0]) {
                bindFramebuffer(currentIndex);
            } else {
                bindFramebuffer(1);
            }
            // One int holds one RGBA pixel, so a 1080 by 1440 frame needs 1,555,200 ints.
            IntBuffer intBuffer = IntBuffer.allocate(frameWidth * frameHeight);
            GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            // The viewport is restored right after the read, before the pixels are copied into the
            // bitmap.
            restoreViewport();
            bitmap.setPixels(intBuffer.array(), frameWidth, frameHeight, 0);
        }
    }

    /**
     * Finds the group whose name equals key and updates the stage at index. An unknown key, or an
     * index at or beyond the list size, changes nothing, and index must not be negative. The new
     * value takes effect the next time applyEffectChain runs.
     */
    public void setFloatArrayParam(ParamTextureTune.FloatArrayParam value, String key, int index) {
        for (String group : effectGroups.keySet()) {
            if (group.equals(key)) {
                ArrayList<ParamTextureTune> effects = effectGroups.get(group);
                if (index < effects.size()) {
                    ParamTextureTune target = effects.get(index);
                    target.addFloatArrayParam(value, false);
                }
                break;
            }
        }
    }

    /**
     * Same lookup as setFloatArrayParam, updating one float uniform.
     */
    public void setFloatParam(ParamTextureTune.FloatParam param, String key, int index) {
        for (String group : effectGroups.keySet()) {
            if (group.equals(key)) {
                ArrayList<ParamTextureTune> effects = effectGroups.get(group);
                if (index < effects.size()) {
                    ParamTextureTune target = effects.get(index);
                    target.addFloatParam(param, false);
                }
                break;
            }
        }
    }

    /**
     * Same lookup, loading a replacement texture for the stage.
     */
    public void setMaterialParam(ParamTextureTune.TextureEntry entry, String key, int index) {
        for (String group : effectGroups.keySet()) {
            if (group.equals(key)) {
                ArrayList<ParamTextureTune> effects = effectGroups.get(group);
                if (index < effects.size()) {
                    ParamTextureTune target = effects.get(index);
                    target.loadTexture(entry, false);
                }
                break;
            }
        }
    }

    /**
     * Nothing renders here. applyEffectChain is queued through addFinishTask and reruns every
     * group, not only the named one.
     */
    public void requestEffectUpdate(String groupName) {
        addFinishTask(this::applyEffectChain);
    }

    /**
     * Same lookup, passing texture indices to the stage.
     */
    public void setIntArrayParam(int[] value, String key, int index) {
        for (String group : effectGroups.keySet()) {
            if (group.equals(key)) {
                ArrayList<ParamTextureTune> effects = effectGroups.get(group);
                if (index < effects.size()) {
                    ParamTextureTune target = effects.get(index);
                    target.setTextureIndices(value);
                }
            }
        }
    }

    /**
     * The stage at index must be a GrainFilter, which only the escaped grain effect name produces,
     * otherwise the cast throws ClassCastException.
     */
    public void setGrainIntensity(float strength, String key, int index) {
        for (String group : effectGroups.keySet()) {
            if (group.equals(key)) {
                ArrayList<ParamTextureTune> effects = effectGroups.get(group);
                if (index < effects.size()) {
                    ParamTextureTune target = effects.get(index);
                    ((GrainFilter) target).setStrength(strength);
                }
                break;
            }
        }
    }

    /**
     * 设置输入纹理后刷新
     *
     * @param textureId
     * @param positionBuffer
     * @param texCoordBuffer
     */
    @Override
    public void setInputTexture(int textureId, FloatBuffer positionBuffer,
                                FloatBuffer texCoordBuffer) {
        // The base input is set first, then refreshEffects and syncEffectGroups run in that order.
        super.setInputTexture(textureId, positionBuffer, texCoordBuffer);
        refreshEffects();
        syncEffectGroups();
    }


}
