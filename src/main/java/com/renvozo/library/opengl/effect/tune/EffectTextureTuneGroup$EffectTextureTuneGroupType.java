package com.renvozo.library.opengl.effect.tune;

/**
 * 组内的tune群组绘制类型
 */
public enum EffectTextureTuneGroup$EffectTextureTuneGroupType {
    /**
     * 由drawmode决定，是否参与fbo绘制群组
     */
    drawByDrawMode,
    /**
     * 强制参与fbo绘制群组
     */
    forceDraw2Fbo
}
