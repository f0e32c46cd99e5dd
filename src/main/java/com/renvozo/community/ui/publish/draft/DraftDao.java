/*
 * Room data access interface for the draft table. It declares annotated queries for paged, live
 * and single-row reads, plus insert, update and delete. It also declares unannotated operations
 * that DraftDaoImpl forwards to DraftActions. Every method except the two observable reads is
 * marked @WorkerThread.
 */
package com.renvozo.community.ui.publish.draft;

import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;
import androidx.room.Update;

import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;

import java.util.List;

@Dao
@TypeConverters(UploadFeedConverter.class)
public interface DraftDao {
    /**
     * Type 0 drafts, newest first, loaded page by page on demand.
     */
    @Query("select * from draft where draft_type = 0 order by update_time desc")
    DataSource.Factory<Integer, Draft> getDraftFactory();

    /**
     * Type 1 drafts for one user, oldest first; the LiveData runs the query again after changes to
     * the draft table.
     */
    @Query("select * from draft where draft_type=1 and uid=:uid order by update_time asc")
    LiveData<List<Draft>> getDraftsLiveData(long uid);

    /**
     * Returns null when no row has the given id.
     */
    @WorkerThread
    @Query("select * from draft where _id =:draftId")
    @TypeConverter
    Draft getDraftById(Long draftId);

    @WorkerThread
    @Delete
    void deleteDraft(Draft draft);

    /**
     * REPLACE overwrites any existing row with the same _id.
     */
    @WorkerThread
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDraft(Draft draft);

    @WorkerThread
    @Update
    void updateDrafts(Draft... drafts);

    @WorkerThread
    void deleteDraftAndFiles(Draft draft);

    @WorkerThread
    void saveDraft(Long draftId, int draftType, CommunityUploadFeed feed);

    @WorkerThread
    void reportDraftAnalytics(int draftType, CommunityUploadFeed feed, boolean truePost);

    @WorkerThread
    void deleteDraftById(long draftId);

    @WorkerThread
    void createDraft(Long draftId, int draftType, CommunityUploadFeed feed);

    @WorkerThread
    void updateDraft(Long draftId, int draftType, CommunityUploadFeed feed, boolean truePost);
}
