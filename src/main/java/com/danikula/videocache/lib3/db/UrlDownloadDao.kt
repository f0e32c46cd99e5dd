package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * The last url each cached file was downloaded from.
 */
@Keep
@Dao
interface UrlDownloadDao {

    /**
     * The url stored for this id, or null when none is.
     */
    @Query("select url from url_download_info where id=:id limit 0,1")
    fun getUrlDownload(id: String): String?

    @Query("delete from url_download_info where id=:id")
    fun delete(id: String)

    @Query("delete from url_download_info")
    fun deleteAll()

    @Insert
    fun addUrlDownloadInfo(urlDownloadEntity: UrlDownloadEntity)
}
