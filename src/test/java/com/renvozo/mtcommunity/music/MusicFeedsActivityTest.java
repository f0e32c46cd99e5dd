package com.renvozo.mtcommunity.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.mtcommunity.SignedInCommunity;
import com.renvozo.mtcommunity.common.bean.MusicBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feeds of one music track: opened with the track, it shows the track's page; without one it closes. */
@RunWith(RobolectricTestRunner.class)
public class MusicFeedsActivityTest {

    @Rule
    public final SignedInCommunity community = new SignedInCommunity(null);

    @Test
    public void trackPageOpensWithItsTrack() throws Exception {
        MusicBean music = new MusicBean();
        music.setMusicId(12);
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        MusicFeedsActivity.Companion.start(detail, music);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(MusicFeedsActivity.class.getName(), started.getComponent().getClassName());
        MusicFeedsActivity page = Robolectric.buildActivity(MusicFeedsActivity.class, started).setup().get();
        SignedInCommunity.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("MusicFeedsFragment") != null);
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("MusicFeedsFragment"));

        MusicFeedsActivity empty = Robolectric.buildActivity(MusicFeedsActivity.class,
                new Intent(detail, MusicFeedsActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }
}
