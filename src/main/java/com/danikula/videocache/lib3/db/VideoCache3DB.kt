/*
 * Room database at schema version 1 covering four entity tables and exposing three DAOs. Room
 * generates the implementation of this abstract class and its DAO getters.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.Database
import androidx.room.RoomDatabase

@Keep
@Database(entities = [DispatchResultEntity::class,
    DispatchStateEntity::class,
    UrlDownloadEntity::class,
    VideoInfoEntity::class], version = 1)
abstract class VideoCache3DB : RoomDatabase() {
    abstract fun getDispatchDao(): DispatchDao
    abstract fun getUrlDownloadDao(): UrlDownloadDao
    abstract fun getVideoBaseInfoDao(): VideoBaseInfoDao
}
