/*
 * Callback that receives the view and position of a secondary item click.
 */
package com.renvozo.mtcommunity.search.fragment

import android.view.View

interface ItemSecondaryClickListener {
    fun onItemSecondaryClick(view: View, position: Int)
}
