/*
 * Part of the AppServer stand-in (see AppServer): the private albums of albumservice.example/api/
 * in memory (albums, their members, feeds and comments), with the paths and fields of the app's
 * album requests (AlbumHttpClient callers) and beans (AlbumBean, AlbumFeedBean, CommentBean).
 * Users are the community's users (same Access-Token).
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Albums {
    static final long ALBUM_NOT_EXIST = 3150001;
    private final Community community;
    private final Map<Long, JsonObject> albums = new LinkedHashMap<>();
    private final Map<Long, JsonObject> feeds = new LinkedHashMap<>();

    Albums(Community community) {
        this.community = community;
    }

    AppServer.Reply route(String path, AppServer.Call call) {
        long me = community.caller(call);
        if (me == 0) {
            return AppServer.Reply.fail(Community.NOT_SIGNED_IN, "sign in first");
        }
        if (path.equals("album/create.json")) {
            JsonObject album = new JsonObject();
            long id = community.newId();
            album.addProperty("album_id", id);
            album.addProperty("album_name", call.get("album_name") == null ? "" : call.get("album_name"));
            album.addProperty("uid", me);
            album.addProperty("create_time", Community.now());
            album.add("member_uids", new JsonArray());
            album.getAsJsonArray("member_uids").add(me);
            albums.put(id, album);
            return AppServer.Reply.ok(album(album, me));
        }
        if (path.equals("album/user/get_user_album_list.json")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject album : albums.values()) {
                if (isMember(album, me)) {
                    mine.add(0, album(album, me));
                }
            }
            int from = (int) Math.min(mine.size(), Math.max(0, call.getLong("cursor", 0)));
            int to = Math.min(mine.size(), from + 20);
            JsonArray list = new JsonArray();
            mine.subList(from, to).forEach(list::add);
            JsonObject data = new JsonObject();
            data.add("albums", list);
            data.addProperty("count", mine.size());
            if (to < mine.size()) {
                data.addProperty("cursor", String.valueOf(to));
            }
            return AppServer.Reply.ok(data);
        }
        if (path.equals("comment/create.json") || path.equals("comment/destroy.json")) {
            return comment(path.equals("comment/create.json"), call, me);
        }
        if (path.equals("album/feed/destroy.json")) {
            JsonObject feed = feeds.get(call.getLong("feed_id", 0));
            if (feed == null || feed.get("uid").getAsLong() != me) {
                return AppServer.Reply.fail(Community.FEED_NOT_EXIST, "feed deleted");
            }
            feeds.remove(call.getLong("feed_id", 0));
            return AppServer.Reply.ok(null);
        }
        JsonObject album = albums.get(call.getLong("album_id", 0));
        if (album == null || !isMember(album, me)) {
            return AppServer.Reply.fail(ALBUM_NOT_EXIST, "no such album");
        }
        switch (path) {
            case "album/get.json":
                return AppServer.Reply.ok(album(album, me));
            case "album/update.json":
                for (String field : new String[]{"album_name", "background_url"}) {
                    if (call.get(field) != null) {
                        album.addProperty(field, call.get(field));
                    }
                }
                return AppServer.Reply.ok(album(album, me));
            case "album/dismiss.json":
                if (album.get("uid").getAsLong() != me) {
                    return AppServer.Reply.fail(ALBUM_NOT_EXIST, "only the owner dismisses an album");
                }
                albums.remove(album.get("album_id").getAsLong());
                feeds.values().removeIf(feed -> feed.get("album_id").getAsLong() == album.get("album_id").getAsLong());
                return AppServer.Reply.ok(null);
            case "album/user/remove_album_user.json": {
                JsonArray kept = new JsonArray();
                List<String> removed = List.of((call.get("uids") == null ? "" : call.get("uids")).split(",\\s*"));
                for (JsonElement uid : album.getAsJsonArray("member_uids")) {
                    if (!removed.contains(uid.getAsString()) || uid.getAsLong() == album.get("uid").getAsLong()) {
                        kept.add(uid);
                    }
                }
                album.add("member_uids", kept);
                return AppServer.Reply.ok(album(album, me));
            }
            case "album/feed/create.json": {
                JsonObject feed = new JsonObject();
                long id = community.newId();
                feed.addProperty("feed_id", id);
                feed.addProperty("album_id", album.get("album_id").getAsLong());
                feed.addProperty("uid", me);
                feed.addProperty("text", call.get("text") == null ? "" : call.get("text"));
                JsonArray medias = call.get("medias") == null ? new JsonArray() : JsonParser.parseString(call.get("medias")).getAsJsonArray();
                for (JsonElement media : medias) {
                    JsonObject item = media.getAsJsonObject();
                    item.addProperty("media_id", community.newId());
                    if (!item.has("url") && item.has("encoded_url")) {
                        // the publish sends a media's address as encoded_url
                        item.add("url", Community.uploadedAddress(item.get("encoded_url").getAsString()));
                    }
                    if (!item.has("type")) {
                        item.addProperty("type", item.has("duration") && item.get("duration").getAsDouble() > 0 ? 2 : 1);
                    }
                }
                feed.add("medias", medias);
                feed.addProperty("create_time", Community.now());
                feed.add("comments", new JsonArray());
                feeds.put(id, feed);
                album.addProperty("last_update_time", feed.get("create_time").getAsLong());
                return AppServer.Reply.ok(feed(feed, me));
            }
            case "album/feed/list.json": {
                List<JsonObject> found = new ArrayList<>();
                long top = call.getLong("top_feed_id", 0);
                for (JsonObject feed : feeds.values()) {
                    if (feed.get("album_id").getAsLong() == album.get("album_id").getAsLong()) {
                        found.add(0, feed(feed, me));
                    }
                }
                // top_feed_id pins that feed first
                found.sort((a, b) -> Boolean.compare(b.get("feed_id").getAsLong() == top, a.get("feed_id").getAsLong() == top));
                return Community.page(call, found);
            }
            default:
                return AppServer.Reply.notFound();
        }
    }

    private static boolean isMember(JsonObject album, long uid) {
        for (JsonElement member : album.getAsJsonArray("member_uids")) {
            if (member.getAsLong() == uid) {
                return true;
            }
        }
        return false;
    }

    /** AlbumBean: the album with its owner, members and picture and video counts. */
    private JsonObject album(JsonObject stored, long viewer) {
        JsonObject album = stored.deepCopy();
        album.remove("member_uids");
        album.add("user", community.user(stored.get("uid").getAsLong(), viewer));
        JsonArray members = new JsonArray();
        for (JsonElement uid : stored.getAsJsonArray("member_uids")) {
            members.add(community.user(uid.getAsLong(), viewer));
        }
        album.add("members", members);
        int pictures = 0;
        int videos = 0;
        for (JsonObject feed : feeds.values()) {
            if (feed.get("album_id").getAsLong() == stored.get("album_id").getAsLong()) {
                for (JsonElement media : feed.getAsJsonArray("medias")) {
                    JsonObject item = media.getAsJsonObject();
                    if (item.has("type") && item.get("type").getAsInt() == 2) {
                        videos++;
                    } else {
                        pictures++;
                    }
                    if (!album.has("cover_url") && item.has("url")) {
                        album.add("cover_url", item.get("url"));
                    }
                }
            }
        }
        JsonObject counter = new JsonObject();
        counter.addProperty("album_picture_count", pictures);
        counter.addProperty("album_video_count", videos);
        album.add("album_counter", counter);
        return album;
    }

    /** AlbumFeedBean: the feed with its author, first media, comments and comment_count. */
    private JsonObject feed(JsonObject stored, long viewer) {
        JsonObject feed = stored.deepCopy();
        feed.add("user", community.user(stored.get("uid").getAsLong(), viewer));
        if (feed.getAsJsonArray("medias").size() > 0) {
            feed.add("media", feed.getAsJsonArray("medias").get(0));
        }
        JsonArray comments = new JsonArray();
        for (JsonElement comment : stored.getAsJsonArray("comments")) {
            JsonObject item = comment.getAsJsonObject().deepCopy();
            item.add("user", community.user(item.get("uid").getAsLong(), viewer));
            if (item.has("reply_uid")) {
                item.add("reply_user", community.user(item.get("reply_uid").getAsLong(), viewer));
            }
            comments.add(item);
        }
        feed.add("comments", comments);
        feed.addProperty("comment_count", comments.size());
        return feed;
    }

    /** CommentBean on an album feed: create (text, reply_comment_id) or destroy (comment_id). */
    private AppServer.Reply comment(boolean create, AppServer.Call call, long me) {
        JsonObject feed = feeds.get(call.getLong("feed_id", 0));
        if (feed == null || !isMember(albums.get(feed.get("album_id").getAsLong()), me)) {
            return AppServer.Reply.fail(Community.FEED_NOT_EXIST, "feed deleted");
        }
        JsonArray comments = feed.getAsJsonArray("comments");
        if (!create) {
            for (int i = 0; i < comments.size(); i++) {
                JsonObject comment = comments.get(i).getAsJsonObject();
                if (comment.get("comment_id").getAsLong() == call.getLong("comment_id", 0) && comment.get("uid").getAsLong() == me) {
                    comments.remove(i);
                    return AppServer.Reply.ok(null);
                }
            }
            return AppServer.Reply.fail(Community.COMMENT_NOT_EXIST, "comment deleted");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("comment_id", community.newId());
        comment.addProperty("feed_id", feed.get("feed_id").getAsLong());
        comment.addProperty("uid", me);
        comment.addProperty("text", call.get("text") == null ? "" : call.get("text"));
        comment.addProperty("create_time", Community.now());
        long replyTo = call.getLong("reply_comment_id", 0);
        for (JsonElement other : comments) {
            if (replyTo != 0 && other.getAsJsonObject().get("comment_id").getAsLong() == replyTo) {
                comment.addProperty("reply_comment_id", replyTo);
                comment.add("reply_uid", other.getAsJsonObject().get("uid"));
            }
        }
        comments.add(comment);
        JsonObject shown = comment.deepCopy();
        shown.add("user", community.user(me, me));
        return AppServer.Reply.ok(shown);
    }
}
