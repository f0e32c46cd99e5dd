/*
 * Tests the sound recording screen as the text video designer starts it. A bare fragment in a
 * FragmentActivity calls start2 with the last text, and the started intent is read from the host's
 * shadow. The screen built from that intent must show the text in the first card of its card list,
 * and the back button then finishes it.
 */
package com.renvozo.app.text.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.mtcommunity.CommunityServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The text video designer opens the recording screen with its last text as the first card to read aloud; back leaves it. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecordingActivityTest {
    /**
     * JUnit applies this rule around each test, so the server is up while the screen is built and
     * idled.
     */
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void showsTheLastTextAsTheFirstCard() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment designer = new Fragment();
        // commitNow attaches the fragment synchronously, so it has a host activity before start2
        // starts from it.
        host.getSupportFragmentManager().beginTransaction().add(designer, "design").commitNow();
        SoundRecordingActivity.start2(designer, "the words said last time", 109);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SoundRecordingActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SoundRecordingActivity> controller = Robolectric.buildActivity(SoundRecordingActivity.class, intent).setup();
        SoundRecordingActivity recording = controller.get();
        RecyclerView cards = recording.findViewById(R.id.rv_card);
        // Idles until the list has an adapter and at least one laid-out child, because the cards
        // may be filled after setup returns.
        CommunityServer.idleUntil(() -> cards.getAdapter() != null && cards.getChildCount() > 0);
        TextView content = cards.getChildAt(0).findViewById(R.id.tv_content);
        assertEquals("the words said last time", content.getText().toString());

        recording.findViewById(R.id.iv_back).performClick();
        assertTrue(recording.isFinishing());
        // Tears the screen down after the back click so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
