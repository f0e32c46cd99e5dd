/*
 * Holds one user's text styling for a video text overlay as a serializable data class, defaulting
 * to black text, alpha 100, no bold and no shadow.
 */
package com.renvozo.videoedit.edit.bean

import android.graphics.Color
import java.io.Serializable

data class VideoUserEditedTextEntity(
    var text: String? = null,
    var textColor: Int = Color.BLACK,
    var textAlpha: Int = 100,
    var isBold: Boolean = false,
    var showShadow: Boolean = false,
    var textStrokeWidth: Float = -1F,
    var textStrokeColor: Int = -1,
    var fontName: String? = "SystemFont"
) : Serializable
