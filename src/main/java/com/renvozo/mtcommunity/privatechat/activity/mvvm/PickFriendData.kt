/*
 * Contract for a friend picker's data: section keys, current and last key, paging flags, and
 * grouped and flat user lists. It also has triggers for loading stored users and requesting users.
 */
package com.renvozo.mtcommunity.privatechat.activity.mvvm

import androidx.collection.SimpleArrayMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.renvozo.mtcommunity.common.bean.PickFriendActionBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

interface PickFriendData {

    fun getLastKey(): String?

    fun getSectionKeys(): ArrayList<String>

    fun hasMore(): Boolean

    fun hasNextPage(): Boolean

    fun getCurrentKey(): String?

    fun getAllUsers(): ArrayList<SearchUserBean>

    fun getUserGroups(): SimpleArrayMap<String, ArrayList<BaseBean>>

    fun setHasMore(hasMore: Boolean)

    fun loadDbData()

    /**
     * Neither this nor loadDbData returns anything; outcomes reach callers only through the
     * observer given to observeActions.
     */
    fun requestUsers(refresh: Boolean)

    fun observeActions(owner: LifecycleOwner, action: Observer<PickFriendActionBean>)

    fun setLastKey(lastKey: String?)

    fun setCurrentKey(key: String?)
}
