/*
 * Holds one snapshot of cutout settings (combo effect, filter and its alpha, background id or
 * color, stroke id, color and thickness, effect path, position) and builds such snapshots from
 * engine layer info. Negative ids act as codes: -1 means unset, -2 a custom background, -3 a
 * solid-color background, -4 a setting that does not apply to the layer type, and -5 a stroke on a
 * layer type that is neither body, foreground nor BG2. fromLayerInfo and getBackgroundConfigId
 * apply the same background codes. Only the ten constructor fields take part in copy, equals and
 * hashCode.
 */
package com.renvozo.meitupic.modularembellish.beans

import android.graphics.Color
import com.renvozo.core.cutoutengine.MTCutoutCommonInfo
import com.renvozo.core.cutoutengine.MTCutoutConfigInfo
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine
import com.renvozo.core.cutoutengine.MTCutoutLayerInfo
import java.util.ArrayList

/**
 * 图像处理步骤的相关数据类
 */
class CutoutData(

        var combineEffectId: Long = -1, // 一键合成

        var filterId: Long = -1, // 滤镜

        var filterAlpha: Int = -1, // 在滤镜基础上设置的透明度

        var backgroundId: Long = -1,//背景

        var backgroundColor: Int = 0,//背景

        var strokeId: Long = -1,

        var strokeColor: Int = 0,

        var strokeThickness: Int = -1,// 描边的厚度

        var effectPath: String? = null,

        //位置变换
        var positionInfo: MTCutoutCommonInfo? = null
) {

    /**
     * layers, layerInfo and isValid sit outside the constructor, so copy, equals, hashCode and
     * toString all leave them out.
     */
    var layers: ArrayList<MTCutoutLayerInfo>? = null
    var layerInfo: MTCutoutLayerInfo? = null

    var isValid: Boolean = false

    /**
     * Builds a new instance from the ten constructor fields; positionInfo is passed as the same
     * reference, so both instances share one object. layers, layerInfo and isValid fall back to
     * null, null and false.
     */
    fun copy(): CutoutData {
        return CutoutData(combineEffectId, filterId, filterAlpha, backgroundId, backgroundColor,
                strokeId, strokeColor, strokeThickness, effectPath, positionInfo)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CutoutData) return false

        if (combineEffectId != other.combineEffectId) return false
        if (filterId != other.filterId) return false
        if (filterAlpha != other.filterAlpha) return false
        if (backgroundId != other.backgroundId) return false
        if (backgroundColor != other.backgroundColor) return false
        if (strokeId != other.strokeId) return false
        if (strokeColor != other.strokeColor) return false
        if (strokeThickness != other.strokeThickness) return false
        if (effectPath != other.effectPath) return false
        if (positionInfo != other.positionInfo) return false

        return true
    }

    /**
     * Int fields are added directly and Long fields through their hashCode, so hashing follows the
     * same ten fields that equals checks.
     */
    override fun hashCode(): Int {
        var result = combineEffectId.hashCode()
        result = 31 * result + filterId.hashCode()
        result = 31 * result + filterAlpha
        result = 31 * result + backgroundId.hashCode()
        result = 31 * result + backgroundColor
        result = 31 * result + strokeId.hashCode()
        result = 31 * result + strokeColor
        result = 31 * result + strokeThickness
        result = 31 * result + (effectPath?.hashCode() ?: 0)
        result = 31 * result + (positionInfo?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CutoutData(combineEffectId=$combineEffectId, filterId=$filterId, filterAlpha=$filterAlpha, backgroundId=$backgroundId, backgroundColor=$backgroundColor, strokeId=$strokeId, strokeColor=$strokeColor, strokeThickness=$strokeThickness, effectPath=$effectPath, positionInfo=$positionInfo)"
    }

    companion object {
        /**
         * Returns -1 when no layer is given, matching the unset code used by the constructor
         * defaults.
         */
        fun getComboConfigId(layerInfo: MTCutoutLayerInfo?): Long {
            return if (layerInfo != null) {
                layerInfo.comboConfigInfo.configID
            } else {
                -1
            }
        }

        fun getFilterConfigId(layerInfo: MTCutoutLayerInfo): Long {
            return layerInfo.filterConfigInfo.configID
        }

        /**
         * Returns -3 for a color background, the config id for a material background and -2 for a
         * custom one. A null layer, a null background config or any other input type yields -1.
         */
        fun getBackgroundConfigId(layerInfo: MTCutoutLayerInfo?): Long {
            if (layerInfo != null) {
                val bgConfigInfo = layerInfo.bgConfigInfo
                if (bgConfigInfo != null) {
                    if (bgConfigInfo.inputType == MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Color) {
                        return -3L
                    } else if (bgConfigInfo.inputType == MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Materail) {
                        return bgConfigInfo.configID
                    } else if (bgConfigInfo.inputType == MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Custom) {
                        return -2L
                    }
                }
            }
            return -1L
        }

        fun getStrokeConfigId(layerInfo: MTCutoutLayerInfo): Long {
            return layerInfo.strokeConfigInfo.configID
        }

        /**
         * Scales each channel by 255 and truncates, always with full alpha; colorRed 0.5 gives
         * 127, so channels 1.0, 0.5 and 0 become argb(255, 255, 127, 0).
         */
        fun toArgbColor(congigInfo: MTCutoutConfigInfo): Int {
            val red = (congigInfo.colorRed * 255).toInt()
            val green = (congigInfo.colorGreen * 255).toInt()
            val blue = (congigInfo.colorBlue * 255).toInt()
            return Color.argb(0xff, red, green, blue)
        }

        /**
         * Starts from default values and fills only the settings that apply to the layer's type,
         * using the negative codes for the rest. layers, layerInfo and isValid stay at their
         * defaults.
         */
        fun fromLayerInfo(layerInfo: MTCutoutLayerInfo): CutoutData {
            val cutoutData = CutoutData()

            // Only a BG layer carries a combo effect id; every other layer type is marked -4.
            if (layerInfo.layerType === MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_BG) {
                layerInfo.comboConfigInfo?.apply {
                    cutoutData.combineEffectId = this.configID
                }
            } else {
                cutoutData.combineEffectId = -4L
            }

            layerInfo.filterConfigInfo?.apply {
                cutoutData.filterId = this.configID
                // Turns a fractional alpha into a percentage, for example 0.75 into 75. A negative
                // alpha keeps -1.
                cutoutData.filterAlpha = if (this.alpha >= 0) (this.alpha * 100).toInt() else -1
            }

            // Background only applies to BG layers. A color input also stores the ARGB color, and
            // an input type outside the three handled ones leaves backgroundId at -1.
            if (layerInfo.layerType === MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_BG) {
                layerInfo.bgConfigInfo?.apply {
                    if (this.inputType === MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Color) {
                        cutoutData.backgroundColor = toArgbColor(this)
                        cutoutData.backgroundId = -3L
                    } else if (this.inputType === MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Materail) {
                        cutoutData.backgroundId = this.configID
                    } else if (this.inputType === MTCutoutEffectInterDefine.CutoutConfigInputType.CutoutConfigInputType_Custom) {
                        cutoutData.backgroundId = -2L
                    }
                }
            } else {
                cutoutData.backgroundId = -4L
            }

            // FG and BG2 layers get no stroke (-1) and BODY layers take id, truncated thickness
            // and color from the stroke config. Any other type is marked -5.
            if (layerInfo.layerType === MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_FG || layerInfo.layerType === MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_BG2) {
                cutoutData.strokeId = -1L
            } else if (layerInfo.layerType === MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_BODY) {
                layerInfo.strokeConfigInfo?.apply {
                    cutoutData.strokeId = this.configID
                    cutoutData.strokeThickness = this.thickness.toInt()
                    cutoutData.strokeColor = toArgbColor(this)
                }
            } else {
                cutoutData.strokeId = -5L
            }

            return cutoutData
        }
    }
}
