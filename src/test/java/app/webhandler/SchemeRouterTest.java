/*
 * Dispatches app-scheme and command links from a bare host activity and checks the intents
 * Robolectric records as started, their extras, and whether the host finishes. A second test
 * checks that unknown links are refused and that SchemeRouter drops an immediate repeat of the
 * same link.
 */
package app.webhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renvozo.app.text.TextDesignActivity;
import com.renvozo.community.album.ui.entry.MelveBexEntryActivity;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.toolcollection.videoeditor.MainActivity;
import com.renvozo.toolcollection.videoeditor.MemberCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App links handed to the command dispatcher open their screens, as a page or a feed's banner does. */
@RunWith(RobolectricTestRunner.class)
public class SchemeRouterTest {

    /**
     * Pops the next started intent and returns its explicit target class name, or null when
     * nothing was started.
     */
    private static String opened(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void appLinksOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        String page = "https://h5.example/event/index.html";
        // Uri.encode keeps the page URL's own : and / characters inside one query value. The extra
        // below shows it arrives decoded as the original.
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://webview?url=" + Uri.encode(page)));
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewH5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("EXTRA_ONLINE_HTML_FILE"));

        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://memberCenter"));
        assertEquals(MemberCenterActivity.class.getName(), opened(host));

        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://home"));
        assertEquals(MainActivity.class.getName(), opened(host));

        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://AutoBeauty"));
        // The AutoBeauty link names its module as AutoBeauty_new through the EXTRA_LOCAL_MODULAR
        // extra.
        assertEquals("AutoBeauty_new", shadowOf(host).getNextStartedActivity().getStringExtra("EXTRA_LOCAL_MODULAR"));

        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://TextImageEdit?feed_id=12&media_id=34"));
        Bundle text = shadowOf(host).getNextStartedActivity().getBundleExtra("EXTRA_TEXT_DESIGN_ARGUMENTS");
        // feed_id 12 arrives as the string "12" inside the text-design bundle.
        assertEquals("12", text.getString("EXTRA_FEED_ID"));
        // The image link leaves the video flag false; the recording link below opens the same
        // TextDesignActivity with the flag true.
        assertFalse(text.getBoolean("EXTRA_IS_FOR_VIDEO"));
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://TextVideoRecording?feed_id=12&media_id=34"));
        Intent textVideo = shadowOf(host).getNextStartedActivity();
        assertEquals(TextDesignActivity.class.getName(), textVideo.getComponent().getClassName());
        assertTrue(textVideo.getBundleExtra("EXTRA_TEXT_DESIGN_ARGUMENTS").getBoolean("EXTRA_IS_FOR_VIDEO"));

        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://close"));
        // The close command finishes the host that dispatched it.
        assertTrue(host.isFinishing());
    }

    @Test
    public void unknownLinksAreLeftAndARepeatWithinASecondIsDropped() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // False tells the caller the link was not handled, for both the app scheme and the command
        // scheme.
        assertFalse(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://no_such_screen"));
        assertFalse(CommandDispatcher.handleCommandUrl(host, "mtcommand://no_such_command"));

        assertTrue(SchemeRouter.handleUrl(host, "meituxiuxiu://private_album/create_feed"));
        // The repeat still returns true, yet it starts nothing, as the second opened call below
        // shows. The test relies on both calls landing within one second.
        assertTrue(SchemeRouter.handleUrl(host, "meituxiuxiu://private_album/create_feed"));
        assertEquals(MelveBexEntryActivity.class.getName(), opened(host));
        // Null here shows that the repeat started no second screen.
        assertNull(opened(host));
    }
}
