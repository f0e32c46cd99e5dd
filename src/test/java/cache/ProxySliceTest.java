/*
 * Robolectric tests of ProxySlice against the local app server. A video is first stored on the CDN
 * host with an HTTP PUT; an HttpUrlSource then reads it, and the slice writes what it downloads
 * into a MemoryFile that records appends, merges and read errors. Reads are polled: readAt is
 * called again every 50 ms, up to 200 times, until it returns the full length or throws. The tests
 * cover a full download, a video missing from the host, and a reader arriving after stop() while a
 * write is held back.
 */
package cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.danikula.videocache.DispatchFailedException;
import com.danikula.videocache.ProxyCacheException;
import com.renvozo.chaos.dispatcher.bean.FileBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.callback3.OkHttpSourceFactory;
import app.videocache.VideoCacheStore;
import appserver.AppServer;
import appserver.ServerRedirect;
import download.cache.DispatcherHolder;
import download.cache.HttpUrlSource;

/**
 * A slice of the video cache downloads its part of a video from the file host (through the app
 * server) into the cache file; a video the host doesn't have ends the reads with an error after
 * three tries.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxySliceTest {
    private AppServer server;
    private Context context;

    /** The cache file: the bytes the slice appends, at their offsets. */
    private static final class MemoryFile implements SourceListener {
        /**
         * Indexed by file offset. Each append copies its buffer to the offset it is given, so the
         * array equals the video only if every offset was right.
         */
        final byte[] data;
        /**
         * Written by the slice's download thread and read by the test thread, hence volatile.
         */
        volatile boolean merged;
        volatile int readErrors;
        /** When set, the first append waits until it is counted down. */
        volatile CountDownLatch held;
        /**
         * Counted down on the first append, so a test can wait until the download has reached a
         * write.
         */
        final CountDownLatch appending = new CountDownLatch(1);

        MemoryFile(int size) {
            data = new byte[size];
        }

        @Override
        public void beforeDownload() {
        }

        @Override
        public boolean append(ProxySlice slice, int offset, byte[] buffer, int length) {
            appending.countDown();
            // The latch is taken and cleared before waiting, so only the first append is held and
            // later appends go straight through.
            CountDownLatch gate = held;
            if (gate != null) {
                held = null;
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            System.arraycopy(buffer, 0, data, offset, length);
            return true;
        }

        @Override
        public boolean isClosed() {
            // Always false, so the slice always treats the file as open.
            return false;
        }

        @Override
        public void mergeSlice(ProxySlice slice) {
            merged = true;
        }

        @Override
        public void onSliceComplete() {
        }

        @Override
        public void onReadError() {
            readErrors++;
        }
    }

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        // Besides the property, install() is called, because the PUTs below use HttpURLConnection
        // rather than a client built with ServerRedirect's interceptor.
        ServerRedirect.install();
        context = RuntimeEnvironment.getApplication();
        // Cleared before and after each test so that no cached data from another test answers a
        // read.
        VideoCacheStore.clearAll(context);
    }

    @After
    public void stopServer() {
        VideoCacheStore.clearAll(context);
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private HttpUrlSource source(String url) {
        HttpUrlSource source = new HttpUrlSource(context, url, new OkHttpSourceFactory(context, null), new DispatcherHolder(false));
        source.setFileBean(new FileBean());
        return source;
    }

    @Test
    public void downloadsItsPartOfTheVideoIntoTheCacheFile() throws Exception {
        byte[] video = new byte[300000];
        for (int i = 0; i < video.length; i++) {
            // A repeating byte pattern, so bytes written at a wrong offset would fail the array
            // comparison.
            video[i] = (byte) (i * 31);
        }
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/videos/clip.ts").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(video);
        }
        assertEquals(200, put.getResponseCode());

        // Read over http although the PUT went over https; the matching content length shows both
        // reach the same stored file.
        HttpUrlSource source = source("http://photocdn.example/videos/clip.ts");
        assertEquals(video.length, source.getContentLength());
        // Starts at 0 and ends at the video's length, so this slice covers the whole file.
        ProxySlice slice = new ProxySlice(0, 0);
        slice.setEndOffset(video.length);
        MemoryFile file = new MemoryFile(video.length);
        slice.attach(source, file);

        slice.acquireReader(false);
        int read = 0;
        // readAt answers with what is available so far; the loop waits up to about 10 seconds for
        // the download to reach the full length.
        for (int i = 0; i < 200 && read != video.length; i++) {
            read = slice.readAt(0, video.length);
            if (read != video.length) {
                Thread.sleep(50);
            }
        }
        slice.releaseReader(false, false);

        assertEquals(video.length, read);
        assertArrayEquals(video, file.data);
        // Having reached its end offset, the slice is complete and has handed itself to the file
        // through mergeSlice.
        assertTrue(slice.isComplete());
        assertTrue(file.merged);
    }

    @Test
    public void aVideoTheHostDoesntHaveEndsTheReadsAfterThreeTries() throws Exception {
        HttpUrlSource source = source("http://photocdn.example/videos/gone.ts");
        try {
            source.getContentLength();
            fail();
        } catch (DispatchFailedException expected) {
            // no dispatcher to ask for another address
        }

        ProxySlice slice = new ProxySlice(0, 0);
        slice.setEndOffset(1000);
        MemoryFile file = new MemoryFile(1000);
        slice.attach(source, file);
        slice.acquireReader(false);
        ProxyCacheException error = null;
        for (int i = 0; i < 200 && error == null; i++) {
            try {
                // While the source is being retried, a read returns 0 bytes; the loop ends when
                // the slice gives up with a ProxyCacheException.
                assertEquals(0, slice.readAt(0, 100));
                Thread.sleep(50);
            } catch (ProxyCacheException e) {
                error = e;
            }
        }
        slice.releaseReader(false, false);

        assertEquals("Error reading source 3 times", error.getMessage());
        // The listener is told of the failure once, not once per try.
        assertEquals(1, file.readErrors);
    }

    @Test
    public void aReaderAfterAStopDuringAWriteIsAnsweredAndTheDownloadGoesOn() throws Exception {
        byte[] video = new byte[300000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 7);
        }
        HttpURLConnection put = (HttpURLConnection) new URL("https://photocdn.example/videos/seek.ts").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(video);
        }
        assertEquals(200, put.getResponseCode());

        ProxySlice slice = new ProxySlice(0, 0);
        slice.setEndOffset(video.length);
        MemoryFile file = new MemoryFile(video.length);
        CountDownLatch write = new CountDownLatch(1);
        // The first append waits on this latch, which holds the download in the middle of a write.
        file.held = write;
        slice.attach(source("http://photocdn.example/videos/seek.ts"), file);
        slice.acquireReader(false);
        slice.readAt(0, video.length);
        assertTrue(file.appending.await(10, TimeUnit.SECONDS));
        // stop() is called while that write is still held.
        slice.stop();

        // A second reader on another thread must not hang. The 200 ms sleep lets it start waiting;
        // then the held write is released, and its readAt must return within 5 seconds.
        Future<Integer> next = Executors.newSingleThreadExecutor().submit(() -> slice.readAt(0, video.length));
        Thread.sleep(200);
        write.countDown();
        int read = next.get(5, TimeUnit.SECONDS);
        // The download must still finish after the stop: polling reaches the full length and the
        // data matches the video.
        for (int i = 0; i < 200 && read != video.length; i++) {
            Thread.sleep(50);
            read = slice.readAt(0, video.length);
        }
        slice.releaseReader(false, false);

        assertEquals(video.length, read);
        assertArrayEquals(video, file.data);
    }
}
