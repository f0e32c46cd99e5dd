package com.renvozo.mtcommunity.widget.keyboard

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The pager of the emoji keyboard panel: one page of emoji grids per page of the panel's sets.
 */
class EmojiKeyboardPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
