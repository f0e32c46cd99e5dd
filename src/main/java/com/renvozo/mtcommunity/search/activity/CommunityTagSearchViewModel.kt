/*
 * Holds the tag lists for the community tag search screen. History tags sit in a list that this
 * class creates and shares with HistoryTagRepertory, which writes to it. Hot tags and search
 * results live in loaders that are built lazily. The first use of each loader starts its own
 * initial load.
 */
package com.renvozo.mtcommunity.search.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.search.repertory.HistoryTagRepertory
import com.renvozo.mtcommunity.search.repertory.HotTagRepertory
import com.renvozo.mtcommunity.search.repertory.SearchTagsLoader

class CommunityTagSearchViewModel : ViewModel() {

    /**
     * HistoryTagRepertory writes to this list, and getTags hands it out only as read-only
     * LiveData.
     */
    private val tags = MediatorLiveData<MutableList<TagBean>>()

    private val historyTagRepertory = HistoryTagRepertory(tags)

    /**
     * Built on first access, so hot tags load only once something asks for them. If retry comes
     * first, load runs twice.
     */
    private val hotTagRepertory: HotTagRepertory by lazy {
        HotTagRepertory(MediatorLiveData()).apply {
            load()
        }
    }

    /**
     * First access runs searchTags(null), so a first call of searchTags("a") searches null and
     * then "a".
     */
    private val searchTagsLoader: SearchTagsLoader by lazy {
        SearchTagsLoader(MediatorLiveData()).apply { searchTags(null) }
    }

    private fun hotRepertory(): HotTagRepertory {
        return hotTagRepertory
    }

    private fun searchLoader(): SearchTagsLoader {
        return searchTagsLoader
    }

    private fun hotLiveData(): MediatorLiveData<Resource<List<TagBean>>> {
        return hotRepertory().mHotTags
    }

    private fun searchLiveData(): MediatorLiveData<Resource<List<TagBean>>> {
        return searchLoader().tags
    }

    private fun loader(): SearchTagsLoader {
        return searchLoader()
    }

    fun clearTags() {
        historyTagRepertory.clearTags()
    }

    fun loadTags() {
        historyTagRepertory.loadTags()
    }

    fun getTags(): LiveData<MutableList<TagBean>> {
        return tags
    }

    fun getHotTags(): LiveData<Resource<List<TagBean>>> {
        return hotLiveData()
    }

    fun getSearchTags(): LiveData<Resource<List<TagBean>>> {
        return searchLiveData()
    }

    fun addTag(tag: TagBean) {
        historyTagRepertory.addTag(tag)
    }

    /** Loads the hot tags again, after they failed for want of a network. */
    fun retry() {
        hotRepertory().load()
    }

    fun searchTags(s: String?) {
        loader().searchTags(s)
    }
}
