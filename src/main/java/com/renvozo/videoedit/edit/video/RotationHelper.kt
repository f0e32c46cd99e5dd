/*
 * Steps a rotation angle through the cycle 0, 90, 180, 270 one quarter turn at a time, forward or
 * backward. The annotation has SOURCE retention, so it is not kept in compiled classes, and its
 * companion object only groups the two functions.
 */
package com.renvozo.videoedit.edit.video

@Retention(AnnotationRetention.SOURCE)
annotation class RotationHelper {

    companion object RotationMapper {
        /**
         * 获取下一步的角度
         * @param currentRotate 当前角度
         * @return 返回旋转后的角度 0,90,180,270
         */
        fun getNextRotation(currentRotate: Int): Int {
            // Any value outside the first three cases falls to 0, so 270, a negative angle or 45
            // all become 0.
            return when (currentRotate) {
                0 -> 90
                90 -> 180
                180 -> 270
                else -> 0
            }
        }

        /**
         * 获取上一步的角度
         * @param currentRotate 当前角度
         * @return 返回旋转后的角度 0,90,180,270
         */
        fun getPreviousRotation(currentRotate: Int): Int {
            // Unmatched values, including 270 and angles such as 45, fall back to 180.
            return when (currentRotate) {
                0 -> 270
                90 -> 0
                180 -> 90
                else -> 180
            }
        }
    }

}
