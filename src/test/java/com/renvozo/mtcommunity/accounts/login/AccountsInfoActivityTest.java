/*
 * Signs a user in before each test, then opens the profile screen. With no tag, the header shows
 * that user's nickname and a tap on the avatar starts the viewer with its address. With tag_show
 * and another user's uid, tapping the avatar starts nothing.
 */
package com.renvozo.mtcommunity.accounts.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.mtcommunity.CommunityServer;
import com.renvozo.mtcommunity.accounts.setting.AvatarShowActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The community profile page shows the stored user and opens its avatar full screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsInfoActivityTest {
    @Rule
    public final CommunityServer server = new CommunityServer();
    /**
     * Set by signIn before each test, for the avatar address check.
     */
    private long uid;

    @Before
    public void signIn() throws IOException {
        uid = server.signIn("token-nora", "Nora");
    }

    @Test
    public void profileAvatarOpensTheViewer() {
        // No current_tag extra, so the screen shows the signed-in user.
        AccountsInfoActivity screen = Robolectric.buildActivity(AccountsInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountsInfoActivity.class)).setup().get();
        assertEquals("Nora", ((TextView) screen.findViewById(R.id.improve_tv_nick_name_show)).getText().toString());

        screen.findViewById(R.id.improve_iv_header).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("https://photocdn.example/" + uid + ".jpg", next.getStringExtra("url"));
        AvatarShowActivity viewer = Robolectric.buildActivity(AvatarShowActivity.class, next).setup().get();
        assertNotNull(viewer.findViewById(R.id.img_user_avatar));
        // Back is pressed and the looper drained, since finishing may run in posted work.
        viewer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void avatarOfAProfileNotStoredHereOpensNothing() throws IOException {
        // A second server user, whose profile is then shown by uid while Nora stays signed in.
        long omar = server.user("token-omar", "Omar");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountsInfoActivity.class)
                .putExtra("current_tag", "tag_show").putExtra("show_uid", omar);
        AccountsInfoActivity screen = Robolectric.buildActivity(AccountsInfoActivity.class, intent).setup().get();

        screen.findViewById(R.id.improve_iv_header).performClick();
        // Nothing is started for this profile's avatar.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
