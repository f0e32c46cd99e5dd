/*
 * Callback that passes the selected position as an Int to its implementer.
 */
package com.renvozo.mtcommunity.detail

interface OnPositionSelectedListener {
    fun onPositionSelected(position: Int)
}
