/*
 * Immutable holder for an optional bitmap, text, text array and add type; every field may be null.
 */
package com.renvozo.meitupic.modularembellish.beans

import android.graphics.Bitmap
import com.renvozo.meitupic.modularembellish.enms.AddType

class VelnedorBean(
    val bitmap: Bitmap?,
    val text: String?,
    val textArray: Array<String>?,
    val addType: AddType?) {
}
