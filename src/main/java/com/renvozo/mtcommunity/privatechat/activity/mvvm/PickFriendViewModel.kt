/*
 * Backs a friend picker: cached users load from the local database on a background thread, then
 * follower pages fetched through FriendshipApi are merged in on the UI thread. Users are bucketed
 * by an uppercase initial into userGroups, with sectionKeys sorted so "#" comes last, and allUsers
 * is kept sorted by pinyin. selectedUsers starts as the cached users; each fetched page subtracts
 * its users, and after the last page the leftovers are removed from the groups and the database is
 * updated. Outcomes reach the screen as numbered PickFriendActionBean codes through LiveData, and
 * the model stays registered on EventBus until cleared.
 */
package com.renvozo.mtcommunity.privatechat.activity.mvvm

import android.text.TextUtils
import androidx.collection.SimpleArrayMap
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.requests.FriendshipApi
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import com.renvozo.account.AccountEvent
import com.renvozo.mtcommunity.common.bean.AtUserBean
import com.renvozo.mtcommunity.common.bean.PickFriendActionBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.webview.utils.UIHelper
import mobilecode.PinyinHelper2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections
import java.util.regex.Pattern

class PickFriendViewModel(private var view: PickFriendView? = null) : ViewModel(), PickFriendData {

    /**
     * Inner callback, so page results feed straight into this model's lists and LiveData.
     */
    private val pager = UserPageCallback()
    private val pagerLoader = FriendshipApi()
    private val actionLiveData = MutableLiveData<PickFriendActionBean>()
    /**
     * Holds the cached users still unconfirmed by the server; whatever remains after the last page
     * is treated as gone.
     */
    private val selectedUsers = ArrayList<SearchUserBean>()
    private val sectionKeys = ArrayList<String>()
    private val allUsers = ArrayList<SearchUserBean>()
    private val userGroups = SimpleArrayMap<String, ArrayList<BaseBean>>()

    private var lastKey: String? = null
    private var currentKey: String? = null
    private var hasMore = false

    companion object {

        /**
         * Uses pingying's first letter if present, else the screen name's first character run
         * through PinyinHelper2. Only a single A–Z result is kept; e.g. pingying "wang" gives "W",
         * while "3d" gives "3" and so "#". If both fields are empty it returns "#".
         */
        private fun sectionKeyOf(user: SearchUserBean): String {
            if (TextUtils.isEmpty(user.pingying) && TextUtils.isEmpty(user.screen_name)) {
                return "#"
            }

            val keyLetter: String
            if (TextUtils.isEmpty(user.pingying) && !TextUtils.isEmpty(user.screen_name)) {
                var letter: String = user.screen_name.substring(0, 1).toUpperCase()
                try {
                    letter = PinyinHelper2.getInstance().getSelling(letter)
                    if (!TextUtils.isEmpty(letter)) {
                        letter = letter.substring(0, 1).toUpperCase()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                keyLetter = letter
            } else {
                keyLetter = user.pingying.substring(0, 1).toUpperCase()
            }

            if (Pattern.matches("[A-Z]", keyLetter)) {
                return keyLetter
            }
            return "#"
        }

        /**
         * Nulls sort first and "#" sorts after every other key, so ["#", "B", "A"] becomes ["A",
         * "B", "#"]; equal values, including "#" vs "#", return 0 before those rules.
         */
        private val letterComparator: Comparator<String> by lazy {
            Comparator<String> { o1, o2 ->
                if (o1 == o2) {
                    return@Comparator 0
                } else if (o1 == null) {
                    return@Comparator -1
                } else if (o2 == null) {
                    return@Comparator 1
                } else if (o1 == "#") {
                    return@Comparator 1
                } else if (o2 == "#") {
                    return@Comparator -1
                }
                o1.compareTo(o2)
            }
        }

        /**
         * The JvmName keeps this private getter from clashing with the JVM signature of
         * getUserComparator() below.
         */
        @get:JvmName("getUserComparatorValue") private val userComparator: Comparator<SearchUserBean> by lazy {
            Comparator<SearchUserBean> { o1, o2 ->
                if (o1 == o2) {
                    return@Comparator 0
                } else if (o1 == null) {
                    return@Comparator -1
                } else if (o2 == null) {
                    return@Comparator 1
                }
                // Compares whole pingying strings with the section-key rules, so a null pingying
                // sorts first.
                letterComparator.compare(o1.pingying, o2.pingying)
            }
        }

        fun getUserComparator(): Comparator<SearchUserBean> {
            return userComparator
        }
    }

    class Factory(private val view: PickFriendView) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Unchecked cast: this model is returned whatever modelClass asks for.
            return PickFriendViewModel(view) as T
        }
    }

    init {
        // Paired with unregister in onCleared so a cleared model stops receiving account events.
        EventBus.getDefault().register(this)
    }

    override fun getLastKey(): String? {
        return lastKey
    }

    override fun getSectionKeys(): ArrayList<String> {
        return sectionKeys
    }

    override fun loadDbData() {
        BackgroundExecutor.execute(loadDbDataRun)
    }

    override fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    override fun hasMore(): Boolean {
        return hasMore
    }

    override fun hasNextPage(): Boolean {
        val nextCursor = pager.nextCursor
        // An empty cursor counts the same as null: no further page.
        return nextCursor != null && nextCursor.length > 0
    }

    override fun getCurrentKey(): String? {
        return currentKey
    }

    override fun getAllUsers(): ArrayList<SearchUserBean> {
        return allUsers
    }

    override fun requestUsers(refresh: Boolean) {
        if (refresh) {
            // Resets paging first so the request below starts from the pager's reset cursor
            // instead of continuing.
            pager.resetPaging(true)
        }
        pagerLoader.listOwnFollowers(pager.nextCursor, pager)
    }

    override fun getUserGroups(): SimpleArrayMap<String, ArrayList<BaseBean>> {
        return userGroups
    }

    override fun setLastKey(lastKey: String?) {
        this.lastKey = lastKey
    }

    override fun observeActions(owner: LifecycleOwner, action: Observer<PickFriendActionBean>) {
        actionLiveData.observe(owner, action)
    }

    override fun setCurrentKey(key: String?) {
        currentKey = key
    }

    fun getSelectedUsers(): ArrayList<SearchUserBean> {
        return selectedUsers
    }

    fun getView(): PickFriendView? {
        return view
    }

    override fun onCleared() {
        super.onCleared()
        view = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * Appends without checking whether a user is already grouped. A key seen for the first time
     * also goes into sectionKeys. Afterwards the flat list and the keys are both re-sorted.
     */
    private fun groupUsers(users: List<SearchUserBean>?) {
        users ?: return
        for (user in users) {
            val key = sectionKeyOf(user)
            if (userGroups.containsKey(key)) {
                userGroups[key]?.add(user)
            } else {
                sectionKeys.add(key)
                userGroups.put(key, arrayListOf<BaseBean>(user))
            }
        }
        allUsers.addAll(users)
        try {
            Collections.sort(allUsers, getUserComparator())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Collections.sort(sectionKeys, letterComparator)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(e: AccountEvent) {
        view?.reloadAfterLogin()
    }

    /**
     * Runs on the UI thread because it mutates the lists the screen reads and sets LiveData
     * synchronously.
     */
    private fun postDbData(users1: ArrayList<BaseBean>?, users: ArrayList<SearchUserBean>?) {
        UIHelper.runOnUiThread(Runnable {
            if (users1 != null && users1.size > 0) {
                // Stored at-user entries are filed under whatever currentKey holds at this moment.
                userGroups.put(currentKey, users1)
                lastKey?.also { sectionKeys.add(it) }
            }

            if (users == null || users.size == 0) {
                actionLiveData.value = PickFriendActionBean(4)
            } else {
                // Setting hasMore here makes replaceUsers merge later pages into these cached
                // users instead of appending them all.
                hasMore = true
                // Seeds the leftover set that fetched pages will subtract from.
                selectedUsers.addAll(users)
                groupUsers(users)
                actionLiveData.value = PickFriendActionBean(3)
            }
        })
    }

    private fun replaceUsers(users: List<SearchUserBean>?) {
        users ?: return
        UIHelper.runOnUiThread(Runnable {
            // Removal goes by equality, so every fetched user is no longer a leftover candidate.
            selectedUsers.removeAll(users)
            // merge
            if (hasMore()) {
                val list = ArrayList<SearchUserBean>()
                for (user in users) {
                    val selectedIndex = allUsers.indexOf(user)
                    // Only for chat type 2: stored AtUserBean entries under currentKey whose uid
                    // matches get the fresh avatar and name and are saved back, but only when one
                    // of them differs.
                    if (view?.getChatType() == 2 && userGroups.containsKey(currentKey)) {
                        val groupUsers = userGroups[currentKey]
                        if (groupUsers != null && !groupUsers.isEmpty()) {
                            for (groupUser in groupUsers) {
                                if (groupUser !is AtUserBean) continue

                                // Concatenating with "" turns groupUser.uid into text so it
                                // compares with the string user.uid.
                                if ("" + groupUser.uid == user.uid) {
                                    if (groupUser.avatarUrl != user.avatar_url || groupUser.getName() != user.screen_name) {
                                        groupUser.avatarUrl = user.avatar_url
                                        groupUser.name = user.screenName
                                        CommunityDatabase.getInstance().saveAtUser(groupUser)
                                    }
                                }
                            }
                        }
                    }
                    // Users not yet in allUsers are grouped only if they have a screen name. Known
                    // ones are updated in place, so their existing group entry keeps the same
                    // object.
                    if (selectedIndex == -1) {
                        if (!TextUtils.isEmpty(user.screen_name)) {
                            list.add(user)
                        }
                    } else {
                        val selected = allUsers[selectedIndex]
                        selected.screen_name = user.screen_name
                        selected.pingying = user.pingying
                        selected.avatar_url = user.avatar_url
                    }
                }
                groupUsers(list)
            } else {
                // Without cached data there is nothing to merge against, so the whole page is
                // grouped.
                groupUsers(users)
            }
        })
    }

    private fun removeSelectedUsers() {
        UIHelper.runOnUiThread(Runnable {
            // With no users at all it skips the cleanup and only posts code 5.
            if (allUsers.size == 0) {
                actionLiveData.value = PickFriendActionBean(5)
            } else {
                for (selected in selectedUsers) {
                    // The section key is recomputed from the user's current pingying to find its
                    // group. A group left empty or missing drops both its map entry and its key.
                    val key = sectionKeyOf(selected)
                    val group = userGroups[key]
                    group?.remove(selected)
                    if (group == null || group.size == 0) {
                        userGroups.remove(key)
                        sectionKeys.remove(key)
                    }
                }
                allUsers.removeAll(selectedUsers)
                // The database is told about the leftover users once they are gone from the
                // in-memory lists.
                CommunityDatabase.getInstance().updateSearchUsers(selectedUsers)
                actionLiveData.value = PickFriendActionBean(5)
            }
        })
    }

    /**
     * Runs on BackgroundExecutor. At-users are queried only for chat type 2, and the search users
     * are copied into a new list before going to postDbData.
     */
    private val loadDbDataRun: () -> Unit = {
        val dbData = if (view?.getChatType() == 2)
            CommunityDatabase.getInstance().queryAtUsers() as ArrayList<BaseBean>
        else
            null
        val users = CommunityDatabase.getInstance().querySearchUsers()
        postDbData(dbData, ArrayList<SearchUserBean>(users))
    }

    private inner class UserPageCallback : PagerResponseCallback<SearchUserBean>() {

        /**
         * Fills pingying from the screen name with spaces removed; if that throws, the user keeps
         * its old pingying.
         */
        override fun onPageResult(content: List<SearchUserBean>?, isFirstPage: Boolean, isLastPage: Boolean, cached: Boolean) {
            super.onPageResult(content, isFirstPage, isLastPage, cached)
            content?.forEach { user ->
                if (!TextUtils.isEmpty(user.screen_name)) {
                    try {
                        user.pingying = PinyinHelper2.getPinyin(user.screen_name.replace(" ", ""))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Merging is handed to the UI thread, while code 1 uses postValue because this
            // callback may run off the main thread.
            replaceUsers(content)

            actionLiveData.postValue(PickFriendActionBean(1))

            CommunityDatabase.getInstance().saveSearchUsers(content)
            // Leftover removal is requested only after replaceUsers has been handed the last page,
            // so users on that page are already out of selectedUsers.
            if (isLastPage) {
                removeSelectedUsers()
            }
        }

        override fun handleResponseFailure(errorBean: ResponseBean?) {
            super.handleResponseFailure(errorBean)
            // Code 2 carries the error message, or null when no error bean arrived.
            actionLiveData.postValue(PickFriendActionBean(2, errorBean?.getMsg()))
        }
    }

}
