/*
 * Seeds one feed tied to music id 12 and starts MusicFeedsActivity through its companion start()
 * from a plain activity, passing a MusicBean with that id. The page is then built from the intent
 * start() recorded. The test waits for the "MusicFeedsFragment" fragment and for the poster's
 * name. It then builds a second page from an intent with no extras and expects that page to finish
 * during setup.
 */
package com.renvozo.mtcommunity.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.common.bean.MusicBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The feeds of one music track: opened with the track, it shows the feed posted with it; without one it closes. */
@RunWith(RobolectricTestRunner.class)
public class MusicFeedsActivityTest {

    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void trackPageOpensWithItsTrack() throws Exception {
        server.user("token-ann", "Ann");
        server.feedWith("token-ann", "dance", Map.of("music_id", "12", "music_source", "1"), null);
        MusicBean music = new MusicBean();
        // The bean's id must match the music_id the feed was posted with, or the page has nothing
        // from that poster to show.
        music.setMusicId(12);
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        MusicFeedsActivity.Companion.start(detail, music);
        // start() only records the intent on the caller's shadow; the activity is built from that
        // intent by hand next.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(MusicFeedsActivity.class.getName(), started.getComponent().getClassName());
        MusicFeedsActivity page = Robolectric.buildActivity(MusicFeedsActivity.class, started).setup().get();
        CommunityServer.idleUntil(() -> page.getSupportFragmentManager().findFragmentByTag("MusicFeedsFragment") != null);
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("MusicFeedsFragment"));
        // The check looks for the poster's name shown with the feed, not the feed's text.
        CommunityServer.idleUntil(() -> CommunityServer.shows(page, "Ann"));
        assertTrue(CommunityServer.shows(page, "Ann"));

        MusicFeedsActivity empty = Robolectric.buildActivity(MusicFeedsActivity.class,
                new Intent(detail, MusicFeedsActivity.class)).setup().get();
        // An intent without a track is turned away during setup, so isFinishing is already true
        // when setup returns.
        assertTrue(empty.isFinishing());
    }
}
