/*
 * Keeps two separate result streams for the search screen, one for users and one for topics, each
 * written by its own loader with a page size of 20. All four members are lazy, so the activity,
 * which uses only one mode, builds only that mode's LiveData and loader. The getters return the
 * same MediatorLiveData instances the loaders write into.
 */
package com.renvozo.mtcommunity.search.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.search.repertory.SearchTopicsLoader
import com.renvozo.mtcommunity.search.repertory.SearchUsersLoader
import com.renvozo.meitupic.meltenor.data.Resource

class CommunitySearchUserOrTopicResultActivityViewModel : ViewModel() {

    /**
     * This instance is handed to SearchUsersLoader, so anything the loader posts reaches the
     * observers registered through getUserResults.
     */
    private val searchUsers by lazy {
        MediatorLiveData<Resource<List<UserBean>>>()
    }

    private val userRepertory by lazy {
        // pageSize is set inside apply, before the lazy value is returned and before any search
        // can run.
        SearchUsersLoader(searchUsers).apply {
            pageSize = 20
        }
    }

    private val searchTopics by lazy {
        MediatorLiveData<Resource<List<TopicBean>>>()
    }

    private val topicRepertory by lazy {
        SearchTopicsLoader(searchTopics).apply {
            pageSize = 20
        }
    }

    fun getTopicResults(): LiveData<Resource<List<TopicBean>>> {
        return searchTopics
    }

    fun getUserResults(): LiveData<Resource<List<UserBean>>> {
        return searchUsers
    }

    /**
     * A null keyword is passed straight to the loader; the activity sends null when it asks for
     * the next page.
     */
    fun loadTopics(keyword: String?) {
        topicRepertory.searchTopics(keyword)
    }


    fun loadUsers(keyWord: String?) {
        userRepertory.searchUsers(keyWord)
    }



}
