/*
 * Room row in video_base_info describing one video by id: content length, a nullable MIME type, a
 * source URL and a URL. Every field except id is mutable. Because length is an Int, it holds at
 * most 2147483647.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "video_base_info")
data class VideoInfoEntity (
    @PrimaryKey val id: String,
    @ColumnInfo(name = "content_length") var length: Int,
    @ColumnInfo(name = "mime") var mime: String?,
    @ColumnInfo(name = "source_url") var sourceUrl: String,
    @ColumnInfo(name = "url") var url: String) {
    override fun toString(): String {
        return "source:$sourceUrl,id:$id,content-length:$length,mime:$mime,url:$url"
    }
}
