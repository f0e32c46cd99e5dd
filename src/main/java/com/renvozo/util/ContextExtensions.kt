package com.renvozo.util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour of a colour resource. */
fun Context.getColors(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/** A short tick of the vibrator (a snap felt under the finger). */
fun Context.vibrate() {
    ContextUtils2.vibrate(this, 20L)
}
