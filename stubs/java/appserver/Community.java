/*
 * Part of the AppServer stand-in (see AppServer): the community of service.example/api/ in memory
 * (users, feeds, comments, likes, follows, topics, private messages, favorites, reports, beauty
 * profiles), with the paths, fields and envelope of the app's request classes (api/requests/*Api) and beans (FeedBean, UserBean,
 * RecommendTopicBean, TagBean, MusicBean, LandmarkBean, the chat message and conversation tables). Tags are
 * those put on posted pictures, a music one that posted feeds used (music_id), a landmark a posted location
 * (or the landmark_id posted), a city the city_id posted with a feed, a place (location search) a
 * posted location with its real_location_id, lat/lng, address and city. A caller is the user of its
 * Access-Token header; the first call with a new token registers a user for it.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Community {
    // error codes of ResponseBean
    static final long NOT_SIGNED_IN = 2000002;
    static final long COMMENT_NOT_EXIST = 3060002;
    static final long FEED_NOT_EXIST = 3070002;
    static final long LIKE_EXIST = 3080001;
    static final long LIKE_NOT_EXIST = 3080004;
    static final long HAS_FOLLOWED = 3050004;
    static final long NOT_FOLLOWED = 3050006;
    static final long NO_USER = 3040011;
    private static final Pattern TOPIC = Pattern.compile("#([^#\\s]+)#");

    /** favorites calls that only read; the others change data although they are GETs */
    private static final List<String> READS = List.of("favorites/list_folder.json", "favorites/show.json", "favorites/feed_list.json", "favorites/choose_folder.json");
    private final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> feeds = new LinkedHashMap<>();
    private final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    /** "uid>feedId" and "uid>cCommentId" to the time of the like */
    private final Map<String, Long> likes = new LinkedHashMap<>();
    /** "follower>followed" to the time of the follow */
    private final Map<String, Long> follows = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    /** Favorites folders: id, uid, name, description, private and feed_ids (newest last). */
    private final Map<Long, JsonObject> folders = new LinkedHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    /** Pictures sent for review (feed/create_apply.json). */
    private final List<JsonObject> applies = new ArrayList<>();
    private final Map<Long, JsonObject> beautyProfiles = new HashMap<>();
    private final Map<Long, Long> selectedLogos = new HashMap<>();
    private final Map<String, Long> topicIds = new LinkedHashMap<>();
    /** Tags put on posted pictures (their text) and landmarks of posted locations, each with its id. */
    private final Map<String, Long> tagIds = new LinkedHashMap<>();
    private final Map<String, Long> landmarkIds = new LinkedHashMap<>();
    /** The words searched for feeds, each with how often (the hot searches). */
    private final Map<String, Integer> searches = new LinkedHashMap<>();
    /** The profile backgrounds posted (user/background_pics.json), their addresses. */
    private final JsonArray backgroundPics = new JsonArray();
    private long nextId = 1000;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long newId() {
        return ++nextId;
    }

    /** The sign-in account of an access token (Accounts), else null: its tokens are all one user. */
    java.util.function.Function<String, String> accountOf = token -> null;
    /** The screen name of a token's sign-in account (Accounts), else "": the name its community user starts with. */
    java.util.function.Function<String, String> accountName = token -> "";

    /** The caller's uid, registering a user for a token (or its account) seen the first time; 0 without a token. */
    long caller(AppServer.Call call) {
        String token = call.token != null ? call.token : call.get("access_token");
        if (token == null) {
            return 0;
        }
        String account = accountOf.apply(token);
        String key = account != null ? "account:" + account : token;
        Long uid = tokens.get(key);
        if (uid == null) {
            uid = newId();
            tokens.put(key, uid);
            JsonObject user = new JsonObject();
            user.addProperty("uid", uid);
            user.addProperty("screen_name", accountName.apply(token));
            user.addProperty("avatar_url", "");
            user.addProperty("create_time", now());
            users.put(uid, user);
        }
        return uid;
    }

    AppServer.Reply route(String path, AppServer.Call call) {
        long me = caller(call);
        boolean write = !call.method.equals("GET");
        if ((write || (path.startsWith("favorites/") && !READS.contains(path))) && me == 0 && !path.startsWith("search/") && !path.equals("location/search.json")) {
            return AppServer.Reply.fail(NOT_SIGNED_IN, "sign in first");
        }
        switch (path) {
            case "user/show.json": {
                long uid = call.get("screen_name") != null ? uidByName(call.get("screen_name")) : call.getLong("uid", me);
                return users.containsKey(uid) ? AppServer.Reply.ok(user(uid, me)) : AppServer.Reply.fail(NO_USER, "no such user");
            }
            case "account/create.json":
            case "account/update.json": {
                JsonObject user = users.get(me);
                for (String field : new String[]{"screen_name", "avatar_url", "gender", "birthday", "desc", "country_id", "province_id", "city_id", "background_url"}) {
                    if (call.get(field) != null) {
                        // an avatar is sent as a feed's media is
                        user.add(field, uploadedAddress(call.get(field)));
                    }
                }
                return AppServer.Reply.ok(user(me, me));
            }
            case "account/verify_credentials.json":
                return me == 0 ? AppServer.Reply.fail(NOT_SIGNED_IN, "sign in first") : AppServer.Reply.ok(user(me, me));
            case "account/check.json":
                return uidByName(call.get("screen_name")) < 0 ? AppServer.Reply.ok(null) : AppServer.Reply.fail(3040001, "name taken");
            case "feed/create.json":
                return createFeed(call, me);
            case "feed/show.json": {
                JsonObject feed = feeds.get(call.get("feed_id"));
                return feed == null ? AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted") : AppServer.Reply.ok(feed(feed, me));
            }
            case "feed/medias_effects.json": {
                // a posted media's effects as the text design reads them (TextPicSameEffectBean): its text picture in "data"
                JsonObject feed = feeds.get(call.get("feed_id"));
                if (feed == null) {
                    return AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted");
                }
                JsonObject effects = new JsonObject();
                effects.addProperty("feed_id", call.get("feed_id"));
                effects.addProperty("media_id", call.get("media_id"));
                for (JsonElement media : feed.getAsJsonArray("medias")) {
                    JsonElement posted = media.getAsJsonObject().get("effects");
                    if (posted != null && media.getAsJsonObject().get("media_id").getAsString().equals(call.get("media_id"))) {
                        posted = posted.isJsonPrimitive() ? JsonParser.parseString(posted.getAsString()) : posted;
                        JsonObject formula = posted.getAsJsonObject().getAsJsonObject("formula_info");
                        if (formula != null && formula.has("text_pic") && formula.getAsJsonArray("text_pic").size() > 0) {
                            effects.add("data", formula.getAsJsonArray("text_pic").get(0));
                        }
                    }
                }
                return AppServer.Reply.ok(effects);
            }
            case "feed/destroy.json": {
                JsonObject feed = feeds.get(call.get("feed_id"));
                if (feed == null || feed.get("uid").getAsLong() != me) {
                    return AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted");
                }
                feeds.remove(call.get("feed_id"));
                return AppServer.Reply.ok(null);
            }
            case "landmark/recommend_user_list.json": {
                // the users who posted at the landmark, latest poster first
                List<JsonObject> found = new ArrayList<>();
                Set<Long> listed = new HashSet<>();
                List<JsonObject> posted = atLandmark(call.get("landmark_id"));
                for (int i = posted.size() - 1; i >= 0; i--) {
                    long uid = posted.get(i).get("uid").getAsLong();
                    if (listed.add(uid)) {
                        found.add(user(uid, me));
                    }
                }
                return page(call, found);
            }
            case "channel/hot.json": {
                // HotBean items: every one a feed (item_type 1)
                List<JsonObject> items = feedList(me, feed -> true);
                items.forEach(item -> item.addProperty("item_type", 1));
                return page(call, items);
            }
            case "tab/tab_feed_list.json":
                return feedPage(call, me, feed -> true);
            case "tag/show.json": {
                String name = tagName(call);
                return name == null ? AppServer.Reply.fail(FEED_NOT_EXIST, "no such tag") : AppServer.Reply.ok(tag(name, me));
            }
            case "tag/tag_feed_list.json": {
                String name = tagName(call);
                return feedPage(call, me, feed -> tagsOf(feed).contains(name));
            }
            case "search/tag.json":
            case "hot_tag/get_hot_tag.json": {
                String keyword = call.get("keyword") == null ? "" : call.get("keyword");
                List<JsonObject> found = new ArrayList<>();
                for (String name : tagIds.keySet()) {
                    if (holds(name, keyword)) {
                        found.add(tag(name, me));
                    }
                }
                found.sort((a, b) -> b.get("feed_count").getAsInt() - a.get("feed_count").getAsInt());
                return page(call, found);
            }
            case "music/show.json": {
                List<JsonObject> with = new ArrayList<>(feeds.values());
                with.removeIf(feed -> !sameValue(feed, "music_id", call.get("music_id")));
                return with.isEmpty() ? AppServer.Reply.fail(FEED_NOT_EXIST, "no such music") : AppServer.Reply.ok(music(with, me));
            }
            case "music/hot_feed.json":
                return feedPage(call, me, feed -> sameValue(feed, "music_id", call.get("music_id")));
            case "landmark/show.json": {
                String landmark = call.get("landmark_id");
                return atLandmark(landmark).isEmpty() ? AppServer.Reply.fail(FEED_NOT_EXIST, "no such landmark") : AppServer.Reply.ok(landmark(landmark));
            }
            case "landmark/feeds.json":
                return feedPage(call, me, feed -> sameValue(feed, "landmark_id", call.get("landmark_id")));
            case "landmark/city_hot_list.json": {
                // the landmarks posted in the city (the feeds' city_id), most feeds first
                String city = call.get("city_id");
                Set<String> listed = new HashSet<>();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject feed : feeds.values()) {
                    if (feed.has("landmark_id") && sameValue(feed, "city_id", city) && listed.add(feed.get("landmark_id").getAsString())) {
                        found.add(landmark(feed.get("landmark_id").getAsString()));
                    }
                }
                found.sort((a, b) -> b.get("feed_count").getAsInt() - a.get("feed_count").getAsInt());
                return page(call, found);
            }
            case "location/search.json":
                return page(call, places(call.get("keyword"), number(call.get("lat")), number(call.get("lng"))));
            case "channel/video_timeline.json": {
                // the video feeds, with withReqFeed=1 the requested feed first
                String first = call.getLong("withReqFeed", 0) == 1 ? call.get("feed_id") : null;
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject feed : feeds.values()) {
                    boolean video = false;
                    for (JsonElement media : feed.getAsJsonArray("medias")) {
                        video |= media.getAsJsonObject().get("type").getAsInt() == 2;
                    }
                    if (video && !feed.get("feed_id").getAsString().equals(first)) {
                        found.add(0, feed(feed, me));
                    }
                }
                if (first != null && feeds.containsKey(first)) {
                    found.add(0, feed(feeds.get(first), me));
                }
                return page(call, found);
            }
            case "channel/user_timeline.json": {
                long uid = call.get("screen_name") != null ? uidByName(call.get("screen_name")) : call.getLong("uid", me);
                return feedPage(call, me, feed -> feed.get("uid").getAsLong() == uid);
            }
            case "channel/real_shoot.json":
                // the feeds published as real shots (the publish sends source 12)
                return feedPage(call, me, feed -> feed.has("source") && feed.get("source").getAsString().equals("12"));
            case "channel/friend_timeline.json":
                return feedPage(call, me, feed -> follows.containsKey(me + ">" + feed.get("uid").getAsLong()));
            case "moment/friend_timeline.json":
                return page(call, moments(me));
            case "user/like_feed.json":
            case "channel/userlike_timeline.json": {
                long uid = call.getLong("uid", me);
                return feedPage(call, me, feed -> likes.containsKey(uid + ">" + feed.get("feed_id").getAsString()));
            }
            case "search/feeds.json": {
                String keyword = call.get("keyword") == null ? "" : call.get("keyword");
                if (!keyword.isEmpty() && call.getLong("cursor", 0) == 0) {
                    searches.merge(keyword, 1, Integer::sum);
                }
                return feedPage(call, me, feed -> holds(feed.get("text").getAsString(), keyword));
            }
            case "hot_search/get_hot_data.json": {
                // HotSearchBean: the words searched for feeds (type 1, a search), most searched first
                List<JsonObject> found = new ArrayList<>();
                for (String word : searches.keySet()) {
                    JsonObject hot = new JsonObject();
                    hot.addProperty("keyword", word);
                    hot.addProperty("hot_search_id", String.valueOf(word.hashCode()));
                    hot.addProperty("type", 1);
                    found.add(hot);
                }
                found.sort((a, b) -> searches.get(b.get("keyword").getAsString()) - searches.get(a.get("keyword").getAsString()));
                return page(call, found);
            }
            case "search/suggest.json": {
                // SearchTipBean: words of posted feeds (type 0), users (type 1) and topics (type 2) that hold the keyword
                String keyword = call.get("keyword") == null ? "" : call.get("keyword");
                List<JsonObject> found = new ArrayList<>();
                Set<String> words = new java.util.LinkedHashSet<>();
                for (JsonObject feed : feeds.values()) {
                    for (String word : feed.get("text").getAsString().split("\\s+")) {
                        if (!keyword.isEmpty() && holds(word, keyword) && words.add(word)) {
                            JsonObject tip = new JsonObject();
                            tip.addProperty("text", word);
                            tip.addProperty("type", 0);
                            found.add(tip);
                        }
                    }
                }
                for (long uid : users.keySet()) {
                    JsonObject user = user(uid, me);
                    if (!keyword.isEmpty() && holds(user.get("screen_name").getAsString(), keyword)) {
                        JsonObject tip = new JsonObject();
                        tip.addProperty("text", user.get("screen_name").getAsString());
                        tip.addProperty("type", 1);
                        tip.addProperty("uid", uid);
                        tip.add("avatar", user.get("avatar_url"));
                        tip.add("fan_count", user.get("fan_count"));
                        tip.add("feed_count", user.get("feed_count"));
                        found.add(tip);
                    }
                }
                for (String name : topicIds.keySet()) {
                    if (!keyword.isEmpty() && holds(name, keyword)) {
                        JsonObject tip = new JsonObject();
                        tip.addProperty("text", name);
                        tip.addProperty("type", 2);
                        found.add(tip);
                    }
                }
                return page(call, found);
            }
            case "search/user.json": {
                String keyword = call.get("keyword") == null ? "" : call.get("keyword");
                List<JsonObject> found = new ArrayList<>();
                for (long uid : users.keySet()) {
                    if (holds(users.get(uid).get("screen_name").getAsString(), keyword)) {
                        found.add(user(uid, me));
                    }
                }
                return page(call, found);
            }
            case "topic/hot_feed.json": {
                String topic = call.get("topic_name");
                return feedPage(call, me, feed -> topicsOf(feed).contains(topic));
            }
            case "topic/show.json":
                return topicIds.containsKey(call.get("topic_name")) ? AppServer.Reply.ok(topic(call.get("topic_name"))) : AppServer.Reply.fail(FEED_NOT_EXIST, "no such topic");
            case "hot_topic/get_hot_topic.json":
            case "topic/recommends.json":
            case "topic/retouch_topics.json":
            case "search/topic.json": {
                String keyword = call.get("keyword") == null ? "" : call.get("keyword");
                List<JsonObject> found = new ArrayList<>();
                for (String name : topicIds.keySet()) {
                    if (holds(name, keyword)) {
                        found.add(topic(name));
                    }
                }
                found.sort((a, b) -> b.get("count").getAsInt() - a.get("count").getAsInt());
                return page(call, found);
            }
            case "comment/create.json":
                return createComment(call, me, feeds.get(call.get("feed_id")));
            case "comment/lists.json":
            case "comment/replies.json":
                return commentPage(call, me);
            case "comment/show.json": {
                JsonObject comment = comments.get(call.getLong("comment_id", 0));
                return comment == null ? AppServer.Reply.fail(COMMENT_NOT_EXIST, "comment deleted") : AppServer.Reply.ok(comment(comment, me));
            }
            case "comment/destroy.json":
                return destroyComment(call, me);
            case "comment/like.json":
            case "comment/unlike.json": {
                JsonObject comment = comments.get(call.getLong("comment_id", 0));
                if (comment == null) {
                    return AppServer.Reply.fail(COMMENT_NOT_EXIST, "comment deleted");
                }
                String key = me + ">c" + comment.get("comment_id").getAsLong();
                if (path.equals("comment/like.json")) {
                    likes.put(key, now());
                } else {
                    likes.remove(key);
                }
                return AppServer.Reply.ok(comment(comment, me));
            }
            case "like/create.json":
            case "like/destroy.json":
                return like(path.equals("like/create.json"), call, me);
            case "friendship/create.json":
                return follow(me, call.getLong("follower_uid", 0), true);
            case "friendship/destroy.json":
                return follow(me, call.getLong("follower_uid", 0), false);
            case "friendship/create_batch.json": {
                JsonArray done = new JsonArray();
                for (String uid : call.get("following_uids") == null ? new String[0] : call.get("following_uids").split(",")) {
                    long other = Long.parseLong(uid.trim());
                    if (users.containsKey(other) && other != me) {
                        follows.put(me + ">" + other, now());
                        done.add(user(other, me));
                    }
                }
                return AppServer.Reply.ok(done);
            }
            case "friendship/fan.json":
            case "friendship/follower.json": {
                long uid = call.getLong("uid", me);
                boolean fans = path.equals("friendship/fan.json");
                List<JsonObject> found = new ArrayList<>();
                for (long other : users.keySet()) {
                    if (follows.containsKey(fans ? other + ">" + uid : uid + ">" + other)) {
                        found.add(user(other, me));
                    }
                }
                return page(call, found);
            }
            case "user/recommends.json":
            case "user/register_recommend.json": {
                // users to follow: the others that the caller (or the uid asked for) doesn't follow yet, most fans first
                long uid = call.getLong("uid", me);
                List<JsonObject> found = new ArrayList<>();
                for (long other : users.keySet()) {
                    if (other != uid && other != me && !follows.containsKey(uid + ">" + other)) {
                        found.add(user(other, me));
                    }
                }
                found.sort((a, b) -> b.get("fan_count").getAsInt() - a.get("fan_count").getAsInt());
                return page(call, found);
            }
            case "user/interest_recommend.json": {
                // users grouped by interest: a posted feed's topics are its poster's interests (InterestUserListBean:
                // the topic's id and name, the others who posted under it that the caller doesn't follow yet)
                JsonArray groups = new JsonArray();
                for (String topic : topicIds.keySet()) {
                    JsonArray items = new JsonArray();
                    Set<Long> posters = new HashSet<>();
                    for (JsonObject feed : feeds.values()) {
                        long uid = feed.get("uid").getAsLong();
                        if (topicsOf(feed).contains(topic) && uid != me && !follows.containsKey(me + ">" + uid) && posters.add(uid)) {
                            items.add(user(uid, me));
                        }
                    }
                    if (items.size() > 0) {
                        JsonObject group = new JsonObject();
                        group.addProperty("interest_code", topicIds.get(topic));
                        group.addProperty("interest", topic);
                        group.add("items", items);
                        groups.add(group);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("interest_items", groups);
                return AppServer.Reply.ok(data);
            }
            case "user/background_pics.json": {
                // the profile backgrounds to choose from: the picture addresses posted here (url), oldest first
                if (write && call.get("url") != null) {
                    backgroundPics.add(new JsonPrimitive(call.get("url")));
                }
                return AppServer.Reply.ok(backgroundPics);
            }
            case "user/landmark_list.json": {
                // a user's landmarks in a city: those of the user's feeds posted with that city_id, most feeds first
                long uid = call.getLong("uid", me);
                Set<String> listed = new HashSet<>();
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject feed : feeds.values()) {
                    if (feed.get("uid").getAsLong() == uid && feed.has("landmark_id") && sameValue(feed, "city_id", call.get("city_id"))
                            && listed.add(feed.get("landmark_id").getAsString())) {
                        found.add(landmark(feed.get("landmark_id").getAsString()));
                    }
                }
                found.sort((a, b) -> b.get("feed_count").getAsInt() - a.get("feed_count").getAsInt());
                return page(call, found);
            }
            case "channel/location_timeline.json":
                // the feeds posted at a place (its location's name)
                return feedPage(call, me, feed -> sameValue(feed, "location", call.get("location")));
            case "user/receive_comment.json":
            case "user/receive_like.json":
            case "user/receive_fan.json":
                return page(call, received(path, me));
            case "tool/logo/select.json":
                return selectLogo(call, me);
            case "tool/beauty_profile/add.json":
            case "tool/beauty_profile/show.json":
            case "tool/beauty_profile/del.json":
            case "tool/beauty_profile/status.json":
                return beautyProfile(path, call, me);
            case "feed/create_apply.json": {
                // a picture posted for review (the H5 invitation's publish): kept with its size and EXIF until reviewed
                if (call.get("url") == null || call.get("url").isEmpty()) {
                    return AppServer.Reply.fail(3070001, "no picture");
                }
                JsonObject apply = new JsonObject();
                apply.addProperty("apply_id", newId());
                apply.addProperty("uid", me);
                for (String field : new String[]{"url", "width", "height", "exif", "lat", "lng"}) {
                    if (call.get(field) != null) {
                        apply.addProperty(field, call.get(field));
                    }
                }
                apply.addProperty("status", "review");
                apply.addProperty("create_time", now());
                applies.add(apply);
                return AppServer.Reply.ok(apply);
            }
            case "user/report.json":
            case "feed/report.json":
            case "comment/report.json":
                return report(path, call, me);
            case "message/create.json":
                return sendMessage(call, me);
            case "message/lists.json": {
                long with = call.getLong("uid", 0);
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject message : messages) {
                    if (between(message, me, with)) {
                        message.addProperty("read", true);
                        found.add(0, asSeenBy(message, me));
                    }
                }
                return page(call, found);
            }
            case "message/conversations.json":
                return conversations(call, me);
            case "message/destroy.json": {
                boolean removed = messages.removeIf(message -> message.get("message_id").getAsLong() == call.getLong("message_id", 0)
                        && message.get("sender_id").getAsLong() == me);
                return removed ? AppServer.Reply.ok(null) : AppServer.Reply.fail(COMMENT_NOT_EXIST, "no such message");
            }
            case "message/destroy_conversation.json": {
                long with = call.getLong("uid", 0);
                messages.removeIf(message -> between(message, me, with));
                return AppServer.Reply.ok(null);
            }
            case "account/setting.json":
                return me == 0 ? AppServer.Reply.fail(NOT_SIGNED_IN, "sign in first") : AppServer.Reply.ok(settings(me));
            case "account/user_setting.json":
                return users.containsKey(call.getLong("uid", 0)) ? AppServer.Reply.ok(settings(call.getLong("uid", 0))) : AppServer.Reply.fail(NO_USER, "no such user");
            case "account/update_setting.json": {
                JsonObject settings = settings(me);
                for (String field : SETTINGS) {
                    if (call.get(field) != null) {
                        settings.addProperty(field, call.getLong(field, settings.get(field).getAsLong()));
                    }
                }
                return AppServer.Reply.ok(settings);
            }
            default:
                return path.startsWith("favorites/") ? favorites(path, call, me) : AppServer.Reply.notFound();
        }
    }

    /** The fields of a user's settings (SettingBean): push switches on, messages from everyone, shares with effects. */
    private static final List<String> SETTINGS = List.of("push_like_on", "push_comment_on", "push_mention_on", "push_mt_on",
            "push_conversation_on", "push_feed_on", "push_fav_on", "push_fan_on", "receive_message", "hide_nearby",
            "share_pic_effects", "save_pic_with_watermark", "show_feed_location", "allow_download_video", "share_soundtrack");
    private final Map<Long, JsonObject> settings = new HashMap<>();

    private JsonObject settings(long uid) {
        return settings.computeIfAbsent(uid, id -> {
            JsonObject fresh = new JsonObject();
            for (String field : SETTINGS) {
                fresh.addProperty(field, field.startsWith("push_") || field.startsWith("share_") || field.equals("save_pic_with_watermark") || field.equals("allow_download_video") ? 1 : 0);
            }
            return fresh;
        });
    }

    /**
     * The caller's beauty profile (BeautyFileBean, read as BeautyFileWrapperBean's "info"): add
     * stores the face data (mask_data as feature_mask) with status "1", status sets the status,
     * del removes it, show answers it.
     */
    private AppServer.Reply beautyProfile(String path, AppServer.Call call, long me) {
        if (me == 0) {
            return AppServer.Reply.fail(NOT_SIGNED_IN, "sign in first");
        }
        JsonObject profile = beautyProfiles.get(me);
        switch (path) {
            case "tool/beauty_profile/add.json":
                profile = new JsonObject();
                for (String field : new String[]{"fr", "feature_count", "face_coefficient", "face_object", "face_value", "beauty_value"}) {
                    profile.addProperty(field, call.get(field));
                }
                profile.addProperty("feature_mask", call.get("mask_data"));
                profile.addProperty("status", "1");
                beautyProfiles.put(me, profile);
                return AppServer.Reply.ok(profile);
            case "tool/beauty_profile/status.json":
                if (profile == null) {
                    return AppServer.Reply.fail(NO_USER, "no beauty profile");
                }
                profile.addProperty("status", call.get("status"));
                return AppServer.Reply.ok(profile);
            case "tool/beauty_profile/del.json":
                beautyProfiles.remove(me);
                return AppServer.Reply.ok(null);
            default: {
                JsonObject wrapper = new JsonObject();
                if (profile != null) {
                    wrapper.add("info", profile);
                }
                return AppServer.Reply.ok(wrapper);
            }
        }
    }

    /** The saved logo that a user picked as the watermark (0: none), kept per user. */
    private AppServer.Reply selectLogo(AppServer.Call call, long me) {
        if (me == 0) {
            return AppServer.Reply.fail(NOT_SIGNED_IN, "sign in first");
        }
        selectedLogos.put(me, call.getLong("logo_id", 0));
        JsonObject selected = new JsonObject();
        selected.addProperty("logo_id", selectedLogos.get(me));
        return AppServer.Reply.ok(selected);
    }

    /** A report of a user, feed or comment (reason, remark), kept when its target exists. */
    private AppServer.Reply report(String path, AppServer.Call call, long me) {
        boolean exists = path.startsWith("user/") ? users.containsKey(call.getLong("uid", 0))
                : path.startsWith("feed/") ? feeds.containsKey(call.get("feed_id"))
                : comments.containsKey(call.getLong("comment_id", 0));
        if (!exists) {
            return AppServer.Reply.fail(path.startsWith("user/") ? NO_USER : path.startsWith("feed/") ? FEED_NOT_EXIST : COMMENT_NOT_EXIST, "nothing to report");
        }
        JsonObject report = call.json();
        report.addProperty("report_id", newId());
        report.addProperty("reporter_uid", me);
        report.addProperty("kind", path.substring(0, path.indexOf('/')));
        reports.add(report);
        return AppServer.Reply.ok(null);
    }

    /** FavoritesBean: the folder with its owner, feed count and the covers of its newest feeds. */
    private JsonObject folder(JsonObject stored, long viewer) {
        JsonObject folder = stored.deepCopy();
        folder.remove("feed_ids");
        folder.add("user", user(stored.get("uid").getAsLong(), viewer));
        JsonArray thumbs = new JsonArray();
        JsonArray ids = stored.getAsJsonArray("feed_ids");
        for (int i = ids.size() - 1; i >= 0 && thumbs.size() < 4; i--) {
            JsonObject feed = feeds.get(ids.get(i).getAsString());
            if (feed != null && feed.getAsJsonArray("medias").size() > 0 && feed.getAsJsonArray("medias").get(0).getAsJsonObject().has("url")) {
                thumbs.add(feed.getAsJsonArray("medias").get(0).getAsJsonObject().get("url"));
            }
        }
        folder.add("thumbs", thumbs);
        folder.addProperty("count", ids.size());
        return folder;
    }

    private JsonObject newFolder(AppServer.Call call, long me) {
        JsonObject folder = new JsonObject();
        folder.addProperty("id", newId());
        folder.addProperty("uid", me);
        folder.addProperty("name", call.get("folder_name") == null ? "" : call.get("folder_name"));
        folder.addProperty("description", call.get("description") == null ? "" : call.get("description"));
        folder.addProperty("private", call.getLong("private", 0));
        folder.add("feed_ids", new JsonArray());
        folders.put(folder.get("id").getAsLong(), folder);
        return folder;
    }

    private static void addFeeds(JsonObject folder, String feedIds) {
        for (String id : feedIds == null ? new String[0] : feedIds.split(",")) {
            JsonArray ids = folder.getAsJsonArray("feed_ids");
            ids.remove(new JsonPrimitive(id.trim()));
            ids.add(id.trim());
        }
    }

    private static void removeFeeds(JsonObject folder, String feedIds) {
        for (String id : feedIds == null ? new String[0] : feedIds.split(",")) {
            folder.getAsJsonArray("feed_ids").remove(new JsonPrimitive(id.trim()));
        }
    }

    /** Favorites folders of FavoritesApi: create, edit, delete, add, move and remove feeds, list and show. */
    private AppServer.Reply favorites(String path, AppServer.Call call, long me) {
        if (path.equals("favorites/create_folder.json")) {
            JsonObject folder = newFolder(call, me);
            if (call.get("feed_id") != null) {
                addFeeds(folder, call.get("feed_id"));
            }
            return AppServer.Reply.ok(folder(folder, me));
        }
        if (path.equals("favorites/list_folder.json") || path.equals("favorites/choose_folder.json")) {
            long uid = call.get("screen_name") != null ? uidByName(call.get("screen_name")) : call.getLong("uid", me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject folder : folders.values()) {
                if (folder.get("uid").getAsLong() == uid && (uid == me || folder.get("private").getAsLong() == 0)) {
                    found.add(folder(folder, me));
                }
            }
            return page(call, found);
        }
        JsonObject folder = folders.get(call.getLong("folder_id", call.getLong("from_folder_id", 0)));
        if (path.equals("favorites/add_feed.json") && call.get("folder_id") == null) {
            // no folder chosen (the user has none to choose): the user's default folder, made at its first use
            folder = folders.values().stream().filter(f -> f.get("uid").getAsLong() == me && f.has("default")).findFirst().orElse(null);
            if (folder == null) {
                folder = newFolder(call, me);
                folder.addProperty("name", "Default");
                folder.addProperty("default", 1);
            }
        }
        boolean readable = folder != null && (folder.get("uid").getAsLong() == me || folder.get("private").getAsLong() == 0);
        if (!readable || (!READS.contains(path) && folder.get("uid").getAsLong() != me)) {
            return AppServer.Reply.fail(FEED_NOT_EXIST, "no such favorites folder");
        }
        switch (path) {
            case "favorites/show.json":
                return AppServer.Reply.ok(folder(folder, me));
            case "favorites/feed_list.json": {
                List<String> ids = new ArrayList<>();
                folder.getAsJsonArray("feed_ids").forEach(id -> ids.add(id.getAsString()));
                List<JsonObject> found = new ArrayList<>();
                for (String id : ids) {
                    if (feeds.containsKey(id)) {
                        found.add(0, feed(feeds.get(id), me));
                    }
                }
                return page(call, found);
            }
            case "favorites/add_feed.json":
                if (!feeds.containsKey(call.get("feed_id"))) {
                    return AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted");
                }
                addFeeds(folder, call.get("feed_id"));
                return AppServer.Reply.ok(folder(folder, me));
            case "favorites/del_feeds.json":
                removeFeeds(folder, call.get("feed_ids"));
                return AppServer.Reply.ok(folder(folder, me));
            case "favorites/del_folder.json":
                folders.remove(folder.get("id").getAsLong());
                return AppServer.Reply.ok(null);
            case "favorites/edit_folder.json":
                if (call.get("folder_name") != null) {
                    folder.addProperty("name", call.get("folder_name"));
                }
                if (call.get("description") != null) {
                    folder.addProperty("description", call.get("description"));
                }
                folder.addProperty("private", call.getLong("private", folder.get("private").getAsLong()));
                return AppServer.Reply.ok(folder(folder, me));
            case "favorites/move_feeds.json": {
                JsonObject to = call.get("to_folder_id") != null ? folders.get(call.getLong("to_folder_id", 0)) : newFolder(call, me);
                if (to == null || to.get("uid").getAsLong() != me) {
                    return AppServer.Reply.fail(FEED_NOT_EXIST, "no such favorites folder");
                }
                removeFeeds(folder, call.get("feed_ids"));
                addFeeds(to, call.get("feed_ids"));
                return AppServer.Reply.ok(folder(to, me));
            }
            default:
                return AppServer.Reply.notFound();
        }
    }

    private long uidByName(String name) {
        for (JsonObject user : users.values()) {
            if (user.get("screen_name").getAsString().equals(name)) {
                return user.get("uid").getAsLong();
            }
        }
        return -1;
    }

    /** UserBean: the stored fields and the counts and relation the app shows. */
    JsonObject user(long uid, long viewer) {
        JsonObject user = users.get(uid).deepCopy();
        int fans = 0;
        int following = 0;
        for (String follow : follows.keySet()) {
            fans += follow.endsWith(">" + uid) ? 1 : 0;
            following += follow.startsWith(uid + ">") ? 1 : 0;
        }
        int feedCount = 0;
        int liked = 0;
        for (JsonObject feed : feeds.values()) {
            if (feed.get("uid").getAsLong() == uid) {
                feedCount++;
                liked += likeCount(feed);
            }
        }
        user.addProperty("fan_count", fans);
        user.addProperty("follower_count", following);
        user.addProperty("feed_count", feedCount);
        user.addProperty("be_like_count", liked);
        boolean iFollow = follows.containsKey(viewer + ">" + uid);
        boolean theyFollow = follows.containsKey(uid + ">" + viewer);
        user.addProperty("friendship_status", iFollow ? (theyFollow ? 2 : 1) : 0);
        if (user.has("desc")) {
            // a recommended user's line (AttentionRecommendBean, RecommendUserBean): the description the user posted
            user.add("slogan", user.get("desc"));
        }
        return user;
    }

    private AppServer.Reply createFeed(AppServer.Call call, long me) {
        JsonObject feed = new JsonObject();
        String id = String.valueOf(newId());
        feed.addProperty("feed_id", id);
        feed.addProperty("uid", me);
        feed.addProperty("text", call.get("text") == null ? "" : call.get("text"));
        JsonArray medias = call.get("medias") == null ? new JsonArray() : JsonParser.parseString(call.get("medias")).getAsJsonArray();
        for (JsonElement media : medias) {
            JsonObject item = media.getAsJsonObject();
            item.addProperty("media_id", newId());
            for (String field : new String[]{"url", "original_url", "thumb"}) {
                if (item.has(field)) {
                    item.add(field, uploadedAddress(item.get(field).getAsString()));
                }
            }
            if (!item.has("url") && item.has("original_url")) {
                item.add("url", item.get("original_url"));
            }
            if (item.has("effects_type") && !item.has("bt_type")) {
                // the effect a media was made with (2 a text picture, 3 a picker's) is the type its FeedMedia reads
                item.add("bt_type", item.get("effects_type"));
            }
            if (!item.has("type")) {
                item.addProperty("type", item.has("duration") && item.get("duration").getAsDouble() > 0 ? 2 : 1);
            }
            if (item.has("tags") && item.get("tags").isJsonPrimitive()) {
                // the publish sends the picture's tags as a JSON text of {left, text, x, y}; they are kept as TagBeans
                JsonArray tags = new JsonArray();
                for (JsonElement sent : JsonParser.parseString(item.get("tags").getAsString()).getAsJsonArray()) {
                    JsonObject tag = sent.getAsJsonObject().deepCopy();
                    String name = tag.has("text") ? tag.remove("text").getAsString() : "";
                    if (!name.isEmpty()) {
                        tag.addProperty("tag_id", tagIds.computeIfAbsent(name, known -> newId()));
                        tag.addProperty("tag_name", name);
                        tags.add(tag);
                    }
                }
                item.add("tags", tags);
            }
        }
        feed.add("medias", medias);
        for (String field : new String[]{"location", "real_location_id", "address", "city", "lat", "lng", "feed_title", "music_id", "music_source", "source", "landmark_id", "city_id"}) {
            if (call.get(field) != null) {
                feed.addProperty(field, call.get(field));
            }
        }
        if (!feed.has("landmark_id") && feed.has("location")) {
            // a posted location is a landmark of its name
            feed.addProperty("landmark_id", String.valueOf(landmarkIds.computeIfAbsent(feed.get("location").getAsString(), name -> newId())));
        }
        feed.addProperty("create_time", now());
        feeds.put(id, feed);
        for (String topic : topicsOf(feed)) {
            topicIds.computeIfAbsent(topic, name -> newId());
        }
        return AppServer.Reply.ok(feed(feed, me));
    }

    private List<String> topicsOf(JsonObject feed) {
        List<String> topics = new ArrayList<>();
        Matcher matcher = TOPIC.matcher(feed.get("text").getAsString());
        while (matcher.find()) {
            topics.add(matcher.group(1));
        }
        return topics;
    }

    /** RecommendTopicBean: topic_id, topic_name, count and covers of its feeds. */
    private JsonObject topic(String name) {
        JsonObject topic = new JsonObject();
        topic.addProperty("topic_id", topicIds.get(name));
        topic.addProperty("topic_name", name);
        JsonArray covers = new JsonArray();
        int count = 0;
        for (JsonObject feed : feeds.values()) {
            if (topicsOf(feed).contains(name)) {
                count++;
                JsonArray medias = feed.getAsJsonArray("medias");
                if (medias.size() > 0 && medias.get(0).getAsJsonObject().has("url")) {
                    covers.add(medias.get(0).getAsJsonObject().get("url"));
                }
            }
        }
        topic.addProperty("count", count);
        topic.add("covers", covers);
        return topic;
    }

    private int likeCount(JsonObject feed) {
        int count = 0;
        for (String like : likes.keySet()) {
            count += like.endsWith(">" + feed.get("feed_id").getAsString()) ? 1 : 0;
        }
        return count;
    }

    /** FeedBean: the stored feed with its author, first media, top-level comments, counts and the viewer's like. */
    private JsonObject feed(JsonObject stored, long viewer) {
        JsonObject feed = stored.deepCopy();
        String id = stored.get("feed_id").getAsString();
        feed.add("user", user(stored.get("uid").getAsLong(), viewer));
        if (feed.getAsJsonArray("medias").size() > 0) {
            feed.add("media", feed.getAsJsonArray("medias").get(0));
        }
        int commentCount = 0;
        for (JsonObject comment : comments.values()) {
            commentCount += comment.get("feed_id").getAsString().equals(id) ? 1 : 0;
        }
        JsonArray top = new JsonArray();
        commentsUnder(id, 0, viewer).forEach(top::add);
        feed.add("comments", top);
        feed.addProperty("like_count", likeCount(stored));
        feed.addProperty("comment_count", commentCount);
        feed.addProperty("is_liked", likes.containsKey(viewer + ">" + id) ? 1 : 0);
        int favorites = 0;
        boolean mine = false;
        for (JsonObject folder : folders.values()) {
            if (folder.getAsJsonArray("feed_ids").contains(new JsonPrimitive(id))) {
                favorites++;
                mine |= folder.get("uid").getAsLong() == viewer;
            }
        }
        feed.addProperty("favorites_count", favorites);
        feed.addProperty("is_favorites", mine ? 1 : 0);
        if (stored.has("music_id")) {
            JsonObject music = new JsonObject();
            music.addProperty("music_id", stored.get("music_id").getAsLong());
            music.addProperty("music_source", stored.has("music_source") ? stored.get("music_source").getAsInt() : 0);
            feed.add("music", music);
        }
        if (stored.has("landmark_id")) {
            feed.add("landmark", landmark(stored.get("landmark_id").getAsString()));
        }
        return feed;
    }

    /** The tag that tag_id or tag_name names, if a posted picture has it. */
    private String tagName(AppServer.Call call) {
        long id = call.getLong("tag_id", 0);
        for (Map.Entry<String, Long> tag : tagIds.entrySet()) {
            if (tag.getValue() == id || tag.getKey().equals(call.get("tag_name"))) {
                return tag.getKey();
            }
        }
        return null;
    }

    private List<String> tagsOf(JsonObject feed) {
        List<String> names = new ArrayList<>();
        for (JsonElement media : feed.getAsJsonArray("medias")) {
            if (media.getAsJsonObject().has("tags")) {
                media.getAsJsonObject().getAsJsonArray("tags").forEach(tag -> names.add(tag.getAsJsonObject().get("tag_name").getAsString()));
            }
        }
        return names;
    }

    /** TagBean: tag_id, tag_name, feed_count, the cover of its newest feed and the user who first used it. */
    private JsonObject tag(String name, long viewer) {
        JsonObject tag = new JsonObject();
        tag.addProperty("tag_id", tagIds.get(name));
        tag.addProperty("tag_name", name);
        int count = 0;
        for (JsonObject feed : feeds.values()) {
            if (tagsOf(feed).contains(name)) {
                if (count++ == 0) {
                    tag.add("originator_user", user(feed.get("uid").getAsLong(), viewer));
                }
                tag.add("cover_url", feed.getAsJsonArray("medias").get(0).getAsJsonObject().get("url"));
            }
        }
        tag.addProperty("feed_count", count);
        return tag;
    }

    /** MusicBean of a music used by the feeds with: its first feed and poster, cover and source. */
    private JsonObject music(List<JsonObject> with, long viewer) {
        JsonObject first = with.get(0);
        JsonObject music = new JsonObject();
        music.addProperty("music_id", first.get("music_id").getAsLong());
        music.addProperty("feed_id", first.get("feed_id").getAsLong());
        music.add("user", user(first.get("uid").getAsLong(), viewer));
        music.addProperty("music_source", first.has("music_source") ? first.get("music_source").getAsInt() : 0);
        JsonArray medias = first.getAsJsonArray("medias");
        if (medias.size() > 0) {
            JsonObject media = medias.get(0).getAsJsonObject();
            music.add("thumbnail", media.has("thumb") ? media.get("thumb") : media.get("url"));
        }
        return music;
    }

    private List<JsonObject> atLandmark(String landmark) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject feed : feeds.values()) {
            if (sameValue(feed, "landmark_id", landmark)) {
                found.add(feed);
            }
        }
        return found;
    }

    /** The publish sends a file's address as the upload host's answer (its text): the address it names; else as sent. */
    static JsonElement uploadedAddress(String sent) {
        return sent.startsWith("{") ? JsonParser.parseString(sent).getAsJsonObject().get("url") : new JsonPrimitive(sent);
    }

    /** Whether the text holds the searched keyword, as a search server matches: in any case. */
    private static boolean holds(String text, String keyword) {
        return text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /** Whether the stored feed was posted with this value of the field. */
    private static boolean sameValue(JsonObject feed, String field, String value) {
        return feed.has(field) && feed.get(field).getAsString().equals(value);
    }

    /** LandmarkBean: the landmark's name (its location), counts of feeds and posters, cover and background of its newest feed. */
    private JsonObject landmark(String id) {
        JsonObject landmark = new JsonObject();
        landmark.addProperty("landmark_id", Long.parseLong(id));
        Set<Long> posters = new HashSet<>();
        for (JsonObject feed : atLandmark(id)) {
            posters.add(feed.get("uid").getAsLong());
            if (feed.has("location")) {
                landmark.addProperty("name", feed.get("location").getAsString());
            }
            if (feed.has("city_id")) {
                landmark.addProperty("city_landmark_id", feed.get("city_id").getAsLong());
            }
            if (feed.has("city")) {
                landmark.addProperty("city_landmark_name", feed.get("city").getAsString());
            }
            JsonArray medias = feed.getAsJsonArray("medias");
            if (medias.size() > 0 && medias.get(0).getAsJsonObject().has("url")) {
                landmark.add("cover_url", medias.get(0).getAsJsonObject().get("url"));
                landmark.add("background_url", medias.get(0).getAsJsonObject().get("url"));
                landmark.addProperty("cover_feed_id", feed.get("feed_id").getAsLong());
                landmark.addProperty("background_feed_id", feed.get("feed_id").getAsLong());
            }
        }
        landmark.addProperty("feed_count", atLandmark(id).size());
        landmark.addProperty("landmark_count", posters.size());
        return landmark;
    }

    /**
     * LocationBean: the places of posted feeds (the location's name, the real_location_id posted with
     * it, else its landmark's id, its lat/lng, address and city), one per id, that hold the keyword
     * in name, address or city; nearest to lat/lng first.
     */
    private List<JsonObject> places(String keyword, double lat, double lng) {
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject feed : feeds.values()) {
            if (!feed.has("location")) {
                continue;
            }
            JsonObject place = new JsonObject();
            place.addProperty("real_location_id", (feed.has("real_location_id") ? feed.get("real_location_id") : feed.get("landmark_id")).getAsString());
            place.addProperty("name", feed.get("location").getAsString());
            for (String field : new String[]{"lat", "lng"}) {
                place.addProperty(field, feed.has(field) ? number(feed.get(field).getAsString()) : 0);
            }
            for (String field : new String[]{"address", "city"}) {
                place.addProperty(field, feed.has(field) ? feed.get(field).getAsString() : "");
            }
            place.addProperty("out_of_range", 0);
            String text = place.get("name").getAsString() + " " + place.get("address").getAsString() + " " + place.get("city").getAsString();
            if (keyword == null || holds(text, keyword)) {
                found.put(place.get("real_location_id").getAsString(), place);
            }
        }
        List<JsonObject> places = new ArrayList<>(found.values());
        places.sort(java.util.Comparator.comparingDouble(place -> Math.hypot(place.get("lat").getAsDouble() - lat, place.get("lng").getAsDouble() - lng)));
        return places;
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private AppServer.Reply feedPage(AppServer.Call call, long viewer, Predicate<JsonObject> filter) {
        return page(call, feedList(viewer, filter));
    }

    /** The stored feeds that filter takes, newest first, as the viewer sees them. */
    private List<JsonObject> feedList(long viewer, Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject feed : feeds.values()) {
            if (filter.test(feed)) {
                found.add(0, feed(feed, viewer));
            }
        }
        return found;
    }

    /** A page of items from the cursor (an offset) on, count long (20 unless given); next_cursor while more follow. */
    static AppServer.Reply page(AppServer.Call call, List<JsonObject> all) {
        int from = (int) Math.min(all.size(), Math.max(0, call.getLong("cursor", 0)));
        int to = (int) Math.min(all.size(), from + Math.max(1, call.getLong("count", 20)));
        JsonArray items = new JsonArray();
        for (JsonObject item : all.subList(from, to)) {
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        if (to < all.size()) {
            data.addProperty("next_cursor", String.valueOf(to));
        }
        return AppServer.Reply.ok(data);
    }

    private AppServer.Reply createComment(AppServer.Call call, long me, JsonObject feed) {
        if (feed == null) {
            return AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("comment_id", newId());
        comment.addProperty("feed_id", feed.get("feed_id").getAsString());
        comment.addProperty("uid", me);
        comment.addProperty("text", call.get("text") == null ? "" : call.get("text"));
        comment.addProperty("create_time", now());
        if (call.get("medias") != null) {
            comment.add("medias", JsonParser.parseString(call.get("medias")));
        }
        long replyTo = call.getLong("reply_comment_id", 0);
        if (replyTo != 0) {
            JsonObject reply = comments.get(replyTo);
            if (reply == null) {
                return AppServer.Reply.fail(3060000, "reply comment deleted");
            }
            comment.addProperty("reply_comment_id", replyTo);
            comment.addProperty("reply_uid", reply.get("uid").getAsLong());
            comment.addProperty("top_comment_id", reply.has("top_comment_id") ? reply.get("top_comment_id").getAsLong() : replyTo);
        }
        comments.put(comment.get("comment_id").getAsLong(), comment);
        return AppServer.Reply.ok(comment(comment, me));
    }

    private JsonObject comment(JsonObject stored, long viewer) {
        JsonObject comment = stored.deepCopy();
        comment.add("user", user(stored.get("uid").getAsLong(), viewer));
        if (stored.has("reply_uid") && users.containsKey(stored.get("reply_uid").getAsLong())) {
            comment.add("reply_user", user(stored.get("reply_uid").getAsLong(), viewer));
        }
        comment.addProperty("is_liked", likes.containsKey(viewer + ">c" + stored.get("comment_id").getAsLong()) ? 1 : 0);
        return comment;
    }

    /** Top comments of a feed, or with comment_id / top_comment_id the replies below that comment. */
    private AppServer.Reply commentPage(AppServer.Call call, long viewer) {
        String feedId = call.get("feed_id");
        long top = call.getLong("top_comment_id", call.getLong("comment_id", 0));
        return page(call, commentsUnder(feedId, top, viewer));
    }

    /** The comments of the feed (of every feed when null) under the top comment (0: the top-level ones), newest first. */
    private List<JsonObject> commentsUnder(String feedId, long top, long viewer) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject comment : comments.values()) {
            long under = comment.has("top_comment_id") ? comment.get("top_comment_id").getAsLong() : 0;
            if ((feedId == null || comment.get("feed_id").getAsString().equals(feedId)) && under == top) {
                found.add(0, comment(comment, viewer));
            }
        }
        return found;
    }

    private AppServer.Reply destroyComment(AppServer.Call call, long me) {
        JsonObject comment = comments.get(call.getLong("comment_id", 0));
        if (comment == null) {
            return AppServer.Reply.fail(COMMENT_NOT_EXIST, "comment deleted");
        }
        JsonObject feed = feeds.get(comment.get("feed_id").getAsString());
        boolean feedOwner = feed != null && feed.get("uid").getAsLong() == me;
        if (comment.get("uid").getAsLong() != me && !feedOwner) {
            return AppServer.Reply.fail(COMMENT_NOT_EXIST, "not your comment");
        }
        long id = comment.get("comment_id").getAsLong();
        comments.values().removeIf(other -> other.get("comment_id").getAsLong() == id
                || (other.has("top_comment_id") && other.get("top_comment_id").getAsLong() == id));
        return AppServer.Reply.ok(null);
    }

    private AppServer.Reply like(boolean create, AppServer.Call call, long me) {
        JsonObject feed = feeds.get(call.get("feed_id"));
        if (feed == null) {
            return AppServer.Reply.fail(FEED_NOT_EXIST, "feed deleted");
        }
        String key = me + ">" + call.get("feed_id");
        if (create ? likes.putIfAbsent(key, now()) != null : likes.remove(key) == null) {
            return AppServer.Reply.fail(create ? LIKE_EXIST : LIKE_NOT_EXIST, create ? "liked already" : "not liked");
        }
        return AppServer.Reply.ok(feed(feed, me));
    }

    /**
     * What the users that viewer follows did, newest first: one moment (type 1) per user they
     * followed, one (type 2) per feed they liked.
     */
    private List<JsonObject> moments(long viewer) {
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, Long> follow : follows.entrySet()) {
            String[] pair = follow.getKey().split(">");
            long friend = Long.parseLong(pair[0]);
            if (viewer == 0 || !follows.containsKey(viewer + ">" + friend)) {
                continue;
            }
            JsonObject moment = moment("f" + follow.getKey(), 1, friend, follow.getValue(), viewer);
            JsonArray followed = new JsonArray();
            followed.add(user(Long.parseLong(pair[1]), viewer));
            moment.add("follow_users", followed);
            found.add(moment);
        }
        for (Map.Entry<String, Long> like : likes.entrySet()) {
            String[] pair = like.getKey().split(">");
            long friend = Long.parseLong(pair[0]);
            JsonObject liked = feeds.get(pair[1]);
            if (viewer == 0 || liked == null || !follows.containsKey(viewer + ">" + friend)) {
                continue;
            }
            JsonObject moment = moment("l" + like.getKey(), 2, friend, like.getValue(), viewer);
            JsonObject media = liked.getAsJsonArray("medias").get(0).getAsJsonObject();
            JsonObject feed = new JsonObject();
            feed.addProperty("feed_id", liked.get("feed_id").getAsString());
            feed.addProperty("url", media.get("url").getAsString());
            feed.addProperty("media_type", media.get("type").getAsInt());
            feed.add("user", user(liked.get("uid").getAsLong(), viewer));
            JsonArray likedFeeds = new JsonArray();
            likedFeeds.add(feed);
            moment.add("feeds", likedFeeds);
            moment.addProperty("like_feed_ids", liked.get("feed_id").getAsString());
            moment.addProperty("like_feed_count", 1);
            found.add(moment);
        }
        found.sort((a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        return found;
    }

    private JsonObject moment(String id, int type, long uid, long time, long viewer) {
        JsonObject moment = new JsonObject();
        moment.addProperty("moment_id", id);
        moment.addProperty("type", type);
        moment.addProperty("create_time", time);
        moment.add("user", user(uid, viewer));
        return moment;
    }

    private AppServer.Reply follow(long me, long other, boolean create) {
        if (!users.containsKey(other) || other == me) {
            return AppServer.Reply.fail(NO_USER, "no such user");
        }
        String key = me + ">" + other;
        if (create ? follows.putIfAbsent(key, now()) != null : follows.remove(key) == null) {
            return AppServer.Reply.fail(create ? HAS_FOLLOWED : NOT_FOLLOWED, create ? "followed already" : "not followed");
        }
        return AppServer.Reply.ok(user(other, me));
    }

    /**
     * ReceiveBean notices for the caller, newest first: comments on their feeds or replies to their
     * comments, likes of their feeds, new fans.
     */
    private List<JsonObject> received(String path, long me) {
        List<JsonObject> notices = new ArrayList<>();
        if (path.equals("user/receive_comment.json")) {
            for (JsonObject comment : comments.values()) {
                JsonObject feed = feeds.get(comment.get("feed_id").getAsString());
                boolean mine = feed != null && feed.get("uid").getAsLong() == me;
                boolean replyToMe = comment.has("reply_uid") && comment.get("reply_uid").getAsLong() == me;
                if (comment.get("uid").getAsLong() != me && (mine || replyToMe)) {
                    notices.add(0, notice(comment.get("comment_id").getAsLong(), comment.get("uid").getAsLong(), comment.get("create_time").getAsLong(), feed, me));
                    notices.get(0).addProperty("text", comment.get("text").getAsString());
                    notices.get(0).addProperty("comment_id", comment.get("comment_id").getAsString());
                }
            }
        } else {
            boolean fans = path.equals("user/receive_fan.json");
            for (Map.Entry<String, Long> entry : (fans ? follows : likes).entrySet()) {
                String[] pair = entry.getKey().split(">");
                JsonObject feed = fans ? null : feeds.get(pair[1]);
                boolean forMe = fans ? pair[1].equals(String.valueOf(me)) : feed != null && feed.get("uid").getAsLong() == me;
                if (forMe && Long.parseLong(pair[0]) != me) {
                    notices.add(0, notice(entry.getValue(), Long.parseLong(pair[0]), entry.getValue(), feed, me));
                }
            }
        }
        return notices;
    }

    private JsonObject notice(long id, long from, long time, JsonObject feed, long me) {
        JsonObject notice = new JsonObject();
        notice.addProperty("notice_id", id);
        notice.addProperty("create_time", time);
        notice.add("user", user(from, me));
        if (feed != null) {
            notice.addProperty("feed_id", feed.get("feed_id").getAsString());
            notice.addProperty("feed_uid", feed.get("uid").getAsString());
            JsonArray medias = feed.getAsJsonArray("medias");
            if (medias.size() > 0 && medias.get(0).getAsJsonObject().has("url")) {
                notice.add("url", medias.get(0).getAsJsonObject().get("url"));
                notice.add("media_type", medias.get(0).getAsJsonObject().get("type"));
            }
        }
        return notice;
    }

    private static boolean between(JsonObject message, long a, long b) {
        long sender = message.get("sender_id").getAsLong();
        long receiver = message.get("receiver_id").getAsLong();
        return (sender == a && receiver == b) || (sender == b && receiver == a);
    }

    /** A chat message (ChatMsgBean's columns): message_id, sender_id, receiver_id, type, text, create_time, status; flow_type as each user sees it. */
    private AppServer.Reply sendMessage(AppServer.Call call, long me) {
        long to = call.getLong("uid", 0);
        if (!users.containsKey(to)) {
            return AppServer.Reply.fail(NO_USER, "no such user");
        }
        JsonObject message = new JsonObject();
        message.addProperty("message_id", newId());
        message.addProperty("sender_id", me);
        message.addProperty("receiver_id", to);
        message.addProperty("type", 0); // the app sends text messages only (MessageApi.sendMessage)
        message.addProperty("text", call.get("text") == null ? "" : call.get("text"));
        message.addProperty("create_time", now());
        message.addProperty("status", 2); // sent: the app's status of a message the server took (0 is a failed send)
        messages.add(message);
        return AppServer.Reply.ok(asSeenBy(message, me));
    }

    /** A copy of the message for one of its two users: flow_type 0 for the one who sent it, 1 for the one who got it. */
    private static JsonObject asSeenBy(JsonObject message, long me) {
        JsonObject seen = message.deepCopy();
        seen.addProperty("flow_type", message.get("sender_id").getAsLong() == me ? 0 : 1);
        return seen;
    }

    /** Conversations (ConversationBean's columns), newest first: the other user, the last message, unread_count. */
    private AppServer.Reply conversations(AppServer.Call call, long me) {
        Map<Long, JsonObject> byUser = new LinkedHashMap<>();
        for (JsonObject message : messages) {
            long sender = message.get("sender_id").getAsLong();
            long other = sender == me ? message.get("receiver_id").getAsLong() : sender;
            if (sender != me && message.get("receiver_id").getAsLong() != me) {
                continue;
            }
            JsonObject conversation = byUser.remove(other);
            if (conversation == null) {
                conversation = new JsonObject();
                conversation.addProperty("conversation_id", other);
                conversation.add("user", user(other, me));
                conversation.addProperty("unread_count", 0);
            }
            conversation.add("last_message", asSeenBy(message, me));
            conversation.addProperty("message_id", message.get("message_id").getAsLong());
            conversation.addProperty("last_message_time", message.get("create_time").getAsLong());
            if (sender != me && !message.has("read")) {
                conversation.addProperty("unread_count", conversation.get("unread_count").getAsInt() + 1);
            }
            byUser.put(other, conversation);
        }
        List<JsonObject> found = new ArrayList<>(byUser.values());
        java.util.Collections.reverse(found);
        return page(call, found);
    }
}
