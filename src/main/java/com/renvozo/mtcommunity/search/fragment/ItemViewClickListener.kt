/*
 * Callback that receives the clicked view and position of a list item.
 */
package com.renvozo.mtcommunity.search.fragment

import android.view.View

interface ItemViewClickListener {
    fun onItemViewClick(view: View, position: Int)
}
