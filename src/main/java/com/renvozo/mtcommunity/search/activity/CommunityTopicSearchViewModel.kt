/*
 * Backs the topic search screen with three topic sources. The first is a history list that this
 * class exposes directly. The other two are hot topics and keyword search results, whose
 * repertories are built lazily on first use. selectTopic adds to the history, refreshTopics clears
 * it, and loadMoreTopics asks its repertory for more.
 */
package com.renvozo.mtcommunity.search.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.search.repertory.HistoryTopicRepertory
import com.renvozo.mtcommunity.search.repertory.HotTopicRepertory
import com.renvozo.mtcommunity.search.repertory.SearchTopicsLoader


class CommunityTopicSearchViewModel : ViewModel() {

  private val topics = MediatorLiveData<MutableList<TopicBean>>()
  private val topicRepertory = HistoryTopicRepertory(topics)
  /**
   * This is built, and load() is started, on the first getHotTopicResult call, so hot topics are
   * fetched only when the screen asks for them.
   */
  private val hotTopicRepertory: HotTopicRepertory by lazy {
    HotTopicRepertory(MediatorLiveData()).apply {
      load()
    }
  }
  /**
   * Building this runs searchTopics(null), so the first searchTopics(keyword) call issues a null
   * search and then the caller's keyword search.
   */
  private val searchTopicRepertory: SearchTopicsLoader by lazy {
    SearchTopicsLoader(MediatorLiveData()).apply {
      searchTopics(null)
    }
  }

  /**
   * 刷新话题列表
   */
  fun refreshTopics() {
    topicRepertory.clearTopics()
  }

  /**
   * 加载更多
   */
  fun loadMoreTopics() {
    topicRepertory.loadTopics()
  }

  /**
   * 获取话题列表
   */
  fun getTopics() = topics

  /**
   * 获取热门话题
   */
  fun getHotTopicResult(): LiveData<Resource<List<TopicBean>>> {
    return hotTopicRepertory.mHotTopics
  }

  /**
   * 获取搜索结果
   */
  fun getSearchTopicResult(): LiveData<Resource<List<TopicBean>>> = searchTopicRepertory.topics

  /**
   * 选择话题
   */
  fun selectTopic(topic: TopicBean) {
    topicRepertory.addTopic(topic)
  }

  /**
   * 搜索话题
   */
  fun searchTopics(keyword: String?) {
    searchTopicRepertory.searchTopics(keyword)
  }
}
