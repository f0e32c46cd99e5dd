/*
 * Room row for dispatch_result, keyed by id. Only json is mutable, and it is the column that
 * DispatchDao.updateDispatchResult rewrites. toString leaves out networkType.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "dispatch_result")
data class DispatchResultEntity (
    @PrimaryKey val id: String,
    @ColumnInfo(name = "bean_json") var json: String?,
    @ColumnInfo(name = "network_type") val networkType: Int) {

    override fun toString(): String {
        return "id:$id,bean_json:$json"
    }
}
