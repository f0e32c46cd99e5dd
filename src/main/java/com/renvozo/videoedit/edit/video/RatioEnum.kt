/*
 * Lists preset aspect ratios and gives each one as a height-to-width or width-to-height float;
 * RATIO_ORIGINAL has zero sides, so both methods return 0 for it instead of dividing by zero.
 */
package com.renvozo.videoedit.edit.video

enum class RatioEnum(val w: Int, val h: Int, val ratioName: String) {
    // 原始
    RATIO_ORIGINAL(0, 0, "原始"),
    RATIO_1_1(1, 1, "1:1"),
    RATIO_4_5(4, 5, "4:5"),
    RATIO_16_9(16, 9, "16:9"),
    RATIO_9_16(9, 16, "9:16"),
    RATIO_3_4(3, 4, "3:4");

    fun ratioHW(): Float {
        return if (this == RATIO_ORIGINAL) {
            0f
        } else {
            // For RATIO_16_9 this is 9 / 16 = 0.5625; callers compare it with a clip's own
            // height-to-width ratio.
            h.toFloat() / w.toFloat()
        }
    }

    fun ratioWH(): Float {
        return if (this == RATIO_ORIGINAL) {
            0f
        } else {
            w.toFloat() / h.toFloat()
        }
    }
}
