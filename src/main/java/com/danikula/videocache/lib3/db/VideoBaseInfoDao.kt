package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Length, mime type and urls of each cached video, by id.
 */
@Keep
@Dao
interface VideoBaseInfoDao {

    @Query("select * from video_base_info where id=:id limit 0,1")
    fun getOne(id: String): VideoInfoEntity?

    @Insert
    fun insert(videoInfoEntity: VideoInfoEntity)

    @Update
    fun update(videoInfoEntity: VideoInfoEntity)

    @Query("delete from video_base_info")
    fun deleteAll()
}
