/*
 * Starts a local AppServer, sets the redirect property and installs ServerRedirect, then stores a
 * small file under a file-host URL. It adds one MaterialRequest to a MaterialDownloadQueue2 built
 * with 1. The listener records the outcome and counts down a latch, because the outcome arrives on
 * another thread. The test waits up to 10 seconds and expects onSuccess with the original URL. The
 * finally block clears the property and stops the server even when an assertion fails.
 */
package com.renvozo.immersive.ad.download.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import appserver.ServerRedirect;

/** A material added to an idle queue is downloaded, and its listener hears of it. */
@RunWith(RobolectricTestRunner.class)
public class MaterialDownloadQueue2Test {

    @Test
    public void addedMaterialIsDownloaded() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            String url = "https://photocdn.example/immersive/cover.png";
            // Stores the bytes on the local server through a helper in another test class, so a
            // request to the URL finds them.
            com.renvozo.toolcollection.videoeditor.TipsScreensTest.post(url, "a cover".getBytes(StandardCharsets.UTF_8));
            CountDownLatch done = new CountDownLatch(1);
            // A one-element array lets the anonymous listener hand its result back to the test
            // thread.
            String[] result = new String[1];
            Application app = RuntimeEnvironment.getApplication();

            new MaterialDownloadQueue2(1).addRequest(app, new MaterialRequest(url, "immersive", "b1", true, false,
                    new MaterialRequest.Listener() {
                        @Override
                        public void onSuccess(String downloaded) {
                            result[0] = downloaded;
                            done.countDown();
                        }

                        @Override
                        public void onFail(int errorCode, String message) {
                            // A failure is recorded as text instead of being thrown, so the URL
                            // assertion below prints the code and message if the download fails.
                            result[0] = "failed " + errorCode + " " + message;
                            done.countDown();
                        }
                    }));

            // await returns false on timeout, which fails the test here instead of letting it
            // hang.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(url, result[0]);
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }
}
