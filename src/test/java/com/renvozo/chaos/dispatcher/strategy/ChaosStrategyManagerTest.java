/*
 * Tests the download strategy manager by writing a strategy JSON into its preferences before init,
 * then asking it which file of a dispatch to fetch and how long retry timeouts should be. A local
 * app server answers the strategy request that init sends. The first test stores a strict strategy
 * on that server first, then polls until the manager switches to it and writes it back to the
 * preferences. The other tests rely on the cached strategy alone, because the server then has none
 * to give.
 */
package com.renvozo.chaos.dispatcher.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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
import java.nio.charset.StandardCharsets;

import app.callback3.OkHttpSourceFactory;
import appserver.AppServer;
import appserver.ServerRedirect;

/**
 * The download strategy: asked from the server (through the app server) and kept for the next
 * start; as the server sent it last time (kept in the app's preferences), which file of a dispatch
 * it picks for the measured speed and the device's decoders, and how it spaces the timeouts of
 * retries.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaosStrategyManagerTest {
    /**
     * All zeros leave both codecs usable; a 1 in the first slot, as in the H265 test, turns the
     * H265 file away.
     */
    private static final int[] BOTH_DECODERS = {0, 0};
    private AppServer server;
    private Context context;

    @Before
    public void startServer() throws IOException {
        // the strategy request of init goes to the app server, which has none to give
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    private ChaosStrategyManager withCachedStrategy(String json) {
        // commit writes synchronously, so the strategy is already in the preferences when init
        // reads it.
        context.getSharedPreferences("__sp_name_chaos_strategy__", 0).edit()
                .putString("SP_KEY_STRATEGY_RESPONSE", json).commit();
        ChaosStrategyManager manager = new ChaosStrategyManager();
        // Every manager here uses the same strategy address, the one the first test posts to.
        manager.init(context, new OkHttpSourceFactory(context, null), true, "https://chaos.example/v1/strategy");
        return manager;
    }

    private static FileBean[] files() {
        return new FileBean[]{
                new FileBean("clip_480.mp4", "H264", 480, 500000),
                new FileBean("clip_720.mp4", "H264", 720, 900000),
                new FileBean("clip_1080.mp4", "H264", 1080, 1200000),
        };
    }

    @Test
    public void takesTheServersStrategyAndKeepsItForTheNextStart() throws Exception {
        // The POST stores the server's strict strategy at the address that init will ask.
        HttpURLConnection post = (HttpURLConnection) new URL("https://chaos.example/v1/strategy").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"SpeedRate\":1,\"Strategy\":1,\"VideoCoding\":\"H264\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // the closest-bitrate strategy of the last start, until the server's strict one arrives
        ChaosStrategyManager manager = withCachedStrategy("{\"SpeedRate\":1,\"Strategy\":0,\"VideoCoding\":\"H264\"}");
        String picked = null;
        // Up to 200 rounds of 50 ms, about ten seconds. The pick at 1100 moves from clip_1080 to
        // clip_720 once the strict strategy replaces the cached one.
        for (int i = 0; i < 200 && !"clip_720.mp4".equals(picked); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            picked = manager.getBestFileBean(1100, 0, BOTH_DECODERS, files()).getFilename();
        }
        assertEquals("clip_720.mp4", picked);
        // The empty default makes a missing preference fail the contains check instead of
        // throwing.
        String kept = context.getSharedPreferences("__sp_name_chaos_strategy__", 0).getString("SP_KEY_STRATEGY_RESPONSE", "");
        assertTrue(kept, kept.contains("\"Strategy\":1"));
    }

    @Test
    public void picksTheClosestBitrateOrUnderTheStrictStrategyTheBestBelowTheSpeed() {
        // 1100 kbit/s: 1200000 is closest, 900000 the best below
        ChaosStrategyManager closest = withCachedStrategy("{\"SpeedRate\":1,\"Strategy\":0,\"VideoCoding\":\"H264\"}");
        assertEquals("clip_1080.mp4", closest.getBestFileBean(1100, 0, BOTH_DECODERS, files()).getFilename());

        ChaosStrategyManager strict = withCachedStrategy("{\"SpeedRate\":1,\"Strategy\":1,\"VideoCoding\":\"H264\"}");
        assertEquals("clip_720.mp4", strict.getBestFileBean(1100, 0, BOTH_DECODERS, files()).getFilename());
        // SpeedRate 2 halves the speed the files are measured against
        ChaosStrategyManager halved = withCachedStrategy("{\"SpeedRate\":2,\"Strategy\":1,\"VideoCoding\":\"H264\"}");
        // 1100 halved is 550, and the best file below 550000 is clip_480 at 500000.
        assertEquals("clip_480.mp4", halved.getBestFileBean(1100, 0, BOTH_DECODERS, files()).getFilename());
        // with no speed measured and no H265, the strict strategy picks nothing
        assertNull(strict.getBestFileBean(0, 0, BOTH_DECODERS, files()));
    }

    @Test
    public void prefersH265UntilItFailedTooOftenOrTheDeviceCantDecodeIt() {
        ChaosStrategyManager manager = withCachedStrategy(
                "{\"SpeedRate\":1,\"Strategy\":0,\"VideoCoding\":\"H264,H265\",\"H265Retry\":1}");
        FileBean[] files = {
                new FileBean("clip_720.mp4", "H264", 720, 900000),
                new FileBean("clip_720_hevc.mp4", "H265", 720, 600000),
        };

        // With H265Retry 1, a second argument of 1 still picks the H265 file even though its
        // 600000 is farther from the speed than the H264 file's 900000. A second argument of 2
        // falls back to H264.
        assertEquals("clip_720_hevc.mp4", manager.getBestFileBean(1100, 1, BOTH_DECODERS, files).getFilename());
        assertEquals("clip_720.mp4", manager.getBestFileBean(1100, 2, BOTH_DECODERS, files).getFilename());
        // Here the decoder flags mark H265 as unusable, so H264 is picked even with 0 as the
        // second argument.
        assertEquals("clip_720.mp4", manager.getBestFileBean(1100, 0, new int[]{1, 0}, files).getFilename());
    }

    @Test
    public void retryTimeoutsGrowOrDecayWithTheErrorsWithinOneToTwentySeconds() {
        ChaosStrategyManager growing = withCachedStrategy("{\"SpeedRate\":1,\"Strategy\":0,\"VideoCoding\":\"H264\","
                + "\"Network\":{\"default\":{\"SocketTimeout\":4000,\"ConnectTimeout\":12000,\"RetryStrategy\":1}}}");
        // From the 4000 ms base, retry 0 keeps the base and retry 2 grows it to 9000.
        assertEquals(4000, growing.getSocketTimeoutDelay(true, 0));
        assertEquals(9000, growing.getSocketTimeoutDelay(true, 2));
        // The 12000 ms connect timeout at retry 2 comes out at 20000, the top of the
        // one-to-twenty-second range.
        assertEquals(20000, growing.getConnectTimeoutDelay(true, 2));

        ChaosStrategyManager decaying = withCachedStrategy("{\"SpeedRate\":1,\"Strategy\":0,\"VideoCoding\":\"H264\","
                + "\"Network\":{\"default\":{\"SocketTimeout\":4000,\"RetryStrategy\":2}}}");
        // Decaying from 4000, retry 2 already reaches the 1000 floor, and retry 5 stays there.
        assertEquals(1000, decaying.getSocketTimeoutDelay(true, 2));
        assertEquals(1000, decaying.getSocketTimeoutDelay(true, 5));
    }
}
