/*
 * Stores video cache records in a Room database: dispatch results and states, per-video info, and
 * the last download URL per id. Each public method takes one shared lock around its database work,
 * so calls from different threads run one at a time. Video info reads first check an in-memory LRU
 * cache of up to 20 entries, which the save and clear methods keep in step with the table.
 */
package app.videocache

import android.content.Context
import androidx.collection.LruCache
import androidx.room.Room
import com.danikula.videocache.lib3.db.DispatchResultEntity
import com.danikula.videocache.lib3.db.DispatchStateEntity
import com.danikula.videocache.lib3.db.UrlDownloadEntity
import com.danikula.videocache.lib3.db.VideoCache3DB
import com.danikula.videocache.lib3.db.VideoInfoEntity
import util.ChaosLog

object VideoCacheStore {

    /**
     * Guards the database field, every DAO call and entityCache together.
     */
    private val lock = Any()

    /**
     * Built on the first call to getDatabase and not replaced afterwards.
     */
    private var database: VideoCache3DB? = null

    /**
     * Holds at most 20 video info entries by id and drops the least recently used first.
     */
    private val entityCache: LruCache<String, VideoInfoEntity> = LruCache(20)

    /**
     * Empties all four record kinds and then the cache, so no later read returns deleted video
     * info. Database errors here are not caught.
     */
    @JvmStatic
    fun clearAll(context: Context) {
        synchronized(lock) {
            ChaosLog.info("clear all db start")
            val dispatchDao = getDatabase(context).getDispatchDao()
            dispatchDao.deleteDispatchResults()
            dispatchDao.deleteDispatchStates()
            getDatabase(context).getVideoBaseInfoDao().deleteAll()
            getDatabase(context).getUrlDownloadDao().deleteAll()
            entityCache.evictAll()
            ChaosLog.info("clear all db success")
        }
    }

    /**
     * A null id is logged and otherwise ignored.
     */
    @JvmStatic
    fun deleteDispatchResult2(context: Context, id: String?) {
        ChaosLog.info("deleteDispatchResult -> $id ")
        if (id != null) {
            synchronized(lock) {
                getDatabase(context).getDispatchDao().deleteDispatchResult(id)
            }
        }
    }

    /**
     * A cache hit skips the database. A row found in the table is cached, but a missing row is
     * not, so each lookup for it queries again.
     */
    @JvmStatic
    fun getVideoInfo(context: Context, id: String?): VideoInfoEntity? {
        if (id == null) {
            return null
        }
        synchronized(lock) {
            var entityCache = entityCache.get(id)

            if (entityCache == null) {

                val one = getDatabase(context).getVideoBaseInfoDao().getOne(id)

                if (one != null) {
                    entityCache = one
                    this.entityCache.put(id, entityCache)
                }
            }
            return entityCache
        }
    }

    /**
     * This method takes no lock itself, but every caller already holds the lock, so only one
     * database is ever built. It uses the application context, and it allows main-thread queries.
     */
    private fun getDatabase(context: Context): VideoCache3DB {
        val database = database
        if (database != null) {
            return database
        }

        return Room
            .databaseBuilder(context.applicationContext, VideoCache3DB::class.java, "Lib3DB")
            .allowMainThreadQueries()
            .enableMultiInstanceInvalidation()
            .build()
            .also {
                this@VideoCacheStore.database = it
            }
    }

    @JvmStatic
    fun getDispatchResult2(context: Context, id: String?): DispatchResultEntity? {
        return if (id != null) {
            synchronized(lock) {
                getDatabase(context).getDispatchDao().getDispatchResult(id)
            }
        } else {
            null
        }
    }

    /**
     * Returns 0 for a null id.
     */
    @JvmStatic
    fun getDispatchState2(context: Context, id: String?): Int {
        return synchronized(lock) {
            if (id != null) {
                getDatabase(context).getDispatchDao().getDispatchState(id)
            } else {
                0
            }
        }
    }

    /**
     * Returns null for a null id. The URL is logged even when the lookup finds none.
     */
    @JvmStatic
    fun getLastDownloadUrl(context: Context, id: String?): String? {
        return if (id != null) {
            synchronized(lock) {
                val urlDownload = getDatabase(context).getUrlDownloadDao().getUrlDownload(id)
                ChaosLog.debug("fileName:$id getLastDownloadUrl:$urlDownload")
                return urlDownload
            }
        } else {
            null
        }
    }

    /**
     * Replaces any stored result with the same id by deleting and then inserting. Any failure is
     * swallowed.
     */
    @JvmStatic
    fun saveDispatchResult2(context: Context, dispatchResultEntity: DispatchResultEntity) {
        synchronized(lock) {
            try {
                getDatabase(context).getDispatchDao().deleteDispatchResult(dispatchResultEntity.id)
                getDatabase(context).getDispatchDao().saveDispatchResult(dispatchResultEntity)
            } catch (ignored: Throwable) {
                // failures are silently ignored
            }
        }
    }


    /**
     * The cache entry is dropped first, so a failed write leaves reads going to the table. An
     * existing row keeps its other columns and takes only length, mime, url and sourceUrl from the
     * new entity. The cache then holds the passed entity.
     */
    @JvmStatic
    fun saveVideoInfo(context: Context, videoInfoEntity: VideoInfoEntity) {
        synchronized(lock) {
            try {
                entityCache.remove(videoInfoEntity.id)

                val oldInfo = getDatabase(context).getVideoBaseInfoDao().getOne(videoInfoEntity.id)
                if (oldInfo != null) {
                    oldInfo.length = videoInfoEntity.length
                    oldInfo.mime = videoInfoEntity.mime
                    oldInfo.url = videoInfoEntity.url
                    oldInfo.sourceUrl = videoInfoEntity.sourceUrl

                    getDatabase(context).getVideoBaseInfoDao().update(oldInfo)
                } else {
                    getDatabase(context).getVideoBaseInfoDao().insert(videoInfoEntity)
                }

                entityCache.put(videoInfoEntity.id, videoInfoEntity)

            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Upserts by counting rows: a count above 0 updates the state, and otherwise a row is
     * inserted. A null id does nothing.
     */
    @JvmStatic
    fun saveDispatchState2(context: Context, id: String?, state: Int) {
        if (id != null) {
            synchronized(lock) {
                if (getDatabase(context).getDispatchDao().countDispatchState(id) > 0) {
                    getDatabase(context).getDispatchDao().updateDispatchState(id, state)
                } else {
                    getDatabase(context).getDispatchDao().saveDispatchState(DispatchStateEntity(id, state))
                }
            }
        }
    }

    /**
     * Deletes and then inserts. If the insert fails after the delete, the id is left with no
     * stored URL.
     */
    @JvmStatic
    fun saveLastDownloadUrl(context: Context, urlDownloadEntity: UrlDownloadEntity) {
        synchronized(lock) {
            try {
                getDatabase(context).getUrlDownloadDao().run {
                    delete(urlDownloadEntity.id)
                    addUrlDownloadInfo(urlDownloadEntity)
                    ChaosLog.debug("setLastDownloadUrl $urlDownloadEntity")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                ChaosLog.error("setLastDownloadUrl fail." + e.message)
            }
        }
    }
}
