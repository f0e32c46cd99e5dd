/*
 * Converts the upload feed to and from JSON text with Gson for the upload_feed column.
 */
package com.renvozo.community.ui.publish.draft;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;
import com.renvozo.pug.core.PugLog;

public final class UploadFeedConverter {
    @TypeConverter
    public static CommunityUploadFeed fromJson2(String s) {
        CommunityUploadFeed uploadFeed = null;
        try {
            // Null or empty text yields null; text that Gson cannot parse is logged together with
            // the input and also yields null instead of throwing.
            if (s != null && s.length() != 0) {
                uploadFeed = new Gson().fromJson(s, CommunityUploadFeed.class);
            }
        } catch (Exception e) {
            PugLog.recordThrowableFormat("UploadFeedDataConverter", e, s, "");
        }
        return uploadFeed;
    }

    @TypeConverter
    public static String toJson3(CommunityUploadFeed feed) {
        // A null feed maps to null, which the DAO then binds as SQL NULL.
        return feed == null ? null : new Gson().toJson(feed);
    }
}
