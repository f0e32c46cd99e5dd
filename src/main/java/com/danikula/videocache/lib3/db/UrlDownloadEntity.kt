/*
 * Room row in url_download_info that pairs an id with a url. Both fields are immutable, and id is
 * the primary key.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "url_download_info")
data class UrlDownloadEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "url") val url: String) {
    override fun toString(): String {
        return "UrlDownloadEntity=> id:$id , url:$url "
    }
}
