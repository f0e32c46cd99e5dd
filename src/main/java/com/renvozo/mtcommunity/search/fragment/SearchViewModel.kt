/*
 * Holds search state for users, topics and feeds. Each result stream is a MediatorLiveData passed
 * to its loader at construction, so a search call on a loader delivers results through the
 * matching getter, which exposes it as read-only LiveData.
 */
package com.renvozo.mtcommunity.search.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.search.repertory.SearchFeedsLoader
import com.renvozo.mtcommunity.search.repertory.SearchTopicsLoader
import com.renvozo.mtcommunity.search.repertory.SearchUsersLoader
import com.renvozo.meitupic.meltenor.data.Resource

class SearchViewModel : ViewModel() {

    /**
     * Not assigned here; the fragment reads it for reporting and for load-more keywords.
     */
    var keyword: String? = null

    private val usersData: MediatorLiveData<Resource<List<UserBean>>> = MediatorLiveData()
    private val usersLoader: SearchUsersLoader = SearchUsersLoader(usersData)
    private val topicsData: MediatorLiveData<Resource<List<TopicBean>>> = MediatorLiveData()
    private val topicsLoader: SearchTopicsLoader = SearchTopicsLoader(topicsData)
    private val feedsData: MediatorLiveData<Resource<List<FeedBean>>> = MediatorLiveData()
    private val feedsLoader: SearchFeedsLoader = SearchFeedsLoader(feedsData)

    /**
     * Topics and users load 20 items per page; the feeds loader keeps its own page size.
     */
    init {
        topicsLoader.pageSize = 20
        usersLoader.pageSize = 20
    }

    fun searchTopics(keyword: String?) {
        topicsLoader.searchTopics(keyword)
    }

    fun searchUsers(keyword: String?) {
        usersLoader.searchUsers(keyword)
    }

    /**
     * segB carries the sort key chosen by the fragment.
     */
    fun searchFeeds(keyword: String?, segB: String?) {
        feedsLoader.searchFeeds(keyword, segB)
    }

    fun getTopics(): LiveData<Resource<List<TopicBean>>> {
        return topicsData
    }

    fun getUsers(): LiveData<Resource<List<UserBean>>> {
        return usersData
    }

    fun getFeeds(): LiveData<Resource<List<FeedBean>>> {
        return feedsData
    }
}
