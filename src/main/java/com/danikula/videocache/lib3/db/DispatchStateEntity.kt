/*
 * Room row for VideoDispatchState that maps an id to one integer dispatch state.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "VideoDispatchState")
data class DispatchStateEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "dispatch_state")
    val state: Int,) {

    /**
     * Known state values. DispatchDao stores and reads the raw Int, so nothing limits state to
     * these constants.
     */
    companion object {
        const val STATE_UNKNOWN = 0
        const val STATE_OK = 2
        const val STATE_USE_SOURCE_URL = 3
        const val STATE_REDISPATCH_USE_SOURCE_URL = 4
    }

    override fun toString(): String {
        return "DispatchStateEntity(id=$id, state=$state)"
    }
}
