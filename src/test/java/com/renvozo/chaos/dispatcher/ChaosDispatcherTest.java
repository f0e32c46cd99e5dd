/*
 * Runs the video dispatcher against a local app server that receives the redirected file-host
 * requests. Each test's dispatch table is therefore whatever was stored there with a PUT, or
 * nothing. Most tests build a dispatcher from a table address whose url parameter names the video,
 * call dispatch, and check the chosen address along with what the video cache store kept under the
 * video's scheme-less path. The renewal test instead goes through a dispatcher holder and a
 * callback registered with the chaos config. The cache store is cleared before and after each
 * test, so no table or state leaks between tests.
 */
package com.renvozo.chaos.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renvozo.chaos.ChaosConfig;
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
import app.trace.ProxyRequestStats;
import app.videocache.VideoCacheStore;
import appserver.AppServer;
import appserver.ServerRedirect;
import download.cache.DispatcherHolder;

/**
 * The video dispatcher asks the dispatch table (served from the file host through the app server)
 * for a video's addresses and plays the table's file under its first CDN prefix; a table that can't
 * be had falls back to the video's own address; a refused video is renewed once through the
 * player page's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaosDispatcherTest {
    private AppServer server;
    private Context context;
    /** The page's renewal callback; the dispatcher holds it weakly, as the player does. */
    private DispatchCallback page;

    @Before
    public void startServer() throws IOException {
        // Each test gets its own server, and its base address goes into the redirect property
        // before install.
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        context = RuntimeEnvironment.getApplication();
        VideoCacheStore.clearAll(context);
    }

    @After
    public void stopServer() {
        VideoCacheStore.clearAll(context);
        // Clearing the property keeps a later test from being sent to this stopped server.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * Stores a body at the given address on the app server with a PUT. Anything other than 200
     * fails the test before the dispatcher runs.
     */
    private static void store(String url, String body) throws IOException {
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void playsTheTablesLastFileUnderItsFirstPrefix() throws Exception {
        String source = "http://photocdn.example/videos/clip.mp4";
        // The table is keyed by the video address and lists one URL entry with a prefix and two
        // files, at 540 and 720.
        store("https://photocdn.example/dispatch/clip.json", "{\"" + source + "\":{"
                + "\"urls\":[{\"url\":\"http://photocdn.example/backup/clip.mp4\",\"url_prefix\":\"http://photocdn.example/cdn1/\",\"ttl\":600}],"
                + "\"files\":[{\"filename\":\"clip_540.mp4\",\"codec\":\"H264\",\"resolution\":540,\"bitrate\":500000},"
                + "{\"filename\":\"clip_720.mp4\",\"codec\":\"H264\",\"resolution\":720,\"bitrate\":900000}]}}");

        ChaosDispatcher dispatcher = new ChaosDispatcher(context, "http://photocdn.example/dispatch/clip.json?url=" + source);
        DispatchItem item = dispatcher.dispatch(new OkHttpSourceFactory(context, null), new ProxyRequestStats(), new FileBean(), null);

        assertEquals("http://photocdn.example/cdn1/clip_720.mp4", item.getUrl());
        assertEquals(0, item.getIndex());
        assertEquals("clip_720.mp4", item.getFileBean().getFilename());
        // the table is kept for the next play, and the video counts as dispatched
        assertNotNull(VideoCacheStore.getDispatchResult2(context, "/photocdn.example/videos/clip.mp4"));
        assertEquals(2, VideoCacheStore.getDispatchState2(context, "/photocdn.example/videos/clip.mp4"));
        assertEquals("http://photocdn.example/cdn1/clip_720.mp4",
                VideoCacheStore.getLastDownloadUrl(context, "/photocdn.example/videos/clip.mp4"));
    }

    @Test
    public void aTableThatCantBeHadFallsBackToTheVideosOwnAddress() throws Exception {
        String source = "http://photocdn.example/videos/other.mp4";
        // Nothing is stored at missing.json, so the table request finds nothing.
        ChaosDispatcher dispatcher = new ChaosDispatcher(context, "http://photocdn.example/dispatch/missing.json?url=" + source);

        DispatchItem item = dispatcher.dispatch(new OkHttpSourceFactory(context, null), new ProxyRequestStats(), new FileBean(), null);

        assertEquals(source, item.getUrl());
        // no dispatch is tried again for this video
        assertEquals(3, VideoCacheStore.getDispatchState2(context, "/photocdn.example/videos/other.mp4"));
        assertEquals(source, VideoCacheStore.getLastDownloadUrl(context, "/photocdn.example/videos/other.mp4"));
    }

    @Test
    public void aVideoWhoseAddressHoldsHttpsPastTheSchemeKeepsItsAddress() throws Exception {
        String source = "https://photocdn.example/videos/https_intro.mp4";
        ChaosDispatcher dispatcher = new ChaosDispatcher(context, "http://photocdn.example/dispatch/missing.json?url=" + source);

        DispatchItem item = dispatcher.dispatch(new OkHttpSourceFactory(context, null), new ProxyRequestStats(), new FileBean(), null);

        // Only the scheme changes to http; the https inside the file name stays as it is.
        assertEquals("http://photocdn.example/videos/https_intro.mp4", item.getUrl());
    }

    @Test
    public void aRefusedVideoIsRenewedOnceThroughThePagesCallback() {
        String source = "http://photocdn.example/videos/refused.mp4?sign=abc";
        ChaosConfig.getInstance().prepare(context, null);
        DispatcherHolder holder = new DispatcherHolder(true);

        // no page callback for the video: nothing to renew with, and the renewal stays available
        assertNull(holder.renewDispatcher(403, source));

        page = (request, index) -> {
            RenewResponse response = new RenewResponse();
            response.setUrl("http://photocdn.example/dispatch/renewed.json?url=" + request.getUrl());
            return response;
        };
        // The callback is registered under the https address without the sign query, yet the
        // lookup for the signed http source still finds it.
        ChaosConfig.getDispatchCallbackFactory().register("https://photocdn.example/videos/refused.mp4", page);

        // With a callback present, the renewal builds a dispatcher from the address the callback
        // returns.
        ChaosDispatcher renewed = holder.renewDispatcher(403, source);
        assertNotNull(renewed);
        // the callback gets the address without its signature
        assertEquals("http://photocdn.example/dispatch/renewed.json?url=http://photocdn.example/videos/refused.mp4",
                renewed.getDispatchUrl());
        // A second 403 for the same source gets nothing, because this holder's renewal is already
        // spent.
        assertNull(holder.renewDispatcher(403, source));
    }
}
