/*
 * Tests the uploader against a local app server that the ServerRedirect property points the
 * client's requests to, set before and cleared after each test. The first test registers the real
 * upload service's binder with Robolectric and uploads a 3000-byte file. While that upload runs,
 * an identical second request is refused; when it finishes, the stored bytes are fetched by the
 * returned key. The second test checks how HostUploader instances are shared by host address and
 * chunk size, and what each lookup writes into a bean's statistics.
 */
package com.renvozo.mtuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renvozo.mtuploader.bean.MtTokenItem;
import com.renvozo.mtuploader.bean.MtUploadBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import appserver.ServerRedirect;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A picture uploaded through MtUploader: the client binds the upload service, which takes a
 * target from the upload policy and sends the file to the Qiniu-style upload host.
 */
@RunWith(RobolectricTestRunner.class)
public class MtUploaderTest {
    private AppServer server;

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

    /** Records what the uploader calls back. */
    private static final class Events implements UploadCallback {
        /**
         * Callback names in call order, with failure, retry and finish codes appended, so a whole
         * run compares as one list. Progress is not recorded, so the list does not depend on how
         * many progress calls arrive.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Message from onSuccess, later parsed as JSON for the stored key. It stays null until
         * success, which the wait loop uses as its stop signal.
         */
        String success;

        @Override
        public void onStart(String id) {
            seen.add("start");
        }

        @Override
        public void onSuccess(String id, String msg) {
            seen.add("success");
            success = msg;
        }

        @Override
        public void onProgress(String id, int percent) {
        }

        @Override
        public void onFailure(String id, int errorCode, String errorMsg) {
            seen.add("failure " + errorCode);
        }

        @Override
        public void onRetry(String id, int responseCode) {
            seen.add("retry " + responseCode);
        }

        @Override
        public void onFinish(String id, int errorCode, String error) {
            seen.add("finish " + errorCode);
        }
    }

    @Test
    public void uploadsPictureThroughServiceAndRefusesSameUploadTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, MtUploadService.class);
        // Robolectric performs no real bind, so the service's binder is registered for its
        // component name and bindService hands that binder to the uploader.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MtUploadService.class),
                Robolectric.buildService(MtUploadService.class, bind).create().get().onBind(bind));
        File picture = new File(app.getFilesDir(), "picture.jpg");
        // Bytes follow i cast to byte, repeating 0..255, so the read-back comparison catches any
        // reordering or truncation.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(picture.toPath(), bytes);

        Events events = new Events();
        MtUploader.startUpload(bean(picture, events));
        Events again = new Events();
        // The same key and file, sent while the first upload is still running, is refused at once
        // with -101. The refusal calls onFailure only: no start and no finish.
        MtUploader.startUpload(bean(picture, again));
        assertEquals(List.of("failure -101"), again.seen);

        // Polls up to 1000 times, 10 ms apart, until success or a -1 failure. Idling the main
        // looper between sleeps lets callbacks queued on it run.
        for (int i = 0; i < 1000 && events.success == null && !events.seen.contains("failure -1"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly start then success: no retry, failure or finish entries appear on this path.
        assertEquals(List.of("start", "success"), events.seen);
        String key = new JSONObject(events.success).getString("key");
        // The same redirect interceptor sends the CDN address to the local server, which returns
        // the bytes stored under the key.
        try (Response stored = new OkHttpClient.Builder().addInterceptor(ServerRedirect.interceptor()).build()
                .newCall(new Request.Builder().url("https://photocdn.example/" + key).build()).execute()) {
            assertArrayEquals(bytes, stored.body().bytes());
        }
    }

    /**
     * HostUploader.getInstance returns one uploader per host address and chunk size. On each call
     * it also writes that host's address and chunk size into the bean's statistics bean.
     */
    @Test
    public void aSecondUploadToTheSameHostGetsItsOwnStatisticsAndAnotherChunkSizeItsOwnUploader() throws Exception {
        MtTokenItem host = MtTokenItem.fromJson(new JSONObject("{\"url\":\"https://up.example\",\"chunk_size\":262144}"));
        // The files need not exist, since only the beans' statistics and the returned instances
        // are checked.
        MtUploadBean first = bean(new File("first.jpg"), null);
        MtUploadBean second = bean(new File("second.jpg"), null);
        HostUploader shared = HostUploader.getInstance(first, host);
        assertSame(shared, HostUploader.getInstance(second, host));
        assertEquals("https://up.example", second.getStatisticUploadBean().getDomain());
        assertEquals(262144, second.getStatisticUploadBean().getChunkSize());

        MtTokenItem smallerChunks = MtTokenItem.fromJson(new JSONObject("{\"url\":\"https://up.example\",\"chunk_size\":65536}"));
        // Same url with chunk size 65536 instead of 262144 gives a different uploader. The second
        // bean's statistics now show 65536.
        assertNotSame(shared, HostUploader.getInstance(second, smallerChunks));
        assertEquals(65536, second.getStatisticUploadBean().getChunkSize());
    }

    /**
     * Every bean uses the upload key "beautify" and the file's absolute path. The callback may be
     * null when a test does not watch the events.
     */
    private static MtUploadBean bean(File file, UploadCallback callback) {
        MtUploadBean bean = new MtUploadBean();
        bean.setUploadKey("beautify");
        bean.setFile(file.getAbsolutePath());
        bean.setCallback(callback);
        return bean;
    }
}
