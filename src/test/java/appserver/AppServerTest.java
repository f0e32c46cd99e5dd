/*
 * Drives the app server end to end over HTTP. Each test starts a fresh server, publishes its
 * address for the ServerRedirect interceptor through a system property, and then calls the app's
 * own host names with OkHttp. Callers are told apart only by the Access-Token header, so
 * token-anna and token-ben act as two users and a null token as an anonymous caller. Each test
 * publishes data with one call and asserts that later calls return it, so the order of calls
 * inside a test matters. Replies are JSON envelopes where ret 0 marks success and refused calls
 * carry ret 1 or an error_code.
 */
package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The server through its HTTP API, called at the app's own host names as the app's clients call it. */
public class AppServerTest {
    /**
     * Base of the main app API. ALBUM_API below is a second host for the album calls, answered by
     * the same server.
     */
    private static final String API = "https://service.example/api/";
    private static final String ALBUM_API = "https://albumservice.example/api/";
    /**
     * Replaced for every test in startServer, so no users, feeds or stored files carry over
     * between tests.
     */
    private AppServer server;
    /**
     * Every request passes through the ServerRedirect interceptor, which is how URLs at the
     * example host names reach the local server.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(ServerRedirect.interceptor()).build();

    @Before
    public void startServer() throws IOException {
        // Given 0 as the port; the real address is read back through baseUrl() instead of being
        // assumed.
        server = AppServer.start(0);
        // Set after start because baseUrl() is only known once the server is running.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        // Clears the address set in startServer so the next test works only with its own server's
        // address.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Returns the open response, which the caller must close. A null token leaves the Access-Token
     * header off, which is how a test acts as an anonymous caller.
     */
    private Response send(Request.Builder request, String token) throws IOException {
        if (token != null) {
            request.header("Access-Token", token);
        }
        return client.newCall(request.build()).execute();
    }

    /**
     * Asserts HTTP 200 before parsing, so it is used only where the call should succeed at the
     * HTTP level. A refused call can still come back as 200 with a non-zero ret, as the favorites
     * test checks.
     */
    private JsonObject get(String url, String token) throws IOException {
        try (Response response = send(new Request.Builder().url(url), token)) {
            assertEquals(200, response.code());
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * No status check here, so tests can read the error envelope of a refused call. Each map entry
     * becomes one form field, and Map.of gives no fixed field order.
     */
    private JsonObject post(String url, String token, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        form.forEach(body::add);
        try (Response response = send(new Request.Builder().url(url).post(body.build()), token)) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Sends the JSON body with no token; the publishing endpoints used with it (tips, upgrade,
     * materials) are reached anonymously.
     */
    private JsonObject postJson(String url, String json) throws IOException {
        try (Response response = send(new Request.Builder().url(url).post(RequestBody.create(MediaType.get("application/json"), json)), null)) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Fails unless ret is 0, then returns data.items, so an empty list is never mistaken for a
     * refused call.
     */
    private static JsonArray items(JsonObject envelope) {
        assertEquals(0, envelope.get("ret").getAsInt());
        return envelope.getAsJsonObject("data").getAsJsonArray("items");
    }

    @Test
    public void tipsAndUpdateCheckAnswerWhatWasPublished() throws IOException {
        // Publishes one tips entry, which the following GET must return as the first entry of
        // data_list.
        postJson(API + "tips/tips.json", "{\"cover_img\":\"https://photocdn.example/t1.jpg\",\"cover_des\":\"Crop\",\"detail_list\":[{\"title\":\"Crop a photo\"}]}");
        JsonObject tips = get(API + "tips/tips.json", null);
        assertEquals("Crop", tips.getAsJsonArray("data_list").get(0).getAsJsonObject().get("cover_des").getAsString());
        // magic_tips is a separate list and stays empty after tips.json is published.
        assertEquals(0, get(API + "magic_tips/tips.json", null).getAsJsonArray("data_list").size());

        // Before any upgrade is published, the endpoint answers 404 rather than an empty object.
        try (Response none = send(new Request.Builder().url(API + "json/upgrade.json"), null)) {
            assertEquals(404, none.code());
        }
        postJson(API + "json/upgrade.json", "{\"versionCode\":100020,\"apkUrl\":\"https://photocdn.example/app.apk\",\"isForce\":true}");
        // Posted after 100020 with a lower versionCode, yet the GET still answers 100020, so the
        // answer is not simply the last entry posted.
        postJson(API + "json/upgrade.json", "{\"versionCode\":100013,\"contentEn\":\"older\"}");
        JsonObject latest = get(API + "json/upgrade.json", null);
        assertEquals(100020, latest.get("versionCode").getAsInt());
        assertTrue(latest.get("isForce").getAsBoolean());

        // adConfig takes a form post rather than JSON; the form value "true" is read back through
        // isClose.
        post(API + "json/adConfig.json", null, Map.of("isClose", "true"));
        assertTrue(get(API + "json/adConfig.json", null).get("isClose").getAsBoolean());
    }

    @Test
    public void materialCategoryListsTheMaterialsAddedToIt() throws IOException {
        // The sub-category id 111 is part of the file name. The same path serves reading the
        // category, naming it with PUT and adding a material with POST.
        String path = API + "json/errorId=111.json";
        // read as the app's sub-category loader reads it, with the common parameters (MaterialLoader)
        assertEquals(0, get(path + "?version=1", null).getAsJsonObject("data").getAsJsonArray("items").size());
        try (Response ignored = send(new Request.Builder().url(path).put(RequestBody.create(MediaType.get("application/json"), "{\"sub_category_id\":111,\"name\":\"Cats\"}")), null)) {
            assertEquals(200, ignored.code());
        }
        // Adding a material returns its new material_id, which the category listing must then show
        // as its first item.
        long id = postJson(path, "{\"name\":\"Cat ears\",\"zip_url\":\"https://photocdn.example/ears.zip\"}").getAsJsonObject("data").get("material_id").getAsLong();
        JsonObject category = get(path, null).getAsJsonObject("data");
        assertEquals("Cats", category.get("name").getAsString());
        assertEquals(id, category.getAsJsonArray("items").get(0).getAsJsonObject().get("material_id").getAsLong());

        // Sets the font list to an empty array before one font is added, so Serif is read back as
        // the first entry.
        try (Response ignored = send(new Request.Builder().url(API + "json/font.json").put(RequestBody.create(MediaType.get("application/json"), "[]")), null)) {
            assertEquals(200, ignored.code());
        }
        postJson(API + "json/font.json", "{\"name\":\"Serif\",\"url\":\"https://photocdn.example/serif.ttf\"}");
        assertEquals("Serif", get(API + "json/font.json", null).getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        // The font's id comes from the listing because the reply to the font POST is not read.
        long font = get(API + "json/font.json", null).getAsJsonArray("data").get(0).getAsJsonObject().get("material_id").getAsLong();
        // A material set asks for several ids at once, here the material and the font, with an
        // empty zhuanji_list. The reply lists the material under its category name "Cats" and
        // names the font in the fonts string.
        JsonObject set = get(API + "tool/material/material_set.json?id_list=" + id + "," + font + "&zhuanji_list=", null).getAsJsonObject("data");
        assertEquals("Cats", set.getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(set.get("fonts").getAsString().contains("Serif"));

        // Files are stored on the CDN host by a PUT of the raw bytes; the zip_url given to the
        // material above points here.
        try (Response stored = send(new Request.Builder().url("https://photocdn.example/ears.zip").put(RequestBody.create(null, new byte[]{1, 2, 3})), null)) {
            assertEquals(200, stored.code());
        }
        // A "!thumb320" suffix on the URL still answers the stored file, all 3 bytes of it.
        try (Response file = send(new Request.Builder().url("https://photocdn.example/ears.zip!thumb320"), null)) {
            assertEquals(3, file.body().bytes().length);
        }
    }

    @Test
    public void feedsCommentsLikesFollowsAndTopicsAreFoundByLaterCalls() throws IOException {
        // Anna's reply is kept for her uid, which is needed when ben follows her and when her fans
        // are listed.
        JsonObject anna = post(API + "account/create.json", "token-anna", Map.of("screen_name", "anna")).getAsJsonObject("data");
        post(API + "account/create.json", "token-ben", Map.of("screen_name", "ben"));
        // The topic is marked between # signs in the text, and medias is a JSON array sent as one
        // form field. The later topic/show call for "beach" counts this feed.
        String feedId = post(API + "feed/create.json", "token-anna", Map.of("text", "Sunset #beach#",
                "medias", "[{\"url\":\"https://photocdn.example/a.jpg\",\"width\":640,\"height\":480}]"))
                .getAsJsonObject("data").get("feed_id").getAsString();

        post(API + "comment/create.json", "token-ben", Map.of("feed_id", feedId, "text", "Nice"));
        assertEquals(0, post(API + "like/create.json", "token-ben", Map.of("feed_id", feedId)).get("ret").getAsInt());
        // A second like of the same feed by the same user is refused with error_code 3080001 and
        // does not raise like_count, which stays 1.
        assertEquals(3080001, post(API + "like/create.json", "token-ben", Map.of("feed_id", feedId)).get("error_code").getAsLong());
        // Ben calling this with anna's uid makes ben one of anna's fans, as fan_count and the fan
        // list below show.
        post(API + "friendship/create.json", "token-ben", Map.of("follower_uid", anna.get("uid").getAsString()));

        // Read as ben, so is_liked reports ben's like; the embedded user is the feed's author,
        // with her fan count.
        JsonObject feed = get(API + "feed/show.json?feed_id=" + feedId, "token-ben").getAsJsonObject("data");
        assertEquals(1, feed.get("like_count").getAsInt());
        assertEquals(1, feed.get("comment_count").getAsInt());
        assertEquals(1, feed.get("is_liked").getAsInt());
        assertEquals("anna", feed.getAsJsonObject("user").get("screen_name").getAsString());
        assertEquals(1, feed.getAsJsonObject("user").get("fan_count").getAsInt());

        assertEquals("Nice", items(get(API + "comment/lists.json?feed_id=" + feedId, null)).get(0).getAsJsonObject().get("text").getAsString());
        // Ben's friend timeline holds the feeds of users he follows. Anna follows nobody, so her
        // timeline is empty.
        assertEquals(feedId, items(get(API + "channel/friend_timeline.json", "token-ben")).get(0).getAsJsonObject().get("feed_id").getAsString());
        assertEquals(0, items(get(API + "channel/friend_timeline.json", "token-anna")).size());
        String video = post(API + "feed/create.json", "token-ben", Map.of("text", "Waves", "medias", "[{\"url\":\"https://photocdn.example/w.mp4\",\"duration\":3.5}]"))
                .getAsJsonObject("data").get("feed_id").getAsString();
        // With withReqFeed=1 and feed_id, the requested feed comes first and ben's video feed
        // second, 2 entries in all.
        JsonArray videos = items(get(API + "channel/video_timeline.json?withReqFeed=1&feed_id=" + feedId, null));
        assertEquals(feedId, videos.get(0).getAsJsonObject().get("feed_id").getAsString());
        assertEquals(video, videos.get(1).getAsJsonObject().get("feed_id").getAsString());
        assertEquals(2, videos.size());
        assertEquals(1, get(API + "topic/show.json?topic_name=beach", null).getAsJsonObject("data").get("count").getAsInt());
        assertEquals("ben", items(get(API + "friendship/fan.json?uid=" + anna.get("uid").getAsString(), null)).get(0).getAsJsonObject().get("screen_name").getAsString());

        // The receive_* lists are what others did to anna: ben's comment, ben's like and ben as a
        // new fan. Ben has received no fans.
        assertEquals("Nice", items(get(API + "user/receive_comment.json", "token-anna")).get(0).getAsJsonObject().get("text").getAsString());
        assertEquals(feedId, items(get(API + "user/receive_like.json", "token-anna")).get(0).getAsJsonObject().get("feed_id").getAsString());
        assertEquals(1, items(get(API + "user/receive_fan.json", "token-anna")).size());
        assertEquals(0, items(get(API + "user/receive_fan.json", "token-ben")).size());

        // A report by another user succeeds while the feed exists. After the author destroys the
        // feed, both show and report answer error_code 3070002.
        assertEquals(0, post(API + "feed/report.json", "token-ben", Map.of("feed_id", feedId, "reason", "1")).get("ret").getAsInt());
        assertEquals(0, post(API + "feed/destroy.json", "token-anna", Map.of("feed_id", feedId)).get("ret").getAsInt());
        assertEquals(3070002, get(API + "feed/show.json?feed_id=" + feedId, null).get("error_code").getAsLong());
        assertEquals(3070002, post(API + "feed/report.json", "token-ben", Map.of("feed_id", feedId, "reason", "1")).get("error_code").getAsLong());
    }

    @Test
    public void favoritesFoldersKeepTheirFeedsAndHidePrivateOnes() throws IOException {
        // Only anna creates an account here. Ben posts a feed with his token alone, and the
        // folders below belong to anna.
        long anna = post(API + "account/create.json", "token-anna", Map.of("screen_name", "anna")).getAsJsonObject("data").get("uid").getAsLong();
        String feedId = post(API + "feed/create.json", "token-ben", Map.of("text", "Lake", "medias", "[{\"url\":\"https://photocdn.example/l.jpg\"}]"))
                .getAsJsonObject("data").get("feed_id").getAsString();
        // Folders are created by GET. Passing feed_id files that feed into the new folder at once,
        // and private=1 hides the second folder from other callers.
        long open = get(API + "favorites/create_folder.json?folder_name=Trips&feed_id=" + feedId, "token-anna").getAsJsonObject("data").get("id").getAsLong();
        long hidden = get(API + "favorites/create_folder.json?folder_name=Mine&private=1", "token-anna").getAsJsonObject("data").get("id").getAsLong();

        // The owner sees both folders and another caller sees only the public one, whose thumbs
        // hold the URL of the filed feed's first media.
        assertEquals(2, items(get(API + "favorites/list_folder.json?uid=" + anna, "token-anna")).size());
        JsonArray seenByBen = items(get(API + "favorites/list_folder.json?uid=" + anna, "token-ben"));
        assertEquals(1, seenByBen.size());
        assertEquals("https://photocdn.example/l.jpg", seenByBen.get(0).getAsJsonObject().getAsJsonArray("thumbs").get(0).getAsString());
        // is_favorites is 1 for anna because the feed sits in one of her folders.
        assertEquals(1, get(API + "feed/show.json?feed_id=" + feedId, "token-anna").getAsJsonObject("data").get("is_favorites").getAsInt());

        get(API + "favorites/move_feeds.json?from_folder_id=" + open + "&to_folder_id=" + hidden + "&feed_ids=" + feedId, "token-anna");
        // After the move the public folder is empty and the private one holds the feed.
        assertEquals(0, items(get(API + "favorites/feed_list.json?folder_id=" + open, "token-anna")).size());
        assertEquals(feedId, items(get(API + "favorites/feed_list.json?folder_id=" + hidden, "token-anna")).get(0).getAsJsonObject().get("feed_id").getAsString());
        // Ben reading anna's private folder, or deleting her folder, is refused with ret 1,
        // although both calls still answer HTTP 200.
        assertEquals(1, get(API + "favorites/feed_list.json?folder_id=" + hidden, "token-ben").get("ret").getAsInt());
        assertEquals(1, get(API + "favorites/del_folder.json?folder_id=" + open, "token-ben").get("ret").getAsInt());
    }

    @Test
    public void beautyProfileIsKeptPerUserUntilDeleted() throws IOException {
        // mask_data sent by the client is read back as feature_mask, and a new profile shows
        // status "1".
        post(API + "tool/beauty_profile/add.json", "token-anna", Map.of("fr", "{}", "beauty_value", "0.6", "mask_data", "https://photocdn.example/m.jpg"));
        JsonObject info = get(API + "tool/beauty_profile/show.json", "token-anna").getAsJsonObject("data").getAsJsonObject("info");
        assertEquals("https://photocdn.example/m.jpg", info.get("feature_mask").getAsString());
        assertEquals("1", info.get("status").getAsString());
        // Profiles are kept per token. Ben has none, so his data carries no info member at all
        // rather than an empty one.
        assertFalse(get(API + "tool/beauty_profile/show.json", "token-ben").getAsJsonObject("data").has("info"));

        get(API + "tool/beauty_profile/status.json?status=0", "token-anna");
        // The status call above sets the status to "0" without removing the profile. The del call
        // then removes it, so show has no info.
        assertEquals("0", get(API + "tool/beauty_profile/show.json", "token-anna").getAsJsonObject("data").getAsJsonObject("info").get("status").getAsString());
        get(API + "tool/beauty_profile/del.json", "token-anna");
        assertFalse(get(API + "tool/beauty_profile/show.json", "token-anna").getAsJsonObject("data").has("info"));
    }

    @Test
    public void logoSelectionIsKeptForTheSignedInUser() throws IOException {
        // Without a token the selection is refused with ret 1; with one, the reply echoes the
        // chosen logo_id.
        assertEquals(1, post(API + "tool/logo/select.json", null, Map.of("logo_id", "7")).get("ret").getAsInt());
        assertEquals(7, post(API + "tool/logo/select.json", "token-anna", Map.of("logo_id", "7")).getAsJsonObject("data").get("logo_id").getAsLong());
    }

    @Test
    public void writesNeedASignedInCaller() throws IOException {
        // The anonymous feed/create is refused with ret 1, and the hot channel stays empty, so the
        // refused feed was not stored either.
        JsonObject refused = post(API + "feed/create.json", null, Map.of("text", "anonymous"));
        assertEquals(1, refused.get("ret").getAsInt());
        assertEquals(0, items(get(API + "channel/hot.json", null)).size());
    }

    @Test
    public void messagesMakeConversationsWithUnreadCounts() throws IOException {
        // Both accounts are created so their uids are known; messages are addressed by the
        // recipient's uid.
        long ben = post(API + "account/create.json", "token-ben", Map.of("screen_name", "ben")).getAsJsonObject("data").get("uid").getAsLong();
        long anna = post(API + "account/create.json", "token-anna", Map.of("screen_name", "anna")).getAsJsonObject("data").get("uid").getAsLong();
        post(API + "message/create.json", "token-anna", Map.of("uid", String.valueOf(ben), "text", "hi"));
        post(API + "message/create.json", "token-anna", Map.of("uid", String.valueOf(ben), "text", "there"));

        // Ben's conversation with anna counts both unread messages and carries the latest one,
        // "there".
        JsonObject conversation = items(get(API + "message/conversations.json", "token-ben")).get(0).getAsJsonObject();
        assertEquals(2, conversation.get("unread_count").getAsInt());
        assertEquals("there", conversation.getAsJsonObject("last_message").get("text").getAsString());
        // Listing the messages with anna marks them read, so the conversation read next shows 0
        // unread; these two calls must stay in this order.
        assertEquals(2, items(get(API + "message/lists.json?uid=" + anna, "token-ben")).size());
        assertEquals(0, items(get(API + "message/conversations.json", "token-ben")).get(0).getAsJsonObject().get("unread_count").getAsInt());
    }

    @Test
    public void albumsKeepTheirFeedsAndCommentsForMembersOnly() throws IOException {
        // Albums live under ALBUM_API. A feed is added to an album by album_id, and comments on it
        // go through the album host's own comment call.
        long albumId = post(ALBUM_API + "album/create.json", "token-anna", Map.of("album_name", "Trip")).getAsJsonObject("data").get("album_id").getAsLong();
        String album = String.valueOf(albumId);
        long feedId = post(ALBUM_API + "album/feed/create.json", "token-anna", Map.of("album_id", album, "text", "day 1",
                "medias", "[{\"url\":\"https://photocdn.example/d1.jpg\",\"type\":1}]")).getAsJsonObject("data").get("feed_id").getAsLong();
        post(ALBUM_API + "comment/create.json", "token-anna", Map.of("feed_id", String.valueOf(feedId), "text", "first"));

        JsonObject listed = get(ALBUM_API + "album/user/get_user_album_list.json", "token-anna").getAsJsonObject("data").getAsJsonArray("albums").get(0).getAsJsonObject();
        assertEquals("Trip", listed.get("album_name").getAsString());
        // album_picture_count counts the single media of the feed, and the feed listing embeds its
        // comments.
        assertEquals(1, listed.getAsJsonObject("album_counter").get("album_picture_count").getAsInt());
        JsonObject feed = items(get(ALBUM_API + "album/feed/list.json?album_id=" + album, "token-anna")).get(0).getAsJsonObject();
        assertEquals("first", feed.getAsJsonArray("comments").get(0).getAsJsonObject().get("text").getAsString());

        // Ben is not a member, so reading anna's album answers a non-zero ret.
        assertFalse(get(ALBUM_API + "album/get.json?album_id=" + album, "token-ben").get("ret").getAsInt() == 0);
        // After anna dismisses the album, it drops out of her album list.
        post(ALBUM_API + "album/dismiss.json", "token-anna", Map.of("album_id", album));
        assertEquals(0, get(ALBUM_API + "album/user/get_user_album_list.json", "token-anna").getAsJsonObject("data").getAsJsonArray("albums").size());
    }
}
