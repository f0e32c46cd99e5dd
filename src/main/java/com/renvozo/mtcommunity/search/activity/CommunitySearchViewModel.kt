/*
 * Holds the state of the community search screen in five MediatorLiveData holders, each handed at
 * construction to a repertory that fills it. UI code calls the load, add, remove and clear
 * methods, which each forward to one repertory call, and observes results through the getters.
 * Except for the history list of plain strings, every holder wraps its payload in Resource.
 */
package com.renvozo.mtcommunity.search.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.common.bean.HotSearchAdBean
import com.renvozo.mtcommunity.common.bean.HotSearchBean
import com.renvozo.mtcommunity.common.bean.RecommendTopicBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.search.repertory.HotSearchAdRepertory
import com.renvozo.mtcommunity.search.repertory.HotSearchRepertory
import com.renvozo.mtcommunity.search.repertory.RecommendTopicRepertory
import com.renvozo.mtcommunity.search.repertory.RecommendUserRepertory
import com.renvozo.mtcommunity.search.repertory.SearchHistoryRepertory


/**
 * The getters return the holders typed as LiveData, whose setValue and postValue are protected, so
 * observers can read but not publish. This class never writes the holders itself; values come from
 * the repertories it hands them to.
 */
class CommunitySearchViewModel : ViewModel() {

  /**
   * Each holder is declared before the repertory that receives it, because Kotlin runs property
   * initializers in order; swapping a pair would pass the repertory a holder that is still null.
   */
  private val searchWords = MediatorLiveData<List<String>>()
  private val searchWordRepertory = SearchHistoryRepertory(searchWords)
  private val hotSearches = MediatorLiveData<Resource<List<HotSearchBean>>>()
  private val hotSearchRepertory = HotSearchRepertory(hotSearches)
  private val hotSearchAd = MediatorLiveData<Resource<HotSearchAdBean>>()
  private val hotSearchAdRepertory = HotSearchAdRepertory(hotSearchAd)
  private val recommendUsers = MediatorLiveData<Resource<List<RecommendUserBean>>>()
  private val recommendUserRepertory = RecommendUserRepertory(recommendUsers)
  private val recommendTopics = MediatorLiveData<Resource<List<RecommendTopicBean>>>()
  private val recommendTopicRepertory = RecommendTopicRepertory(recommendTopics)

  /**
   * 加载搜索历史
   */
  fun loadSearchWords() {
    searchWordRepertory.load()
  }

  /**
   * 移除一个搜索词
   */
  fun removeSearchWord(searchWord: String) {
    searchWordRepertory.remove(searchWord)
  }


  /**
   * 添加一个搜索历史
   */
  fun addSearchWord(searchWord: String) {
    searchWordRepertory.add(searchWord)
  }

  /**
   * 清空历史搜索
   */
  fun clearSearchWords() {
    searchWordRepertory.clear()
  }

  /**
   * 加载热门搜索
   */
  fun loadHotSearches() {
    hotSearchRepertory.load()
  }

  /**
   * 加载热门搜索广告
   */
  fun loadHotSearchAd() {
    hotSearchAdRepertory.load()
  }

  /**
   * 加载推荐话题
   */
  fun loadRecommendTopics(recommendUsedTopic: Boolean) {
    // The flag goes to the repertory unchanged, and this class does not read it.
    recommendTopicRepertory.load(recommendUsedTopic)
  }

  /**
   * 历史搜索
   */
  fun getSearchWords(): LiveData<List<String>> = searchWords

  /**
   * 热门搜索广告
   */
  fun getHotSearchAd(): LiveData<Resource<HotSearchAdBean>> = hotSearchAd

  /**
   * 热门搜索
   */
  fun getHotSearches(): LiveData<Resource<List<HotSearchBean>>> = hotSearches

  /**
   * 推荐话题
   */
  fun getRecommendTopics(): LiveData<Resource<List<RecommendTopicBean>>> = recommendTopics

  /**
   * 推荐用户
   */
  fun getRecommendUsers(): LiveData<Resource<List<RecommendUserBean>>> = recommendUsers
}
