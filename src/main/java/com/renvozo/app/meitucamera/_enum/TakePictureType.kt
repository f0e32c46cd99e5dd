package com.renvozo.app.meitucamera._enum

/**
 * How a capture was triggered. Ordinal values follow declaration order.
 */
enum class TakePictureType {
    NORMAL_BUTTON, // 正常拍照
    SCREEN, //触屏拍照
    VOICE_BUTTON // 声音按钮拍照
}
