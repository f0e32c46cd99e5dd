/*
 * Records one editing step as an integer action type plus the cutout state before and after it,
 * alongside bookkeeping (result, layers, applied and finished flags, sequence id, layer type) that
 * callers set after construction. The companion's factories each fix one type number, and equality
 * and hashing look only at the type and the two states. Two actions with the same type and states
 * therefore compare equal even when their bookkeeping differs.
 */
package com.renvozo.meitupic.modularembellish.beans

import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine
import com.renvozo.core.cutoutengine.MTCutoutLayerInfo
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import java.util.ArrayList

/**
 * 图像处理步骤的相关action类
 */
class CutoutAction(val actionType: Int, val previousData: CutoutData, val currentData: CutoutData) {
    /**
     * Starts null and is assigned by callers; it takes no part in equals or hashCode.
     */
    var result: CutoutData? = null

    /**
     * Private with no getter; setLayers stores the given list reference as is, so later changes to
     * that list are visible here.
     */
    private var layers: ArrayList<MTCutoutLayerInfo>? = null

    var isApplied: Boolean = false

    var isFinished: Boolean = false

    /**
     * Starts at -1 until a caller assigns a sequence.
     */
    var sequenceId: Long = -1
    /**
     * Defaults to the all-layers type unless a caller narrows it.
     */
    var layerType: MTCutoutEffectInterDefine.CutoutLayerType = MTCutoutEffectInterDefine.CutoutLayerType.CutoutLayerType_All

    fun setLayers(layers: ArrayList<MTCutoutLayerInfo>?) {
        this.layers = layers
    }

    /**
     * Compares only actionType and the two CutoutData values, and CutoutData equality in turn
     * ignores its layers, layerInfo and isValid. The result, layers, flags, sequenceId and
     * layerType are never consulted.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CutoutAction) return false

        if (actionType != other.actionType) return false
        if (previousData != other.previousData) return false
        if (currentData != other.currentData) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, so equal actions always get equal hashes;
     * for type 3 the seed is 3, then 3 * 31 + previousData.hashCode(), then that times 31 plus
     * currentData.hashCode().
     */
    override fun hashCode(): Int {
        var result = actionType
        result = 31 * result + previousData.hashCode()
        result = 31 * result + currentData.hashCode()
        return result
    }

    override fun toString(): String {
        return "CutoutAction(actionType=$actionType, previousData=$previousData, currentData=$currentData)"
    }

    companion object Factory {
        /**
         * Maps a "none" material to -1, the same value CutoutData uses for an unset id, and
         * otherwise returns the material's own id.
         */
        fun getMaterialIdOrNone(materialBean: CutoutImgMaterialEntity): Long {
            if (materialBean.isNoneMaterial) {
                return -1L
            }
            return materialBean.materialId
        }

        /**
         * Each createTypeN passes the literal N as actionType; thirteen factories cover every
         * value from 1 to 13, listed out of order.
         */
        fun createType9(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(9, previous, current)
        }

        fun createType3(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(3, previous, current)
        }

        fun createType1(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(1, previous, current)
        }

        fun createType10(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(10, previous, current)
        }

        fun createType6(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(6, previous, current)
        }

        fun createType12(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(12, previous, current)
        }

        fun createType11(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(11, previous, current)
        }

        fun createType2(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(2, previous, current)
        }

        fun createType13(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(13, previous, current)
        }

        fun createType7(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(7, previous, current)
        }

        fun createType5(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(5, previous, current)
        }

        fun createType4(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(4, previous, current)
        }

        fun createType8(previous: CutoutData, current: CutoutData): CutoutAction {
            return CutoutAction(8, previous, current)
        }
    }

}
