/*
 * Writes video info, dispatch state and last download URL for one id twice each through
 * VideoCacheStore and reads them back. It then clears the store and reads what each getter
 * returns.
 */
package app.videocache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.danikula.videocache.lib3.db.DispatchStateEntity;
import com.danikula.videocache.lib3.db.UrlDownloadEntity;
import com.danikula.videocache.lib3.db.VideoInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saving twice and checking the later values shows replace-on-same-id behaviour for all three
 * kinds of record. clearAll then shows what each getter returns when its record is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesReplacesAndClearsTheVideoCacheDatabase() {
        // The first save stores length 100 and URL 1.mp4, which the second save then replaces.
        VideoCacheStore.saveVideoInfo(context, new VideoInfoEntity("v1", 100, "video/mp4", "http://a.example/src.mp4", "http://a.example/1.mp4"));
        // A second save of the same id updates the stored row instead of inserting a second one.
        VideoCacheStore.saveVideoInfo(context, new VideoInfoEntity("v1", 200, null, "http://a.example/src.mp4", "http://a.example/2.mp4"));
        VideoCacheStore.saveDispatchState2(context, "v1", DispatchStateEntity.STATE_OK);
        // The later state is the one read back below.
        VideoCacheStore.saveDispatchState2(context, "v1", DispatchStateEntity.STATE_USE_SOURCE_URL);
        VideoCacheStore.saveLastDownloadUrl(context, new UrlDownloadEntity("v1", "http://a.example/1.mp4"));
        VideoCacheStore.saveLastDownloadUrl(context, new UrlDownloadEntity("v1", "http://a.example/2.mp4"));

        VideoInfoEntity info = VideoCacheStore.getVideoInfo(context, "v1");
        // 200 and 2.mp4 come from the second save; reading the first save's values would mean a
        // second row was read.
        assertEquals(200, info.getLength());
        assertEquals("http://a.example/2.mp4", info.getUrl());
        assertEquals(DispatchStateEntity.STATE_USE_SOURCE_URL, VideoCacheStore.getDispatchState2(context, "v1"));
        assertEquals("http://a.example/2.mp4", VideoCacheStore.getLastDownloadUrl(context, "v1"));

        VideoCacheStore.clearAll(context);
        assertNull(VideoCacheStore.getVideoInfo(context, "v1"));
        // A missing dispatch state reads back as STATE_UNKNOWN, while the other two getters return
        // null.
        assertEquals(DispatchStateEntity.STATE_UNKNOWN, VideoCacheStore.getDispatchState2(context, "v1"));
        assertNull(VideoCacheStore.getLastDownloadUrl(context, "v1"));
    }
}
