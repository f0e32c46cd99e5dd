/*
 * Uploads a generated picture through PuffUploader against a local AppServer reached through
 * ServerRedirect. It then checks that the key in the upload response fetches the same bytes back
 * from the CDN host. The test waits on a latch while pumping the main looper, then reads the
 * stored object with a separate OkHttp client. Setup and teardown give each test a fresh server
 * and clear the redirect property afterwards.
 */
package com.renvozo.puff.meitu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.publish.PuffUploader;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import appserver.ServerRedirect;
import device.puff.PuffStatistics;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class TokenPuffClientTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    @Test
    public void commentPictureGoesToTheUploadTargetThatTheServerNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        File picture = new File(app.getFilesDir(), "comment.jpg");
        // 5000 bytes of i*7 cut to a byte give a varying pattern (index 40 gives 280, stored as
        // 24). A truncated or shifted copy therefore fails the compare.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(picture.toPath(), bytes);

        CountDownLatch done = new CountDownLatch(1);
        // One-element array so the anonymous callback can hand its result out through an
        // effectively final local.
        PuffModels.UploadResult[] result = new PuffModels.UploadResult[1];
        PuffUploader.startUpload("xiuxiu", picture.getAbsolutePath(), PuffFileType.PHOTO, "7", "token-7")
                .execute(new PuffModels.UploadCallback() {
                    @Override
                    public void onComplete(PuffModels.UploadResult r, PuffStatistics statistics) {
                        result[0] = r;
                        done.countDown();
                    }

                    @Override
                    public void onProgress(String key, long uploadedBytes, double percent) {
                    }
                });
        // the upload library answers on the main thread
        for (int i = 0; i < 2000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            // Each pass waits up to 10 ms on the latch and then runs posted main-thread tasks.
            // 2000 passes cap the wait near 20 s plus idle time.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result[0]);
        assertEquals(null, result[0].error);
        String key = result[0].response.getString("key");
        // The redirect interceptor is added to this new client as well, so the key is fetched the
        // same way the upload was sent; the body must equal the 5000 uploaded bytes.
        try (Response stored = new OkHttpClient.Builder().addInterceptor(ServerRedirect.interceptor()).build()
                .newCall(new Request.Builder().url("https://photocdn.example/" + key).build()).execute()) {
            assertArrayEquals(bytes, stored.body().bytes());
        }
    }
}
