/*
 * Room entity for one row of the draft table, with the upload feed stored as JSON text through
 * UploadFeedConverter. Every field is final except userId, which the constructor fills from the
 * current login and which DraftDaoImpl overwrites with the stored uid after reading a row. equals
 * and hashCode both cover all five columns, so two drafts match only when id, feed, time, type and
 * uid all agree.
 */
package com.renvozo.community.ui.publish.draft;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import java.util.Objects;

@Entity(tableName = "draft")
@TypeConverters(UploadFeedConverter.class)
public class Draft {
    /**
     * Uses type 0, the current time and no feed; a draftId of 0 lets insertion assign a fresh id,
     * because the insert binds 0 as NULL.
     */
    public static Draft createEmpty(long draftId) {
        return new Draft(draftId, 0, System.currentTimeMillis(), null);
    }

    @ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    public final long draftId;

    @ColumnInfo(name = "upload_feed")
    public final CommunityUploadFeed uploadFeed;

    @ColumnInfo(name = "update_time")
    public final long updateTime;

    @ColumnInfo(name = "draft_type")
    public final int draftType;

    /**
     * Not final so that a loaded row can carry the uid read from the database instead of the
     * current user's.
     */
    @ColumnInfo(name = "uid")
    public long userId;

    public Draft(long draftId, int draftType, long updateTime,
                 CommunityUploadFeed uploadFeed) {
        this.userId = AccountLoginHelper.getCurrentUid();
        this.draftId = draftId;
        this.uploadFeed = uploadFeed;
        this.updateTime = updateTime;
        this.draftType = draftType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Draft)) {
            return false;
        }
        Draft draft = (Draft) obj;
        if (this.draftId != draft.draftId) {
            return false;
        }
        if (this.updateTime != draft.updateTime) {
            return false;
        }
        if (this.draftType != draft.draftType) {
            return false;
        }
        if (draft.userId != this.userId) {
            return false;
        }
        return Objects.equals(this.uploadFeed, draft.uploadFeed);
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the fields
        // with the usual 31 multiplier.
        int result = (int) (draftId ^ (draftId >>> 32));
        result = 31 * result + (uploadFeed != null ? uploadFeed.hashCode() : 0);
        result = 31 * result + (int) (updateTime ^ (updateTime >>> 32));
        result = 31 * result + draftType;
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        return result;
    }
}
