/*
 * Keeps recently chosen search tags in the local database and publishes them through the LiveData
 * passed in. Each public call hands its work to BackgroundExecutor, so database access runs off
 * the caller's thread and results reach observers through postValue. loadTags reads tags newest
 * first, addTag refreshes or inserts one and keeps the history at six, and clearTags empties both
 * the LiveData and the table. addTag posts nothing itself, so observers see its change only after
 * a later loadTags.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.database.greendao.TagBeanDao

class HistoryTagRepertory(private val mHistorySearchTags: MediatorLiveData<MutableList<TagBean>>) {
    companion object {
        /**
         * Cap on stored history tags, enforced in saveTag by evicting the oldest row.
         */
        private const val maxCount: Int = 6
    }

    fun clearTags() {
        BackgroundExecutor.execute { -> deleteAll() }
    }

    private fun deleteAll() {
        // Posts a new empty list in place of the one held by the LiveData, so observers receive
        // it cleared; with no value yet, null is posted.
        val value = mHistorySearchTags.value
        mHistorySearchTags.postValue(if (value == null) null else mutableListOf<TagBean>())
        val db = CommunityDatabase.getInstance()
        // The delete has no where clause, so it removes every row of the tag table.
        db.daoSession
                .tagBeanDao
                .queryBuilder()
                .buildDelete()
                .executeDeleteWithoutDetachingEntities()
    }

    fun loadTags() {
        BackgroundExecutor.execute { -> reloadTags() }
    }

    private fun reloadTags() {
        var list = queryTags()
        // Marks the loaded tags with type 2 before posting; HotTagRepertory uses 1 for its tags.
        StatisticsTagBean.setTagsFromType(list, 2)
        mHistorySearchTags.postValue(list)
    }

    private fun queryTags(): MutableList<TagBean>? {
        val db = CommunityDatabase.getInstance()
        // Newest first by SelectTime; saveTag relies on this order so that the last element is the
        // oldest.
        return db.daoSession.tagBeanDao.queryBuilder().orderDesc(TagBeanDao.Properties.SelectTime).list()
    }

    fun addTag(newTag: TagBean) {
        BackgroundExecutor.execute { -> saveTag(newTag) }
    }

    private fun saveTag(newTag: TagBean) {
        val list = queryTags()
        val db = CommunityDatabase.getInstance()
        val tagBeanDao = db.daoSession.tagBeanDao
        // A null query result ends the call without saving the tag.
        if (list == null) return
        var contain = false
        for (i in 0 until list.size) {
            // Matches by tagName only; a null name never matches, so a tag without a name is
            // always inserted as a new row.
            if (list[i].tagName != null && newTag.tagName != null && list[i].tagName == newTag.tagName) {
                contain = true
                list[i].selectTime = System.currentTimeMillis()
                tagBeanDao.update(list[i])
                break
            }
        }
        if (!contain) {
            // Example: with six tags stored, the one at index 5 (oldest) is deleted before the
            // insert, keeping the count at six. Only equality is checked, so a larger list is not
            // trimmed.
            if (list.size == maxCount) {
                tagBeanDao.delete(list[maxCount - 1])
            }
            newTag.selectTime = System.currentTimeMillis()
            tagBeanDao.insert(newTag)
        }
    }
}
