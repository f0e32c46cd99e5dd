/*
 * Holds a dragged image's base width, starting angle, size, center and border quadrant in a form
 * Java serialization can store. Because PointF is not serializable, the center is kept twice: as a
 * transient PointF and as two floats. The setter copies into the floats, and
 * resetInitialCenterPoint rebuilds the point from them after deserialization.
 */
package com.renvozo.library.uxkit.widget

import android.graphics.PointF
import java.io.Serializable

data class DragImageLocationInfo(
        // 基准宽度
        var mBaseWidth: Float = 0f,
        // 初始角度
        var mInitialDegree: Float = 0f,
        // 初始宽度
        var mInitialWidth: Float = 0f,
        // 初始后缘边所在的象限
        var mInitialBorderPosition: DragImageView.NinePatchPosition = DragImageView.NinePatchPosition.CENTER
) : Serializable {

    // 初始中心点x
    var mInitialCenterPointX: Float = 0f

    // 初始中心点y
    var mInitialCenterPointY: Float = 0f

    // 初始高度
    var mInitialHeight: Float = 0f

    /**
     * 初始中心点
     * 给PointF mInitialCenterPoint对象赋值的时候，
     * 将mInitialCenterPointX和mInitialCenterPointY赋值为mInitialCenterPoint的x和y
     * PointF是非序列化的对象，但自定义的DragImageLocationInfo是序列化对象
     * 因此，当给这个对象赋值的时候，我们就要保证序列化可用的mInitialCenterPointX和mInitialCenterPointY均有值
     */
    @Transient
    var mInitialCenterPoint: PointF = PointF()
        set(value) {
            mInitialCenterPointX = value.x
            mInitialCenterPointY = value.y
            field = value
        }

    companion object{
        private const val serialVersionUID = 1L
    }
    /**
     * Copies every field into a new instance with its own PointF, so moving the copy's center
     * leaves this one's untouched.
     */
    fun copy() : DragImageLocationInfo {
        val result = DragImageLocationInfo()
        result.mBaseWidth = mBaseWidth
        result.mInitialDegree = mInitialDegree
        result.mInitialCenterPointX = mInitialCenterPointX
        result.mInitialCenterPointY = mInitialCenterPointY
        result.mInitialCenterPoint = PointF(mInitialCenterPoint.x, mInitialCenterPoint.y)
        result.mInitialWidth = mInitialWidth
        result.mInitialHeight = mInitialHeight
        result.mInitialBorderPosition = mInitialBorderPosition
        return result
    }

    /**
     * 将mInitialCenterPoint的x和y重置为mInitialCenterPointX和mInitialCenterPointY
     */
    fun resetInitialCenterPoint() {
        // Java deserialization skips Kotlin initializers, so the transient point can be null
        // despite its non-null type; it is recreated before the floats are copied back.
        @Suppress("SENSELESS_COMPARISON")
        if (mInitialCenterPoint == null) {
            mInitialCenterPoint = PointF(mInitialCenterPointX, mInitialCenterPointY)
        }
        mInitialCenterPoint.x = mInitialCenterPointX
        mInitialCenterPoint.y = mInitialCenterPointY
    }
}
