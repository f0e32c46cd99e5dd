/*
 * Room data access for two tables keyed by id: dispatch_result, which holds one JSON string per
 * id, and VideoDispatchState, which holds one integer state per id. Because id is the primary key,
 * the count queries return 0 or 1. Both insert methods use Room's default conflict strategy, which
 * aborts when the id already exists.
 */
package com.danikula.videocache.lib3.db

import androidx.annotation.Keep
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Keep
@Dao
interface DispatchDao {

    @Query("select count(*) as cc from dispatch_result where id=:id")
    fun countDispatchResult( id: String): Int

    @Query("select count(*) as cc from VideoDispatchState where id=:id")
    fun countDispatchState( id: String): Int


    /**
     * Returns the single matching row, or null when no row has this id.
     */
    @Query("select * from dispatch_result where id=:id limit 0,1")
    fun getDispatchResult( id: String): DispatchResultEntity?

    @Query("update dispatch_result set bean_json=:value where id=:id")
    fun updateDispatchResult( id: String, value:String)

    @Query("delete from dispatch_result where id=:id")
    fun deleteDispatchResult( id: String)

    @Query("delete from dispatch_result ")
    fun deleteDispatchResults()

    @Insert
    fun saveDispatchResult(bean: DispatchResultEntity)


    @Query("select dispatch_state from VideoDispatchState  where id=:id limit 0,1")
    fun getDispatchState( id: String): Int


    @Query("update VideoDispatchState set dispatch_state=:state where id=:id")
    fun updateDispatchState( id: String, state:Int)

    @Query("delete from VideoDispatchState where id=:id")
    fun deleteDispatchState( id: String)

    @Query("delete from VideoDispatchState")
    fun deleteDispatchStates()

    @Insert
    fun saveDispatchState(dispatchStateEntity: DispatchStateEntity)

}
