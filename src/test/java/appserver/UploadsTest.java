/*
 * Tests the upload host. Tokens come from server.uploads.token(key, seconds); form uploads carry
 * the token in a multipart field, and chunked uploads carry it in an Authorization header. A
 * finished upload is then fetched from the CDN host by its key, which shows where the uploaded
 * bytes end up. Each test runs against its own server, started and redirected as in AppServerTest.
 */
package appserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The Qiniu-style upload host: signed tokens, form and chunked uploads. */
public class UploadsTest {
    private static final String HOST = "https://up.qiniu.example/";
    private static final MediaType BYTES = MediaType.get("application/octet-stream");
    private AppServer server;
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(ServerRedirect.interceptor()).build();

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Sends "UpToken <token>" only when a token is given; form uploads pass null because their
     * token travels in the body.
     */
    private Response post(String url, String token, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (token != null) {
            request.header("Authorization", "UpToken " + token);
        }
        return client.newCall(request.build()).execute();
    }

    /**
     * Returns only the status code, since the form tests judge an upload by 401 or 200.
     */
    private int form(String token, String key, byte[] file) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("key", key)
                .addFormDataPart("file", "a.jpg", RequestBody.create(BYTES, file)).build();
        try (Response response = post(HOST, null, body)) {
            return response.code();
        }
    }

    @Test
    public void formUploadTakesOnlyTheKeyOfAGenuineToken() throws IOException {
        String token = server.uploads.token("photo/1.jpg", 3600);
        String[] parts = token.split(":");
        // Keeps the first two colon-separated parts of a genuine token and replaces the third with
        // a policy for photo/2.jpg with a far deadline. The host must refuse this made-up token.
        String forged = parts[0] + ":" + parts[1] + ":" + Base64.getUrlEncoder().encodeToString(
                "{\"scope\":\"app:photo/2.jpg\",\"deadline\":9999999999}".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, form(forged, "photo/2.jpg", new byte[]{1}));
        // A genuine token is refused for any key other than the one it was issued for, and a token
        // issued with -10 seconds is refused even for its own key.
        assertEquals(401, form(token, "photo/2.jpg", new byte[]{1}));
        assertEquals(401, form(server.uploads.token("photo/1.jpg", -10), "photo/1.jpg", new byte[]{1}));
        assertEquals(200, form(token, "photo/1.jpg", new byte[]{1, 2, 3}));
        try (Response stored = client.newCall(new Request.Builder().url("https://photocdn.example/photo/1.jpg").build()).execute()) {
            assertArrayEquals(new byte[]{1, 2, 3}, stored.body().bytes());
        }
    }

    @Test
    public void chunkedUploadJoinsItsBlocksInOrder() throws IOException {
        String token = server.uploads.token("video/1.mp4", 3600);
        String ctx;
        // mkblk/4 opens a 4-byte block holding the first 2 bytes; its ctx names the block in the
        // calls that follow.
        try (Response block = post(HOST + "mkblk/4", token, RequestBody.create(BYTES, new byte[]{1, 2}))) {
            ctx = JsonParser.parseString(block.body().string()).getAsJsonObject().get("ctx").getAsString();
        }
        // bput must continue at the block's current length. Offset 1 overlaps the stored bytes and
        // gets status 701, while offset 2 is accepted and brings the block to 4 bytes.
        try (Response wrongOffset = post(HOST + "bput/" + ctx + "/1", token, RequestBody.create(BYTES, new byte[]{3, 4}))) {
            assertEquals(701, wrongOffset.code());
        }
        try (Response chunk = post(HOST + "bput/" + ctx + "/2", token, RequestBody.create(BYTES, new byte[]{3, 4}))) {
            assertEquals(4, JsonParser.parseString(chunk.body().string()).getAsJsonObject().get("offset").getAsInt());
        }
        // mkfile takes the key in URL-safe Base64 and the block context as its body; the ctx from
        // mkblk is used here, not any value returned by bput.
        String key = Base64.getUrlEncoder().encodeToString("video/1.mp4".getBytes(StandardCharsets.UTF_8));
        try (Response file = post(HOST + "mkfile/4/key/" + key, token, RequestBody.create(BYTES, ctx.getBytes(StandardCharsets.UTF_8)))) {
            JsonObject answer = JsonParser.parseString(file.body().string()).getAsJsonObject();
            assertEquals(4, answer.get("fsize").getAsInt());
        }
        try (Response stored = client.newCall(new Request.Builder().url("https://photocdn.example/video/1.mp4").build()).execute()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, stored.body().bytes());
        }
    }
}
