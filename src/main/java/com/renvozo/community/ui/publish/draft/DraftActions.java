/*
 * Static helpers behind DraftDao's unannotated methods. DraftDaoImpl forwards each such call here
 * and passes itself as the dao, so these methods reach the database only through the dao's
 * annotated queries and send analytics back through dao.reportDraftAnalytics. All of them are
 * marked for worker threads because they do blocking database and file work.
 */
package com.renvozo.community.ui.publish.draft;

import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;
import com.renvozo.community.ui.publish.bean.PublishImage;
import com.renvozo.community.ui.publish.bean.PublishVideo;
import com.renvozo.mtcommunity.publish.PublishStore;

import java.io.File;
import java.util.List;

public final class DraftActions {
    @WorkerThread
    public static void deleteDraftById(DraftDao dao, long draftId) {
        // Deletion binds only the _id, so the other fields can be placeholders.
        Draft draft = new Draft(draftId, 0, 0, null);
        dao.deleteDraft(draft);
    }

    @WorkerThread
    public static void deleteDraftAndFiles(DraftDao dao, Draft draft) {
        dao.deleteDraft(draft);
        if (draft.uploadFeed != null) {
            List<PublishImage> imageList = draft.uploadFeed.getImageList();
            if (imageList != null) {
                for (PublishImage image : imageList) {
                    String imageUri = image.getUri();
                    if (!imageUri.startsWith("http")) {
                        new File(imageUri).delete();
                    }
                }
            }
            PublishVideo video = draft.uploadFeed.getVideo();
            if (video != null) {
                String uri = video.getCoverUri();
                if (uri != null && !uri.startsWith("http")) {
                    new File(uri).delete();
                }
            }
        }
    }

    @WorkerThread
    public static void createDraft(DraftDao dao, Long draftId, int draftType,
                                   CommunityUploadFeed feed) {
        // With a draftId of 0 the insert binds NULL and SQLite assigns a new id, while an existing
        // id replaces that row.
        Draft draft = new Draft(draftId, draftType, System.currentTimeMillis(), feed);
        dao.insertDraft(draft);
        dao.reportDraftAnalytics(draftType, feed, false);
    }

    @WorkerThread
    public static void reportDraftAnalytics(DraftDao dao, int draftType,
                                            CommunityUploadFeed feed, boolean truePost) {
        // Only type 0 drafts are reported. The image-count argument is "1" for a video, "0" when
        // there is no image list, and otherwise the list size; for example, three images give "3".
        if (draftType == 0) {
            FeedEventReporter.buildPublishFeedParams(feed.isVideo(),
                    feed.isVideo() ? "1" : feed.getImageList() == null ? "0" : String.valueOf(feed.getImageList().size()),
                    !TextUtils.isEmpty(feed.getText()),
                    feed.getLocation() == null ? null : feed.getLocation().getLocationId(),
                    truePost,
                    PublishStore.INSTANCE.getPublishType());
        }
    }

    @WorkerThread
    public static void saveDraft(DraftDao dao, Long draftId, int draftType,
                                 CommunityUploadFeed feed) {
        // Goes through updateDraft with truePost false, so a stored type 1 draft keeps its feed
        // here too.
        dao.updateDraft(draftId, draftType, feed, false);
    }

    @WorkerThread
    public static void updateDraft(DraftDao dao, Long draftId, int draftType,
                                   CommunityUploadFeed feed, boolean truePost) {
        // Reads the stored row first so its type is known before it is overwritten.
        Draft existDraft = dao.getDraftById(draftId);
        // A stored draft of type 1 keeps its own feed
        if (existDraft != null) {
            if (existDraft.draftType == 1) {
                feed = existDraft.uploadFeed;
            }
        }
        // The update matches on _id only, so it writes nothing if no row has this id, though
        // analytics still run; the stored uid is replaced with the current login's uid.
        Draft draft = new Draft(draftId, draftType, System.currentTimeMillis(), feed);
        dao.updateDrafts(draft);

        // Reports the feed that was actually written, which may be the stored one that was kept.
        dao.reportDraftAnalytics(draftType, feed, truePost);
    }
}
