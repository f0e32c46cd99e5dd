/*
 * RecyclerView that makes itself non-focusable from either constructor, so focus requests skip the
 * list view itself.
 */
package com.renvozo.mtcommunity.detail

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class ReplyReyclerView : RecyclerView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        configureFocus()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        configureFocus()
    }

    /**
     * Focus is cleared both in touch mode and in general; each constructor calls this after super.
     */
    private fun configureFocus() {
        isFocusableInTouchMode = false
        isFocusable = false
    }
}
