/*
 * Turns user actions on feeds, comments, shares, follows, music, search, publishing and popups
 * into named analytics events. Each report method builds an ordered list of EventParam.Param
 * key/value pairs from its arguments or from a FeedBean. It then hands that list to the singleton
 * PageTracker, either through trackEventFull, which also takes the page segments segC and segD, or
 * through trackEventWithId, which does not. Shared helpers (getFeedType, getFeedMediaValue,
 * getFollowInfo) derive feed fields, so many events report feed_type and feed_cnt the same way.
 * The shared state is a per-feed-type refresh counter used by reportRefreshFeed and the two
 * SpmIndexState indexes. Page segments can also be stored as view tags and found again by walking
 * up the view's parent chain.
 */
package com.renvozo.analyticswrapper;

import android.text.TextUtils;
import android.view.View;

import com.renvozo.framework.R;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.ExposeInfo;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.MusicBean;
import com.renvozo.mtcommunity.common.bean.StatisticsFeedBean;
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every member is static, so all callers share refreshCounts and the SpmIndexState indexes;
 * nothing here creates an instance.
 */
public class FeedEventReporter {

    public static boolean enabled = true;
    public static int sequence;

    /**
     * Maps a feed type to the refresh number it will report next; a missing key means the next
     * number is 1. Only nextRefreshNumber writes it; getRefreshNumber only reads it.
     */
    public static HashMap<Integer, Integer> refreshCounts = new HashMap<>();


    /**
     * Numeric arguments become text through String.valueOf, so type 3 and duration 1500 are sent
     * as "3" and "1500". String arguments pass through unchanged and may be null. The params keep
     * the order duration, type, music_id, music_source, feed_id, and both segments come from the
     * caller.
     */
    public static void reportMusicPlay(int type, long duration, String id, String musicSource, String feedId, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param param1 = new EventParam.Param("duration", String.valueOf(duration));
        EventParam.Param param2 = new EventParam.Param("type", String.valueOf(type));
        EventParam.Param param3 = new EventParam.Param("music_id", id);
        EventParam.Param param4 = new EventParam.Param("music_source", musicSource);
        EventParam.Param param5 = new EventParam.Param("feed_id", feedId);
        params.add(param1);
        params.add(param2);
        params.add(param3);
        params.add(param4);
        params.add(param5);
        PageTracker.getInstance().trackEventFull("music_play"
                , segC
                , segD
                , 1, 9999, 0L, 1, params);
    }

    /** A text video leaves the design page for publishing; its length goes with it. */
    public static void reportTextVideoSave(int durationMs) {
        // Unlike most reporters here, this passes the fixed segC "middle" and a null segD instead
        // of taking segments from the caller.
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("duration", String.valueOf(durationMs)));
        PageTracker.getInstance().trackEventFull("text_video_save", "middle", null, 1, 9999, 0L, 1, params);
    }

    /**
     * Uses the same fixed "middle" segC as the text-video event, with segD supplied by the caller;
     * feed_id and action are sent even when empty.
     */
    public static void reportFeedTextChange(String feedId, String action, String segD) {
        EventParam.Param id = new EventParam.Param("feed_id", feedId);
        EventParam.Param act = new EventParam.Param("action", action);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(act);
        PageTracker.getInstance().trackEventFull("feed_text_change", "middle", segD, 1, 9999, 0L, 1, params);
    }

    /**
     * The feed block is optional: with a null feed only comment_from and comment_type are sent, so
     * the click is still recorded. feed_cnt and feed_type come from getFeedMediaValue and
     * getFeedType; an 8.5-second video gives "8500" and "1". comment_type is "0" for a first-level
     * comment and "1" otherwise.
     */
    public static void reportCommentPublishClick(FeedBean feed, boolean isFirstLevel, int from) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(scm);
            params.add(count);
            params.add(type);
        }
        EventParam.Param comment_from = new EventParam.Param("comment_from", String.valueOf(from));
        EventParam.Param comment_type = new EventParam.Param("comment_type", isFirstLevel ? "0" : "1");
        params.add(comment_from);
        params.add(comment_type);
        PageTracker.getInstance().trackEventWithId(1, 9999, "comment_publish_click", 0L, 1, params);
    }

    /**
     * Uses the same feed block and comment_type encoding as the click event. reason turns the
     * error code -1 into the fixed text "nonetwork" and sends any other code as decimal text, so
     * 40001 becomes "40001". The fifth tracker argument is 0 here, where the click and success
     * events pass 1.
     */
    public static void reportCommentPublishFail(FeedBean feed, boolean isFirstLevel, long errorCode, int from) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(scm);
            params.add(count);
            params.add(type);
        }
        EventParam.Param comment_from = new EventParam.Param("comment_from", String.valueOf(from));
        EventParam.Param reason = new EventParam.Param("reason", errorCode == -1 ? "nonetwork" : String.valueOf(errorCode));
        EventParam.Param comment_type = new EventParam.Param("comment_type", isFirstLevel ? "0" : "1");
        params.add(comment_from);
        params.add(reason);
        params.add(comment_type);
        PageTracker.getInstance().trackEventWithId(1, 9999, "comment_publish_fail", 0L, 0, params);
    }

    /**
     * Passes empty strings for both reply ids, so the detail method's non-empty checks leave out
     * reply_comment_id and first_reply_comment_id.
     */
    public static void reportCommentPublishSuccess(FeedBean feed, boolean isFirstLevel, int from, String commentId) {
        reportCommentPublishSuccessDetail(feed, isFirstLevel, from, commentId, "", "");
    }

    /**
     * A reply id counts as absent when it is empty, null or equal to "-1".
     */
    public static void reportCommentPublishSuccessDetail(FeedBean feed, boolean isFirstLevel, int from, String commentId, String replyCommentId, String first_reply_comment_id) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(scm);
            params.add(count);
            params.add(type);
        }
        // reply_comment_id is sent only for replies (isFirstLevel false); for a first-level
        // comment it is dropped even when a value is passed.
        if ((!isFirstLevel) && !TextUtils.isEmpty(replyCommentId) && !TextUtils.equals("-1", replyCommentId)) {
            EventParam.Param reply_comment_id = new EventParam.Param("reply_comment_id", replyCommentId);
            params.add(reply_comment_id);
        }
        // first_reply_comment_id has no level check, so it is sent at any level as long as it is
        // non-empty and not "-1".
        if (!TextUtils.isEmpty(first_reply_comment_id) && !TextUtils.equals("-1", first_reply_comment_id)) {
            EventParam.Param reply_comment_id = new EventParam.Param("first_reply_comment_id", first_reply_comment_id);
            params.add(reply_comment_id);
        }
        // comment_id, comment_from and comment_type always come last, after whichever optional
        // feed and reply params were added.
        EventParam.Param comment_id = new EventParam.Param("comment_id", commentId);
        EventParam.Param comment_from = new EventParam.Param("comment_from", String.valueOf(from));
        EventParam.Param comment_type = new EventParam.Param("comment_type", isFirstLevel ? "0" : "1");
        params.add(comment_id);
        params.add(comment_from);
        params.add(comment_type);
        PageTracker.getInstance().trackEventWithId(1, 9999, "comment_publish_success", 0L, 1, params);
    }

    /**
     * The count is sent as given with no range check, so zero or negative values are reported
     * unchanged; the delete event below has the same shape.
     */
    public static void reportPublishPhotoAdd(int cur_feed_cnt) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("cur_feed_cnt", String.valueOf(cur_feed_cnt)));
        PageTracker.getInstance().trackEventWithId(1, 9999, "publish_photo_add", 0L, 0, params);
    }

    public static void reportPublishPhotoDelete(int cur_feed_cnt) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("cur_feed_cnt", String.valueOf(cur_feed_cnt)));
        PageTracker.getInstance().trackEventWithId(1, 9999, "publish_photo_delete", 0L, 0, params);
    }

    /**
     * feed_type is fixed to "0" here, while the long overload below sends "1". When both segments
     * are null the event goes through trackEventWithId with no segments. If only one is null,
     * trackEventFull still receives the other one plus a null.
     */
    public static void reportPublishPhotoSelectComplete(int feed_cnt, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("feed_cnt", String.valueOf(feed_cnt)));
        params.add(new EventParam.Param("feed_type", "0"));
        if (segC == null && segD == null) {
            PageTracker.getInstance().trackEventWithId(1, 9999, "publish_photo_select_complete"
                    , 0L, 0, params);
        } else {
            PageTracker.getInstance().trackEventFull("publish_photo_select_complete"
                    , segC
                    , segD
                    , 1, 9999
                    , 0L, 0, params);
        }
    }

    /**
     * Long counterpart of the int version, with the same event id and the same branch on null
     * segments, but feed_type "1". longToString is String.valueOf, so 30000 is sent as "30000".
     */
    public static void reportPublishPhotoSelectCompleteLong(long feed_cnt, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("feed_cnt", longToString(feed_cnt)));
        params.add(new EventParam.Param("feed_type", "1"));
        if (segC == null && segD == null) {
            PageTracker.getInstance().trackEventWithId(1, 9999, "publish_photo_select_complete"
                    , 0L, 0, params);
        } else {
            PageTracker.getInstance().trackEventFull("publish_photo_select_complete"
                    , segC
                    , segD
                    , 1
                    , 9999
                    , 0L, 0, params);
        }
    }

    /**
     * longToString is plain String.valueOf, so both branches of the source check produce the same
     * decimal text; for example, 12 gives "12". native_publish is always "0".
     */
    public static void reportPublishFeedEditEnter(long feed_cnt, int source, int type) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (source == 0) {
            params.add(new EventParam.Param("feed_cnt", String.valueOf(feed_cnt)));
        } else {
            params.add(new EventParam.Param("feed_cnt", longToString(feed_cnt)));
        }
        params.add(new EventParam.Param("source", String.valueOf(source)));
        params.add(new EventParam.Param("feed_type", String.valueOf(type)));
        params.add(new EventParam.Param("native_publish", "0"));
        PageTracker.getInstance().trackEventWithId(1, 9999, "publish_feed_edit_enter", 0L, 0, params);
    }

    /**
     * All three values arrive as strings and are sent unchanged; both segments are fixed to "0".
     */
    public static void reportPublishEditEnter(String feed_cnt, String source, String type) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("feed_cnt", feed_cnt));
        params.add(new EventParam.Param("source", source));
        params.add(new EventParam.Param("feed_type", type));
        PageTracker.getInstance().trackEventFull("publish_editpage_enter", "0", "0", 1, 9999, 0L, 1, params);
    }

    /**
     * The keyword is sent as given, including an empty or null value; both segments come from the
     * caller.
     */
    public static void reportSearchConfirm(String keyword, String segC, String segD) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        PageTracker.getInstance().trackEventFull("search_confirm", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Both segments are fixed to "0" and the fifth tracker argument is 0, unlike the entry-click
     * event below, which takes caller segments and passes 1.
     */
    public static void reportFeedBubbleClick(String keyword) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        PageTracker.getInstance().trackEventFull("feed_bubble_click", "0", "0", 1, 9999, 0L, 0, params);
    }

    public static void reportFeedEntryClick(String keyword, String segC, String segD) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        PageTracker.getInstance().trackEventFull("feed_entry_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * The tab position is sent as text, so location 2 becomes "2"; reportSearchFeedTabSwitch
     * builds the same single param under a different event id.
     */
    public static void reportSearchTabSwitch(int location) {
        EventParam.Param loc = new EventParam.Param("location", String.valueOf(location));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(loc);
        PageTracker.getInstance().trackEventWithId(1, 9999, "search_tab_switch", 0L, 1, params);
    }

    public static void reportSearchFeedTabSwitch(int location) {
        EventParam.Param loc = new EventParam.Param("location", String.valueOf(location));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(loc);
        PageTracker.getInstance().trackEventWithId(1, 9999, "search_feedtab_switch", 0L, 1, params);
    }

    public static void buildTipParams(int enterType, String tipKeyword) {
        EventParam.Param enter_type = new EventParam.Param("enter_type", String.valueOf(enterType));
        EventParam.Param tip_keyword = new EventParam.Param("tip_keyword", tipKeyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(enter_type);
        params.add(tip_keyword);
    }

    /**
     * Exposure events like this one pass 3 as the first numeric tracker argument, while click
     * events pass 1. The disappear event below also passes 3, with a null param list.
     */
    public static void reportFeedBubbleExposure(String keyword) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        PageTracker.getInstance().trackEventFull("feed_bubble_exp", "0", "0", 3, 9999, 0L, 0, params);
    }

    /** The beauty-team topic dialog was shown; null values are left out. */
    public static void trackBeautyTeamDialogShow(String from, String feedId, String topicName) {
        // Each argument is added only when non-null, so the event carries between zero and three
        // params; empty strings are still sent.
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (from != null) {
            params.add(new EventParam.Param("from", from));
        }
        if (feedId != null) {
            params.add(new EventParam.Param("feed_id", feedId));
        }
        if (topicName != null) {
            params.add(new EventParam.Param("topic_name", topicName));
        }
        PageTracker.getInstance().trackEventFull("beauty_team_dialog_exp", "0", "0", 3, 9999, 0L, 0, params);
    }

    public static void reportFeedBubbleDisappear() {
        // Sends no params at all; a null list goes to the tracker.
        PageTracker.getInstance().trackEventFull("feed_bubble_disappear", "0", "0", 3, 9999, 0L, 0, null);
    }

    /**
     * type and interest_type pass through as strings without checks; the segments come from the
     * caller.
     */
    public static void reportRecommendInterestConfirm(String segC, String segD, String type, String interestType) {

        EventParam.Param typeParam = new EventParam.Param("type", type);
        EventParam.Param interestTypeParam = new EventParam.Param("interest_type", interestType);

        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(typeParam);
        params.add(interestTypeParam);
        PageTracker.getInstance().trackEventFull("recommend_interest_confirm", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Sends an empty, non-null param list; only segC varies, and segD is fixed to "0".
     */
    public static void reportMoreRecommendUser(String segC) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        PageTracker.getInstance().trackEventFull("more_recommend_user", segC, "0", 1, 9999, 0L, 1, params);
    }

    /**
     * The event id depends on success: "search_success" or "search_fail". duration is attached
     * only on success, so a failed 800 ms search sends just the keyword.
     */
    public static void reportSearchResult(String keyword, boolean success, long time) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        if (success) {
            params.add(new EventParam.Param("duration", time + ""));
        }
        PageTracker.getInstance().trackEventWithId(1, 9999, success ? "search_success" : "search_fail", 0L, 1, params);

    }

    /**
     * Delegates with an empty feedId, so the detail method reports feed_id as the literal text
     * "NULL".
     */
    public static void reportUserClick(long userId, String user, String scm, String segC, String segD) {
        reportUserClickDetail(userId, user, "", scm, segC, segD);
    }

    /**
     * The third parameter, named segc, is sent as the scm value, while segC and segD are the page
     * segments.
     */
    public static void reportUserClickRemove(long userId, String user, String segc, String segC, String segD) {
        EventParam.Param id = new EventParam.Param("user_id", String.valueOf(userId));
        EventParam.Param name = new EventParam.Param("user", user);
        EventParam.Param scm = new EventParam.Param("scm", segc);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(name);
        params.add(scm);
        PageTracker.getInstance().trackEventFull("user_click_remove", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * feed_id is always present: the given id when it is non-empty, otherwise the literal text
     * "NULL", so the key is never missing. scm is taken from the segc parameter.
     */
    public static void reportUserClickDetail(long userId, String user, String feedId, String segc, String segC, String segD) {
        EventParam.Param id = new EventParam.Param("user_id", String.valueOf(userId));
        EventParam.Param name = new EventParam.Param("user", user);
        EventParam.Param scm = new EventParam.Param("scm", segc);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(name);
        params.add(scm);
        if (!TextUtils.isEmpty(feedId)) {
            EventParam.Param feed = new EventParam.Param("feed_id", feedId);
            params.add(feed);
        } else {
            EventParam.Param feed = new EventParam.Param("feed_id", "NULL");
            params.add(feed);
        }
        PageTracker.getInstance().trackEventFull("user_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Both letter events pass null segments and send the long user id as decimal text next to the
     * user value.
     */
    public static void reportLetterSendConfirm(long userId, String user) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("user_id", String.valueOf(userId)));
        params.add(new EventParam.Param("user", user));
        PageTracker.getInstance().trackEventFull("letter_send_confirm", null, null, 1, 9999, 0L, 1, params);
    }

    public static void reportLetterSendSuccess(long userId, String user) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("user_id", String.valueOf(userId)));
        params.add(new EventParam.Param("user", user));
        PageTracker.getInstance().trackEventFull("letter_send_success", null, null, 1, 9999, 0L, 1, params);
    }

    /**
     * Returns at once on a null or empty collection. Beans whose toSpmString is null are skipped,
     * and user_cnt counts only the strings kept, so three beans with one null string give "2".
     * When every string is null, no event is sent.
     */
    public static void reportUserExposure(Collection<IExposeBean> users) {
        if (users == null || users.isEmpty()) {
            return;
        }

        ArrayList<EventParam.Param> params = new ArrayList<>();
        ArrayList<String> heads = new ArrayList<>();
        for (IExposeBean bean : users) {
            String spm = bean.toSpmString();
            if (spm != null) {
                heads.add(spm);
            }
        }
        if (!heads.isEmpty()) {
            params.add(new EventParam.Param("heads", heads.toArray(new String[heads.size()])));
            params.add(new EventParam.Param("user_cnt", String.valueOf(heads.size())));
            PageTracker.getInstance().trackEventWithId(3, 9999, "user_exposure_new", 0L, 1, params);
        }
    }

    /**
     * The log call runs before the empty check, so a null or empty list is still logged, with size
     * 0.
     */
    public static void reportExposure(List<IExposeBean> teemo, LinkedHashMap<String, String> extra, String segC, String segD) {
        PugLog.printLevel1Format("Teemo", "reportExposure list=%d extra=%s segC=%s segD=%s",
                teemo != null ? teemo.size() : 0,
                extra != null ? extra.size() : 0,
                segC, segD);
        if (teemo == null || teemo.isEmpty()) {
            return;
        }

        // The first bean chooses the event id and both param keys for the whole batch, so every
        // bean in the list is reported under the first bean's event.
        IExposeBean bean = teemo.get(0);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        for (IExposeBean exposeBean : teemo) {
            String spm = exposeBean.toSpmString();
            if (spm != null) {
                list.add(spm);
            }
        }
        if (!list.isEmpty()) {
            String eventId = bean.genEventId();
            String listKey = bean.genListKey();
            String sizeKey = bean.genSizeKey();
            // committedIndex is reset to -1 only when an event is about to be sent; an empty or
            // all-null list leaves it untouched.
            SpmIndexState.committedIndex = -1;
            params.add(new EventParam.Param(listKey, list.toArray(new String[list.size()])));
            params.add(new EventParam.Param(sizeKey, String.valueOf(list.size())));
            // Extra entries follow the list and size params in the LinkedHashMap's insertion
            // order; entries whose value is empty or null are dropped.
            if (extra != null && extra.size() > 0) {
                for (String key : extra.keySet()) {
                    String value = extra.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        params.add(new EventParam.Param(key, value));
                    }
                }
            }
            // Empty or null segments default to "0" here, whereas most reporters pass segments on
            // exactly as given.
            segC = TextUtils.isEmpty(segC) ? "0" : segC;
            segD = TextUtils.isEmpty(segD) ? "0" : segD;
            PageTracker.getInstance().trackEventFull(eventId, segC, segD, 3, 9999, 0L, 1, params);
        }
    }

    /**
     * Filters null strings the same way reportUserExposure does but sends no count param; an
     * all-null collection sends nothing.
     */
    public static void reportTopicExposure(Collection<IExposeBean> topics) {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        for (IExposeBean bean : topics) {
            String spm = bean.toSpmString();
            if (spm != null) {
                list.add(spm);
            }
        }
        if (!list.isEmpty()) {
            params.add(new EventParam.Param("topics", list.toArray(new String[list.size()])));
            PageTracker.getInstance().trackEventWithId(3, 9999, "topic_exposure_new", 0L, 1, params);
        }
    }

    /**
     * duration goes to the tracker as its long argument rather than as a param. feeds_cnt counts
     * only the non-null strings kept.
     */
    public static void reportFeedView(long duration, List<IExposeBean> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        ArrayList<EventParam.Param> params = new ArrayList<>();
        ArrayList<String> spmList = new ArrayList<>();
        for (IExposeBean bean : list) {
            String spm = bean.toSpmString();
            if (spm != null) {
                spmList.add(spm);
            }
        }
        if (!spmList.isEmpty()) {
            params.add(new EventParam.Param("feeds", spmList.toArray(new String[spmList.size()])));
            params.add(new EventParam.Param("feeds_cnt", String.valueOf(spmList.size())));
            PageTracker.getInstance().trackEventWithId(3, 9999, "feed_view_new", duration, 1, params);
        }
    }

    /**
     * Returns without an event when feed is null. like_type is the int as text, and is_first is
     * "1" or "0" from the flag.
     */
    public static void reportLikeClick(FeedBean feed, int type, boolean isFirst, String segC, String segD) {
        if (feed == null) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
        EventParam.Param media_type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        EventParam.Param like_type = new EventParam.Param("like_type", String.valueOf(type));
        EventParam.Param first = new EventParam.Param("is_first", isFirst ? "1" : "0");
        params.add(id);
        params.add(scm);
        params.add(count);
        params.add(media_type);
        params.add(like_type);
        params.add(first);
        PageTracker.getInstance().trackEventFull("like_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Sends only feed_id, feed_type and like_type; there is no scm or feed_cnt, unlike the click
     * event.
     */
    public static void reportLikeSuccess(FeedBean feed, int type, String segC, String segD) {
        if (feed == null) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param media_type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        EventParam.Param like_type = new EventParam.Param("like_type", String.valueOf(type));
        params.add(id);
        params.add(media_type);
        params.add(like_type);
        PageTracker.getInstance().trackEventFull("like_success", segC, segD, 1, 9999, 0L, 1, params);
    }


    /**
     * Returns without an event for a null feed; the feed values come from the same helpers the
     * click event uses.
     */
    public static void reportLikeCancel(FeedBean feed, String segC, String segD) {
        if (feed == null) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
        EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        EventParam.Param like_type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        params.add(id);
        params.add(count);
        params.add(type);
        params.add(like_type);
        PageTracker.getInstance().trackEventFull("like_cancel", segC, segD, 1, 9999, 0L, 1, params);
    }

    public static void buildStatisticsFeedParams(HashSet<BaseBean> Beans) {
        if(Beans == null || Beans.isEmpty()){
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        ArrayList<String> spmList = new ArrayList<>();
        for (BaseBean item : Beans) {
            if (item instanceof StatisticsFeedBean) {
                StatisticsFeedBean feedBean = (StatisticsFeedBean) item;
                String spm = feedBean.toSpmString();
                // A bean is taken only when its cur_spm is set and its spm string is non-null.
                // cur_spm is then set to null, so the same bean is not picked up again on a later
                // pass.
                if (feedBean.getCur_spm() != null && spm != null) {
                    spmList.add(spm);
                    feedBean.setCur_spm(null);
                }

            }
        }
        if (!spmList.isEmpty()) {
            params.add(new EventParam.Param("feeds", spmList.toArray(new String[spmList.size()])));
            params.add(new EventParam.Param("feeds_cnt", String.valueOf(spmList.size())));
        }
    }


    /**
     * A null tag returns without an event, but an empty tag is still sent; both segments are null.
     */
    public static void reportTagClick(String tag) {
        if (tag == null) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param tag_name = new EventParam.Param("tag_name", tag);
        params.add(tag_name);
        PageTracker.getInstance().trackEventFull("tag_click_new", null, null, 1, 9999, 0L, 1, params);
    }

    /**
     * The topic id is sent under the plain key "id", and the name under "topic_name".
     */
    public static void reportTopicClick(String topicName, String topicId, String segc, String segd) {
        EventParam.Param name = new EventParam.Param("topic_name", topicName);
        EventParam.Param id = new EventParam.Param("id", topicId);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(name);
        params.add(id);
        PageTracker.getInstance().trackEventFull("topic_click_new", segc, segd, 1, 9999, 0L, 1, params);
    }

    public static void reportMusicEntryClick(String keyword, String music_id, String segC, String segD) {
        EventParam.Param key = new EventParam.Param("keyword", keyword);
        EventParam.Param id = new EventParam.Param("music_id", music_id);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(key);
        params.add(id);
        PageTracker.getInstance().trackEventFull("music_entry_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * segD is fixed to "0"; only segC and feed_id vary.
     */
    public static void reportSameParagraphClick(String segC, String feed_id) {
        EventParam.Param id = new EventParam.Param("feed_id", feed_id);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        PageTracker.getInstance().trackEventFull("same_paragraph_click", segC, "0", 1, 9999, 0L, 1, params);
    }

    /**
     * Returns for a null feed; otherwise it sends the four standard feed fields with the caller's
     * segments.
     */
    public static void reportCollectClick(FeedBean feed, String segC, String segD) {
        if (feed == null) {
            return;
        }
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
        EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(scm);
        params.add(count);
        params.add(type);
        PageTracker.getInstance().trackEventFull("collect_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Adds favorite_id to the four feed fields and sends through trackEventWithId, so no segments
     * are attached.
     */
    public static void reportCollectSuccess(FeedBean feed, String collectId) {
        if (feed == null) {
            return;
        }
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
        EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        EventParam.Param favorite_id = new EventParam.Param("favorite_id", collectId);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(scm);
        params.add(count);
        params.add(type);
        params.add(favorite_id);
        PageTracker.getInstance().trackEventWithId(1, 9999, "collect_success", 0L, 1, params);
    }


    /**
     * Plain String.valueOf for a long, so -5 becomes "-5".
     */
    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /**
     * The user id arrives as a string and is sent under user_id, after scm.
     */
    public static void reportUserFollowClick(String scm, String user, String segC, String segD) {
        EventParam.Param id = new EventParam.Param("scm", scm);
        EventParam.Param u = new EventParam.Param("user_id", user);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(u);
        PageTracker.getInstance().trackEventFull("user_follow_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * feed_id is added only when non-empty, unlike reportUserClickDetail, which falls back to
     * "NULL"; the cancel-success event below follows the same rule.
     */
    public static void reportUserFollowSuccess(String scm, String user, String segC, String segD, String feed_id) {
        EventParam.Param id = new EventParam.Param("scm", scm);
        EventParam.Param u = new EventParam.Param("user_id", user);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(u);
        if (!TextUtils.isEmpty(feed_id)) {
            EventParam.Param feed = new EventParam.Param("feed_id", feed_id);
            params.add(feed);
        }
        PageTracker.getInstance().trackEventFull("user_follow_success", segC, segD, 1, 9999, 0L, 1, params);
    }

    public static void reportUserFollowCancelClick(String scm, String user, String segC, String segD) {
        EventParam.Param id = new EventParam.Param("scm", scm);
        EventParam.Param u = new EventParam.Param("user_id", user);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(u);
        PageTracker.getInstance().trackEventFull("user_follow_cancel_click", segC, segD, 1, 9999, 0L, 1, params);
    }

    public static void reportUserFollowCancelSuccess(String scm, String user, String segC, String segD, String feed_id) {
        EventParam.Param id = new EventParam.Param("scm", scm);
        EventParam.Param u = new EventParam.Param("user_id", user);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(u);
        if (!TextUtils.isEmpty(feed_id)) {
            EventParam.Param feed = new EventParam.Param("feed_id", feed_id);
            params.add(feed);
        }
        PageTracker.getInstance().trackEventFull("user_follow_cancel_success", segC, segD, 1, 9999, 0L, 1, params);
    }

    /**
     * Passes null segments to the detail method.
     */
    public static void reportShareConfirm(String contentId, String contentType, FeedBean feed, String platform) {
        reportShareConfirmDetail(contentId, contentType, feed, platform, null, null);
    }

    public static void reportShareConfirmDetail(String contentId, String contentType, FeedBean feed, String platform, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param content_id = new EventParam.Param("content_id", contentId);
        EventParam.Param content_type = new EventParam.Param("content_type", contentType);
        params.add(content_id);
        params.add(content_type);
        if (feed != null) {
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            params.add(scm);
            if ("1".equals(contentType) || "0".equals(contentType)) {
                EventParam.Param feed_cnt = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
                params.add(feed_cnt);
            }
        } else {
            EventParam.Param scm = new EventParam.Param("scm", "0.0.0.0");
            params.add(scm);
        }
        EventParam.Param sharePlatform = new EventParam.Param("share_platform", platform);
        params.add(sharePlatform);
        PageTracker.getInstance().trackEventFull("share_confirm",
                segC,
                segD,
                1, 9999, 0L,
                1,
                params);
    }

    /**
     * Applies the same scm and feed_cnt rules as reportShareConfirmDetail, under the share_success
     * event id.
     */
    public static void reportShareSuccess(String contentId, String contentType, FeedBean feed, String platform, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param content_id = new EventParam.Param("content_id", contentId);
        EventParam.Param content_type = new EventParam.Param("content_type", contentType);
        params.add(content_id);
        params.add(content_type);
        if (feed != null) {
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            params.add(scm);
            if ("1".equals(contentType) || "0".equals(contentType)) {
                EventParam.Param feed_cnt = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
                params.add(feed_cnt);
            }
        } else {
            EventParam.Param scm = new EventParam.Param("scm", "0.0.0.0");
            params.add(scm);
        }
        EventParam.Param sharePlatform = new EventParam.Param("share_platform", platform);
        params.add(sharePlatform);
        PageTracker.getInstance().trackEventFull("share_success",
                segC,
                segD,
                1, 9999, 0L,
                1,
                params);
    }

    /**
     * Passes a null shareType, so no share_type param is added.
     */
    public static void reportShareClick(String contentId, String contentType, FeedBean feed) {
        reportShareClickDetail(contentId, contentType, feed, null);
    }

    /**
     * Applies the same scm and feed_cnt rules as the confirm event and adds share_type only when
     * it is non-empty. This goes through trackEventWithId without segments, while
     * reportShareClickWithTarget sends the same event id with segments and without share_type.
     */
    public static void reportShareClickDetail(String contentId, String contentType, FeedBean feed, String shareType) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param content_id = new EventParam.Param("content_id", contentId);
        EventParam.Param content_type = new EventParam.Param("content_type", contentType);
        params.add(content_id);
        params.add(content_type);
        if (feed != null) {
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            params.add(scm);
            if ("1".equals(contentType) || "0".equals(contentType)) {
                EventParam.Param feed_cnt = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
                params.add(feed_cnt);
            }
        } else {
            EventParam.Param scm = new EventParam.Param("scm", "0.0.0.0");
            params.add(scm);
        }
        if (!TextUtils.isEmpty(shareType)) {
            EventParam.Param shareTypeParam = new EventParam.Param("share_type", shareType);
            params.add(shareTypeParam);
        }
        PageTracker.getInstance().trackEventWithId(1, 9999, "share_click", 0L, 1, params);
    }

    /**
     * The feed id is sent exactly as given.
     */
    public static void reportDownloadCancel(String feedId) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(new EventParam.Param("feed_id", feedId));
        PageTracker.getInstance().trackEventWithId(1, 9999, "download_cancel", 0L, 1, params);
    }

    public static void reportShareClickWithTarget(String contentId, String contentType, FeedBean feed, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param content_id = new EventParam.Param("content_id", contentId);
        EventParam.Param content_type = new EventParam.Param("content_type", contentType);
        params.add(content_id);
        params.add(content_type);
        if (feed != null) {
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            params.add(scm);
            if ("1".equals(contentType) || "0".equals(contentType)) {
                EventParam.Param feed_cnt = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
                params.add(feed_cnt);
            }
        } else {
            EventParam.Param scm = new EventParam.Param("scm", "0.0.0.0");
            params.add(scm);
        }
        PageTracker.getInstance().trackEventFull("share_click",
                segC,
                segD,
                1, 9999, 0L,
                1,
                params);
    }

    /**
     * Three entry points lead to reportThumbnailClickDetail: this one with no keyword and no
     * shadow flag, the keyword variant, and the shadow variant.
     */
    public static void reportThumbnailClick(FeedBean feed, String segC, String segD) {
        reportThumbnailClickWithKeyword(feed, segC, segD, null);
    }

    public static void reportShadowThumbnailClick(FeedBean feed, String segC, String segD, boolean shadow) {
        reportThumbnailClickDetail(feed, segC, segD, null, shadow);
    }

    public static void reportThumbnailClickWithKeyword(FeedBean feed, String segC, String segD, String keyword) {
        reportThumbnailClickDetail(feed, segC, segD, keyword, false);
    }

    /**
     * feed and its ExposeInfo must be non-null, since both are dereferenced without checks.
     * follow_info comes from getFollowInfo, and front_show is always the text "NULL".
     */
    private static void reportThumbnailClickDetail(FeedBean feed, String segC, String segD, String keyword, boolean shadow) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param feedId = new EventParam.Param("feed_id", feed.getFeed_id());
        params.add(feedId);
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        params.add(scm);
        EventParam.Param feedType = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        params.add(feedType);
        EventParam.Param followInfo = new EventParam.Param("follow_info", String.valueOf(getFollowInfo(feed)));
        params.add(followInfo);
        EventParam.Param frontShow = new EventParam.Param("front_show", "NULL");
        params.add(frontShow);
        ExposeInfo exposeInfo = feed.getExposeInfo();
        int exposeTimes = exposeInfo.mExposeTimes;
        // exp_cnt includes the current exposure: the stored count plus one, so mExposeTimes 2
        // gives "3".
        EventParam.Param expCnt = new EventParam.Param("exp_cnt", String.valueOf(exposeTimes + 1));
        params.add(expCnt);
        if (!TextUtils.isEmpty(keyword)) {
            EventParam.Param keywords = new EventParam.Param("keyword", keyword);
            params.add(keywords);
        }
        // shadow_guiding is only ever "1" and is omitted entirely when shadow is false.
        if (shadow) {
            EventParam.Param shadowGuiding = new EventParam.Param("shadow_guiding", "1");
            params.add(shadowGuiding);
        }
        PageTracker.getInstance().trackEventFull("thumbnail_click",
                segC,
                segD,
                1, 9999, 0L,
                1,
                params);
    }

    /**
     * For when only ids are known: scm and follow_info become the text "NULL", and exp_cnt is sent
     * as given, without the +1 the feed-based variant adds.
     */
    public static void reportThumbnailClickById(String feed_id, int feed_type, int exp_cnt, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param feedId = new EventParam.Param("feed_id", feed_id);
        params.add(feedId);
        EventParam.Param scm = new EventParam.Param("scm", "NULL");
        params.add(scm);
        EventParam.Param feedType = new EventParam.Param("feed_type", String.valueOf(feed_type));
        params.add(feedType);
        EventParam.Param followInfo = new EventParam.Param("follow_info", "NULL");
        params.add(followInfo);
        EventParam.Param frontShow = new EventParam.Param("front_show", "NULL");
        params.add(frontShow);
        EventParam.Param expCnt = new EventParam.Param("exp_cnt", String.valueOf(exp_cnt));
        params.add(expCnt);
        PageTracker.getInstance().trackEventFull("thumbnail_click",
                segC,
                segD,
                1, 9999, 0L,
                1,
                params);
    }

    /**
     * Returns without an event when the feed or its user is null, since user_id is read from the
     * user; type is the caller's int as text.
     */
    public static void reportDislikeInfo(FeedBean feed, int type, String segC, String segD) {
        if (feed == null || feed.getUser() == null) {
            return;
        }
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param feedId = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        EventParam.Param feedType = new EventParam.Param("type", String.valueOf(type));
        EventParam.Param userId = new EventParam.Param("user_id", String.valueOf(feed.getUser().getUid()));
        params.add(feedId);
        params.add(scm);
        params.add(feedType);
        params.add(userId);
        PageTracker.getInstance().trackEventFull("dislike_info",
                segC,
                segD,
                1, 0, 1L,
                9999,
                params);
    }

    /**
     * feed must be non-null because its id is read directly; the other two values pass through
     * unchanged.
     */
    public static void reportMeipaiClick(FeedBean feed, String meipai_feedid, String type) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param feedId = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param meipaiFeedId = new EventParam.Param("meipai_feedid", meipai_feedid);
        EventParam.Param typeParam = new EventParam.Param("type", type);
        params.add(feedId);
        params.add(meipaiFeedId);
        params.add(typeParam);
        PageTracker.getInstance().trackEventWithId(1, 9999, "meipai_click", 0L, 1, params);
    }

    public static void reportDislikeInfoExp(FeedBean feed, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param typeParam = new EventParam.Param("type", "0");
        params.add(typeParam);
        EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
        params.add(scm);
        EventParam.Param feedId = new EventParam.Param("feed_id", feed.getFeed_id());
        params.add(feedId);
        EventParam.Param userId = new EventParam.Param("user_id", String.valueOf(feed.getUser().getUid()));
        params.add(userId);
        PageTracker.getInstance().trackEventFull("dislike_info_exp", segC, segD, 1, 0, 1L, 9999, params);
    }

    /**
     * Convenience entry with "0" segments and shadow level -1, so no shadow_level param is sent;
     * it returns the new trace id.
     */
    public static String refreshFeedTraceId(int feed_type, String refreshType) {
        return refreshFeedWithTrace(feed_type, refreshType, "0", "0", -1);
    }

    public static String refreshFeedTraceIdWithSegs(int feed_type, String refreshType, String segC, String segD) {
        return refreshFeedWithTrace(feed_type, refreshType, segC, segD, -1);
    }

    /**
     * Every refresh wrapper ends in reportRefreshFeed; this one and the two above it send is_red
     * "0" and is_first "0".
     */
    public static String refreshFeedWithTrace(int feed_type, String refreshType, String segC, String segD, int shadowLevel) {
        return reportRefreshFeed(feed_type, refreshType, segC, segD, shadowLevel, false, false);
    }

    public static String refreshFeedWithTraceRed(int feed_type, String refreshType, String segC, String segD, int shadowLevel, boolean isRed) {
        return reportRefreshFeed(feed_type, refreshType, segC, segD, shadowLevel, isRed, false);
    }

    /**
     * Each call creates a new trace id and takes the next refresh number for feed_type, so
     * reporting also advances refreshCounts. shadow_level is sent only when it is 0 or more. The
     * first numeric tracker argument is 3 when refreshType is exactly "3.0" and 1 otherwise. The
     * method returns the trace id that was sent.
     */
    public static String reportRefreshFeed(int feed_type, String refreshType, String segC, String segD, int shadowLevel, boolean isRed, boolean isFirst) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param refreshTypeParam = new EventParam.Param("refresh_type", refreshType);
        params.add(refreshTypeParam);
        if (shadowLevel >= 0) {
            EventParam.Param shadowLevelParam = new EventParam.Param("shadow_level", String.valueOf(shadowLevel));
            params.add(shadowLevelParam);
        }
        EventParam.Param isRedParam = new EventParam.Param("is_red", isRed ? "1" : "0");
        params.add(isRedParam);
        EventParam.Param isFirstParam = new EventParam.Param("is_first", isFirst ? "1" : "0");
        params.add(isFirstParam);
        String traceId = generateTraceId();
        EventParam.Param traceIdParam = new EventParam.Param("trace_id", traceId);
        params.add(traceIdParam);
        // Numbers are counted separately per feed type: the first refresh of a type reports 1, the
        // next 2, and so on.
        int refreshNumber = nextRefreshNumber(feed_type);
        EventParam.Param refreshNumberParam = new EventParam.Param("refresh_number", String.valueOf(refreshNumber));
        params.add(refreshNumberParam);
        PageTracker.getInstance().trackEventFull("refresh_feed_new", segC, segD,
                "3.0".equals(refreshType) ? 3 : 1, 9999
                , 0L,
                1, params);
        return traceId;
    }

    // 触发刷新次数
    public static int getRefreshNumber(int feedType) {
        // Reads without advancing: returns the number the next nextRefreshNumber call will report,
        // or 1 for a feed type that has never refreshed. After two refreshes of type 5, this
        // returns 3.
        if (refreshCounts.containsKey(feedType)) {
            return refreshCounts.get(feedType);
        } else {
            return 1;
        }

    }

    // 累计触发刷新次数
    public static int nextRefreshNumber(int feedType) {
        // Returns the current number and stores it plus one, so the first call for type 5 returns
        // 1 and leaves 2 in the map. There is no upper bound; past Integer.MAX_VALUE the stored
        // int wraps to a negative value.
        int refreshNumber;
        if (refreshCounts.containsKey(feedType)) {
            refreshNumber = refreshCounts.get(feedType);
        } else {
            refreshNumber = 1;
        }
        refreshCounts.put(feedType, refreshNumber + 1);
        return refreshNumber;
    }

    public static void buildPublishFeedParams(boolean feedType, String feedCnt, boolean isDescribe, String locationId, boolean isFail, int source) {
        EventParam.Param feedTypeParam = new EventParam.Param("feed_cnt", feedCnt);
        EventParam.Param feedTypeParam2 = new EventParam.Param("feed_type", feedType ? "1" : "0");
        EventParam.Param isFailParam = new EventParam.Param("is_fail", isFail ? "1" : "0");
        EventParam.Param isDescribeParam = new EventParam.Param("is_describe", isDescribe ? "1" : "0");
        EventParam.Param locationIdParam = new EventParam.Param("location_id", locationId);
        EventParam.Param sourceParam = new EventParam.Param("source", String.valueOf(source));
        EventParam.Param isNativeParam = new EventParam.Param("native_publish", "0");
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(feedTypeParam);
        params.add(feedTypeParam2);
        params.add(isFailParam);
        params.add(isDescribeParam);
        params.add(locationIdParam);
        params.add(sourceParam);
        params.add(isNativeParam);
    }

    /**
     * Sends an empty param list; only the caller's segments vary.
     */
    public static void reportRealShootingClick(String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        PageTracker.getInstance().trackEventFull("realshooting_click_new", segC, segD, 1, 9999, 0L,
                1, params);
    }

    /**
     * aid is sent as decimal text and is_login as "1" or "0"; from, id and widget_id pass through
     * unchanged. Both segments are "0" and the fifth tracker argument is 0.
     */
    public static void reportCommonDialogClick(long aid, boolean isLogin, String from, String id, String widget_id) {
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        EventParam.Param isLoginParam = new EventParam.Param("is_login", isLogin ? "1" : "0");
        EventParam.Param fromParam = new EventParam.Param("from", from);
        EventParam.Param idParam = new EventParam.Param("id", id);
        EventParam.Param widget_id_param = new EventParam.Param("widget_id", widget_id);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(aidParam);
        params.add(isLoginParam);
        params.add(fromParam);
        params.add(idParam);
        params.add(widget_id_param);
        PageTracker.getInstance().trackEventFull("common_dialog_click",
                "0",
                "0", 1, 9999, 0L,
                0, params);
    }

    /**
     * Sends the same params as the dialog click, minus widget_id.
     */
    public static void reportCommonDialogClose(long aid, boolean isLogin, String from, String id) {
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        EventParam.Param isLoginParam = new EventParam.Param("is_login", isLogin ? "1" : "0");
        EventParam.Param fromParam = new EventParam.Param("from", from);
        EventParam.Param idParam = new EventParam.Param("id", id);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(aidParam);
        params.add(isLoginParam);
        params.add(fromParam);
        params.add(idParam);
        PageTracker.getInstance().trackEventFull("common_dialog_close",
                "0",
                "0", 1, 9999, 0L,
                0, params);
    }



    /**
     * Sends just aid and is_login, with "0" segments.
     */
    public static void reportCommonPendantClick(long aid, boolean isLogin) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        EventParam.Param isLoginParam = new EventParam.Param("is_login", isLogin ? "1" : "0");
        params.add(aidParam);
        params.add(isLoginParam);
        PageTracker.getInstance().trackEventFull("common_pendant_click",
                "0",
                "0", 1, 9999, 0L,
                0, params);
    }

    /**
     * An exposure event, so it passes 3 as the first numeric tracker argument; aid is its only
     * param.
     */
    public static void reportCommonFeedDetailGuideExposure(long aid) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        params.add(aidParam);
        PageTracker.getInstance().trackEventFull("common_feed_detail_guide_exposure", "0", "0", 3, 9999, 0L,
                0, params);
    }
    
    

    /**
     * Sends the same four params as the dialog close event, but with 3 as the first numeric
     * tracker argument.
     */
    public static void reportCommonDialogExposure(long aid, boolean isLogin, String from, String id) {
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        EventParam.Param isLoginParam = new EventParam.Param("is_login", isLogin ? "1" : "0");
        EventParam.Param fromParam = new EventParam.Param("from", from);
        EventParam.Param idParam = new EventParam.Param("id", id);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(aidParam);
        params.add(isLoginParam);
        params.add(fromParam);
        params.add(idParam);
        PageTracker.getInstance().trackEventFull("common_dialog_exposure",
                "0",
                "0", 3, 9999, 0L,
                0, params);
    }

    public static void reportCommonPendantExposure(long aid, boolean isLogin) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param aidParam = new EventParam.Param("aid", String.valueOf(aid));
        EventParam.Param isLoginParam = new EventParam.Param("is_login", isLogin ? "1" : "0");
        params.add(aidParam);
        params.add(isLoginParam);
        PageTracker.getInstance().trackEventFull("common_pendant_exposure",
                "0",
                "0", 3, 9999, 0L,
                0, params);
    }

    /**
     * source and topic_name are added only when non-empty. is_red is added only when source is
     * exactly "0"; for any other or empty source it is left out even though isRed is passed.
     */
    public static void reportOperatePopupClick(String project, String source, String topicName, boolean isRed) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param p = new EventParam.Param("project", project);
        params.add(p);
        if (!TextUtils.isEmpty(source)) {
            EventParam.Param s = new EventParam.Param("source", source);
            params.add(s);
        }
        if (TextUtils.equals("0", source)) {
            EventParam.Param s = new EventParam.Param("is_red", isRed ? "1" : "0");
            params.add(s);
        }
        if (!TextUtils.isEmpty(topicName)) {
            EventParam.Param s = new EventParam.Param("topic_name", topicName);
            params.add(s);
        }

        PageTracker.getInstance().trackEventWithId(3, 9999, "operate_popup_click", 0L, 1, params);
    }

    /**
     * Passes an empty topic name, so the detail method adds no topic_name.
     */
    public static void reportOperatePopupExp(String project, String source) {
        reportOperatePopupExpDetail(project, source, "");
    }

    /**
     * Exposure variant with no is_red param; project is always sent, even when null.
     */
    public static void reportOperatePopupExpDetail(String project, String source, String topicName) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param p = new EventParam.Param("project", project);
        params.add(p);
        if (!TextUtils.isEmpty(source)) {
            EventParam.Param s = new EventParam.Param("source", source);
            params.add(s);
        }
        if (!TextUtils.isEmpty(topicName)) {
            EventParam.Param s = new EventParam.Param("topic_name", topicName);
            params.add(s);
        }
        PageTracker.getInstance().trackEventWithId(3, 9999, "operate_popup_exp", 0L, 1, params);
    }

    /**
     * Passes a null topic name, so no topic_name is added.
     */
    public static void reportOperatePopupClose(String project, String source) {
        reportOperatePopupCloseDetail(project, source, null);
    }

    /**
     * The close event passes 1 as the first numeric tracker argument, while the popup click and
     * exposure events pass 3.
     */
    public static void reportOperatePopupCloseDetail(String project_name, String source, String topicName) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param p = new EventParam.Param("project", project_name);
        params.add(p);
        if (!TextUtils.isEmpty(source)) {
            EventParam.Param s = new EventParam.Param("source", source);
            params.add(s);
        }
        if (!TextUtils.isEmpty(topicName)) {
            EventParam.Param s = new EventParam.Param("topic_name", topicName);
            params.add(s);
        }
        PageTracker.getInstance().trackEventWithId(1, 9999, "operate_popup_close", 0L, 1, params);
    }

    /**
     * The try and apply events below send identical params, music_id and the int source as text;
     * only the event id differs.
     */
    public static void reportMusicStencilTry(String music_id, int music_source) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param musicId = new EventParam.Param("music_id", music_id);
        EventParam.Param musicSource = new EventParam.Param("music_source", String.valueOf(music_source));
        params.add(musicId);
        params.add(musicSource);
        PageTracker.getInstance().trackEventWithId(1, 9999, "music_stenciltry",
                0L, 1, params);
    }

    public static void reportMusicStencilApply(String music_id, int music_source) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param musicId = new EventParam.Param("music_id", music_id);
        EventParam.Param musicSource = new EventParam.Param("music_source", String.valueOf(music_source));
        params.add(musicId);
        params.add(musicSource);
        PageTracker.getInstance().trackEventWithId(1, 9999, "music_stencilapply",
                0L, 1, params);
    }

    /**
     * Params go in the order music_id, feed_id, music_source; the int source is sent as decimal
     * text.
     */
    public static void reportMusicClick(String feedId, String musicId, int musicSource) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param id = new EventParam.Param("music_id", musicId);
        EventParam.Param feed = new EventParam.Param("feed_id", feedId);
        EventParam.Param source = new EventParam.Param("music_source", String.valueOf(musicSource));
        params.add(id);
        params.add(feed);
        params.add(source);
        PageTracker.getInstance().trackEventWithId(1, 9999, "music_click",
                0L, 1, params);
    }

    /**
     * With a null item the event is still sent, with an empty list. music_source is first
     * converted by MusicItemEntity.getReportMusicSource and then turned into text.
     */
    public static void reportMusicPublishClick(MusicBean item) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (item != null) {
            EventParam.Param musicId = new EventParam.Param("music_id", item.getMusicId() + "");
            EventParam.Param musicSource = new EventParam.Param("music_source", MusicItemEntity.getReportMusicSource(item.getMusicSource()) + "");
            params.add(musicId);
            params.add(musicSource);
        }
        PageTracker.getInstance().trackEventWithId(1, 9999, "music_publish_click",
                0L, 1, params);
    }

    /**
     * feed must be non-null. comment_id is added only when non-empty and sits between feed_id and
     * media_id; media_id is the long as decimal text.
     */
    public static void reportBigPictureClick(FeedBean feed, String commentId, long mediaId, String segC, String segD) {
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param commentIdParam = null;
        if (!TextUtils.isEmpty(commentId)) {
            commentIdParam = new EventParam.Param("comment_id", commentId);
        }
        EventParam.Param mediaIdParam = new EventParam.Param("media_id", String.valueOf(mediaId));
        EventParam.Param mediaType = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        if (commentIdParam != null) {
            params.add(commentIdParam);
        }
        params.add(mediaIdParam);
        params.add(mediaType);

        PageTracker.getInstance().trackEventFull("big_picture_click", segC, segD, 1, 9999
                , 0L, 1, params);

    }

    /**
     * Applies the same param rules as the big-picture click but sends through trackEventWithId
     * without segments; the download-success event below repeats them.
     */
    public static void reportBigPictureDownload(FeedBean feed, String comment_id, long mediaId) {
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param commentId = null;
        if (!TextUtils.isEmpty(comment_id)) {
            commentId = new EventParam.Param("comment_id", comment_id);
        }
        EventParam.Param mediaIdParam = new EventParam.Param("media_id", String.valueOf(mediaId));
        EventParam.Param mediaType = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        if (commentId != null) {
            params.add(commentId);
        }
        params.add(mediaIdParam);
        params.add(mediaType);
        PageTracker.getInstance().trackEventWithId(1, 9999, "big_picture_download",
                0L, 1, params);
    }

    public static void reportBigPictureDownloadSuccess(FeedBean feed, String comment_id, long mediaId) {
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param commentId = null;
        if (!TextUtils.isEmpty(comment_id)) {
            commentId = new EventParam.Param("comment_id", comment_id);
        }
        EventParam.Param mediaIdParam = new EventParam.Param("media_id", String.valueOf(mediaId));
        EventParam.Param mediaType = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        if (commentId != null) {
            params.add(commentId);
        }
        params.add(mediaIdParam);
        params.add(mediaType);
        PageTracker.getInstance().trackEventWithId(1, 9999, "big_picture_download_success",
                0L, 1, params);
    }

    /**
     * The int count goes with feed_type "0" and the long overload below with "1", matching the
     * photo-select pair.
     */
    public static void reportSharePublishClickCount(int cnt) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param p = new EventParam.Param("feed_cnt", String.valueOf(cnt));
        params.add(p);
        p = new EventParam.Param("feed_type", "0");
        params.add(p);
        PageTracker.getInstance().trackEventWithId(1, 9999, "share_publish_click_new",
                0L, 0, params);
    }

    public static void reportSharePublishClickCountLong(long cnt) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param p = new EventParam.Param("feed_cnt", longToString(cnt));
        params.add(p);
        p = new EventParam.Param("feed_type", "1");
        params.add(p);
        PageTracker.getInstance().trackEventWithId(1, 9999, "share_publish_click_new",
                0L, 0, params);
    }



    /**
     * Sends no params; the first tracker argument is 3 when isExp is true and 1 otherwise, the
     * same exposure/click split the other reporters use.
     */
    public static void onVideoDetailEvent(String event, boolean isExp) {
        PageTracker.getInstance().trackEventWithId(isExp ? 3 : 1, 9999, event,
                0L, 1, null);
    }

    /**
     * feed_type is "1" when type is 2 and "0" otherwise, the same split getFeedType applies to a
     * media type.
     */
    public static void reportRecommendUserThumbnailClick(String feedId, String fromUid, int type, String scm, String segC,
                                                         String segD) {
        EventParam.Param id = new EventParam.Param("feed_id", feedId);
        EventParam.Param scm_param = new EventParam.Param("scm", scm);
        EventParam.Param mediaType = new EventParam.Param("feed_type", type == 2 ? "1" : "0");
        EventParam.Param recommendUserID = new EventParam.Param("from_uid", fromUid);
        ArrayList<EventParam.Param> params = new ArrayList<>();
        params.add(id);
        params.add(scm_param);
        params.add(mediaType);
        params.add(recommendUserID);
        PageTracker.getInstance().trackEventFull("recommand_user_thumbnail_click", segC, segD, 1, 9999
                , 0L, 1, params);
    }

    /**
     * The feed block is optional, so a null feed still sends comment_type alone.
     */
    public static void reportCommentEntry(FeedBean feed, boolean isFirstLevel) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param scm = new EventParam.Param("scm", feed.getSCM());
            EventParam.Param count = new EventParam.Param("feed_cnt", getFeedMediaValue(feed));
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(scm);
            params.add(count);
            params.add(type);
        }
        EventParam.Param comment_type = new EventParam.Param("comment_type", isFirstLevel ? "0" : "1");
        params.add(comment_type);
        PageTracker.getInstance().trackEventWithId(1, 9999, "comment_entry", 0L, 1, params);
    }

    /**
     * The comment-like events reuse the like_click, like_success and like_cancel ids, but carry
     * comment_id and null segments; their feed block holds only feed_id and feed_type.
     */
    public static void reportLikeClickComment(FeedBean feed, String comment_id) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(type);
        }
        EventParam.Param commentId = new EventParam.Param("comment_id", comment_id);
        params.add(commentId);
        PageTracker.getInstance().trackEventFull("like_click", null, null, 1, 9999, 0L, 1, params);
    }

    public static void reportLikeSuccessComment(FeedBean feed, String comment_id) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(type);
        }
        EventParam.Param commentId = new EventParam.Param("comment_id", comment_id);
        params.add(commentId);
        PageTracker.getInstance().trackEventFull("like_success", null, null, 1, 9999, 0L, 1, params);
    }

    public static void reportLikeCancelComment(FeedBean feed, String comment_id) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (feed != null) {
            EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
            EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
            params.add(id);
            params.add(type);
        }
        EventParam.Param commentId = new EventParam.Param("comment_id", comment_id);
        params.add(commentId);
        PageTracker.getInstance().trackEventFull("like_cancel", null, null, 1, 9999, 0L, 1, params);
    }

    /**
     * feed must be non-null. A pinned feed (isHasPin) reports cancel_top_button_click; any other
     * feed reports top_button_click.
     */
    public static void reportTopButtonClick(FeedBean feed, String segC, String segD) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param type = new EventParam.Param("feed_type", String.valueOf(getFeedType(feed)));
        params.add(id);
        params.add(type);
        PageTracker.getInstance().trackEventFull(feed.isHasPin() ? "cancel_top_button_click" : "top_button_click", segC, segD, 1, 0, 1L, 9999, params);
    }

    /**
     * Returns 0 at once when AccountLoginHelper.isSkipAllowed() is false, before looking at the
     * feed. Otherwise it returns 2 when the author's uid equals the current uid, 0 for friendship
     * status 0 or 3, 1 for any other status, and -1 when the feed or its user is missing.
     */
    public static int getFollowInfo(FeedBean feed) {
        if (!AccountLoginHelper.isSkipAllowed()) {
            return 0;
        }
        if (feed != null && feed.getUser() != null) {
            if (feed.getUser().getUid() == AccountLoginHelper.getCurrentUid()) {
                return 2;//是自己
            }
            int status = feed.getUser().getFriendship_status();
            return status == 0 || status == 3 ? 0 : 1;
        }
        return -1;
    }

    /**
     * For media type 2, the duration is multiplied by 1000 and truncated to int, so 12.3456
     * becomes "12345". For other types it is the size of getMedias(), so four images give "4". A
     * null feed or media gives "0".
     */
    public static String getFeedMediaValue(FeedBean feed) {
        if (feed != null && feed.getMedia() != null) {
            if (feed.getMedia().getType() == 2) {
                int duration = (int) (feed.getMedia().getDuration() * 1000.0);
                return String.valueOf(duration);
            } else {
                return String.valueOf(feed.getMedias().size());
            }
        }
        return "0";
    }

    /**
     * Returns 1 for media type 2, 0 for any other type, and -1 when the feed or its media is null;
     * callers send that -1 as the text "-1".
     */
    public static int getFeedType(FeedBean feed) {
        if (feed != null && feed.getMedia() != null) {
            if (feed.getMedia().getType() == 2) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Stores the segments as view tags under spm_segC and spm_segD, so getSpmSegC and getSpmSegD
     * can find them from this view or from any view below it. A null view is ignored.
     */
    public static void setSpmTags(View view, String segC, String segD) {
        if (view != null) {
            view.setTag(R.id.spm_segC, segC);
            view.setTag(R.id.spm_segD, segD);
        }
    }

    /**
     * Walks up the parent chain until a view has a non-empty segC tag; a button with no tag inside
     * a layout tagged "feed" yields "feed". It returns "0" for a null view or when the search
     * reaches a parent that is not a View. The tag is cast, so it must be a String.
     */
    public static String getSpmSegC(View view) {
        if (view == null) {
            return "0";
        }
        String segC = (String) view.getTag(R.id.spm_segC);
        if (!TextUtils.isEmpty(segC)) {
            return segC;
        }
        if (view.getParent() instanceof View) {
            return getSpmSegC((View) view.getParent());
        }
        return "0";
    }

    /**
     * Runs the same upward search for segD. The two segments are looked up separately, so they may
     * come from different ancestors.
     */
    public static String getSpmSegD(View view) {
        if (view == null) {
            return "0";
        }

        String segD = (String) view.getTag(R.id.spm_segD);
        if (!TextUtils.isEmpty(segD)) {
            return segD;
        }
        if (view.getParent() instanceof View) {
            return getSpmSegD((View) view.getParent());
        }
        return "0";

    }

    /**
     * Passes aid -1 and a null id, so the full overload adds neither.
     */
    public static void onAccountEvent(String event, String loginWay, String loginDetail) {
        onAccountEvent(event, loginWay, loginDetail, -1, null);
    }

    /**
     * detail is added only when non-empty. loginWay is always added under its fixed key, even when
     * null. aid is added only when it is 0 or more, and id only when non-empty. Both segments are
     * null.
     */
    public static void onAccountEvent(String event, String loginWay, String loginDetail, long aid, String id) {
        ArrayList<EventParam.Param> params = new ArrayList<>();
        if (!TextUtils.isEmpty(loginDetail)) {
            EventParam.Param param = new EventParam.Param("detail", loginDetail);
            params.add(param);
        }
        params.add(new EventParam.Param("分类", loginWay));
        if (aid >= 0) {
            params.add(new EventParam.Param("aid", String.valueOf(aid)));
        }
        if (!TextUtils.isEmpty(id)) {
            params.add(new EventParam.Param("id", id));
        }
        PageTracker.getInstance().trackEventFull(event, null, null, 1, 9999, 0L, 1, params);
    }

    /**
     * params must be non-null, since its entry set is read directly. Entries with an empty or null
     * key or value are skipped, and the output order follows HashMap iteration order, not
     * insertion order.
     */
    public static void onAccountEvent(String event, HashMap<String, String> params) {
        ArrayList<EventParam.Param> teemoParams = new ArrayList<>();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                EventParam.Param param = new EventParam.Param(key, value);
                teemoParams.add(param);
            }
        }
        PageTracker.getInstance().trackEventFull(event, null, null, 1, 9999, 0L, 1, teemoParams);
    }

    /**
     * Two shared indexes, each -1 when unset. reportExposure resets committedIndex to -1 whenever
     * it sends an event.
     */
    public static class SpmIndexState {
        public static int pendingIndex = -1;
        public static int committedIndex = -1;

        /**
         * Moves the pending value into committedIndex and clears pending, so two calls in a row
         * leave committedIndex at -1.
         */
        public static void commitPending() {
            committedIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    public static void buildMeipaiParams(FeedBean feed, String meipai_feedid, int type) {
        EventParam.Param id = new EventParam.Param("feed_id", feed.getFeed_id());
        EventParam.Param meipaiFeedId = new EventParam.Param("meipai_feedid", meipai_feedid);
        EventParam.Param typeParam = new EventParam.Param("type", "" + type);
    }

    /**
     * A random UUID with its dashes removed, giving 32 hex characters; each call produces a new
     * value.
     */
    public static String generateTraceId(){
        return UUID.randomUUID().toString().replace("-","");
    }

    public static void noOp(EventParam.Param... params){}
}
