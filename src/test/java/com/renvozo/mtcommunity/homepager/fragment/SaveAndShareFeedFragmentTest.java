package com.renvozo.mtcommunity.homepager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge.CommunityLauncher;

/** The feed under the save-and-share page: made through the launcher, it shows its header and the hot feeds. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndShareFeedFragmentTest {
    @Rule
    public final CommunityServer server = new CommunityServer();

    @Test
    public void showsTheHotFeedsUnderItsHeader() throws Exception {
        // a signed-in user reads the lists (the server stand-in takes form requests from signed-in users only)
        server.signIn("token-me", "Me");
        server.feed("token-ann", "Lake");
        server.feed("token-ben", "Hill");
        Fragment fragment = CommunityLauncher.newSaveAndShareFeedFragment();
        assertTrue(fragment instanceof SaveAndShareFeedFragment);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        RecyclerView list = fragment.requireView().findViewById(R.id.recycler_view);
        CommunityServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // the header, the two feeds and the load-more footer
        assertEquals(1 + 2 + 1, list.getAdapter().getItemCount());
    }
}
