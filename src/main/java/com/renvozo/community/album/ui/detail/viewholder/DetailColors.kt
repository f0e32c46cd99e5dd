package com.renvozo.community.album.ui.detail.viewholder

import android.graphics.Color

/**
 * Private album detail colors.
 */
val primaryColor = Color.parseColor("#6187c6")

/**
 * Paler tone paired with primaryColor. Both are parsed once, on first use.
 */
val lightColor = Color.parseColor("#c1d0eb")
