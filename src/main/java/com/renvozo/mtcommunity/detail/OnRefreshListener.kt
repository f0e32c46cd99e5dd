/*
 * Single no-argument callback that the implementer runs on refresh.
 */
package com.renvozo.mtcommunity.detail

interface OnRefreshListener {
    fun onRefresh()
}
