/*
 * Keeps recently chosen search topics in the shared topic table, marked by the
 * isHistorySelectTopic flag, and publishes them through the LiveData passed in. Every public call
 * runs its work on BackgroundExecutor, and results reach observers through postValue. loadTopics
 * reads flagged topics newest first, addTopic refreshes or inserts one and keeps six, and
 * clearTopics empties the LiveData and deletes flagged rows. addTopic posts nothing itself, so the
 * change shows after a later loadTopics.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.database.greendao.TopicBeanDao

class HistoryTopicRepertory(private val mHistorySearchTopics: MediatorLiveData<MutableList<TopicBean>>) {
    companion object {
        private const val maxCount: Int = 6
    }

    fun clearTopics() {
        BackgroundExecutor.execute { -> deleteAllTopics() }
    }

    private fun deleteAllTopics() {
        val value = mHistorySearchTopics.value
        // Posts a new empty list in place of the one held by the LiveData; with no value yet, null is posted.
        mHistorySearchTopics.postValue(if (value == null) null else ArrayList<TopicBean>())
        val db = CommunityDatabase.getInstance()
        // Only rows flagged as history are deleted, so other topic rows in the same table are
        // kept.
        db.daoSession
                .topicBeanDao
                .queryBuilder()
                .where(TopicBeanDao.Properties.isHistorySelectTopic.eq(true))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities()
    }

    fun loadTopics() {
        BackgroundExecutor.execute { -> reloadTopics() }
    }

    private fun reloadTopics() {
        var list = queryTopics()
        // The query already filters on the flag; this sets it on the in-memory objects before they
        // are posted.
        list?.forEach {
            it.isHistorySelectTopic = true
        }
        mHistorySearchTopics.postValue(list)
    }

    private fun queryTopics(): MutableList<TopicBean>? {
        val db = CommunityDatabase.getInstance()
        // Newest first by selectTime; saveTopic's eviction depends on the last element being the
        // oldest.
        return db.daoSession.topicBeanDao.queryBuilder()
                .where(TopicBeanDao.Properties.isHistorySelectTopic.eq(true))
                .orderDesc(TopicBeanDao.Properties.selectTime).list()
    }

    fun addTopic(topicBean: TopicBean) {
        BackgroundExecutor.execute { -> saveTopic(topicBean) }
    }

    private fun saveTopic(topicBean: TopicBean) {
        val list = queryTopics()
        val db = CommunityDatabase.getInstance()
        val topicBeanDao = db.daoSession.topicBeanDao
        if (list == null) return
        var contain = false
        for (i in 0 until list.size) {
            // Matches by topic_name only; a null name never matches, so such a topic is always
            // inserted anew.
            if (list[i].topic_name != null && topicBean.topic_name != null && list[i].topic_name == topicBean.topic_name) {
                contain = true
                list[i].selectTime = System.currentTimeMillis()
                topicBeanDao.update(list[i])
                break
            }
        }
        if (!contain) {
            // Example: with six history topics, index 5 (oldest) is deleted before the insert,
            // keeping six. A list larger than six is not trimmed.
            if (list.size == maxCount) {
                topicBeanDao.delete(list[maxCount - 1])
            }
            topicBean.selectTime = System.currentTimeMillis()
            // Without this flag the inserted row would be missed by queryTopics and left in place
            // by deleteAllTopics.
            topicBean.isHistorySelectTopic = true
            topicBeanDao.insert(topicBean)
        }
    }
}
