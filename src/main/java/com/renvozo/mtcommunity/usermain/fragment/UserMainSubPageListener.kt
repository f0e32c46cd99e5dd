/*
 * Callback through which a user-page sub-fragment tells its host whether loading succeeded or
 * failed.
 */
package com.renvozo.mtcommunity.usermain.fragment

import androidx.fragment.app.Fragment

interface UserMainSubPageListener {
    /**
     * 加载完成后调用
     */
    fun onSubPageLoaded(bottomFragment: Fragment)

    /**
     * 加载失败调用
     */
    fun onSubPageFailed(bottomFragment: Fragment)
}
