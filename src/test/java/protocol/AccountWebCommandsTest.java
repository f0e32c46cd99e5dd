/*
 * Tests account web commands through AccountSdkCommandProtocol. Each command is looked up by the
 * URL's host and then run against a Robolectric activity. The checks cover finishing pages, events
 * posted to the default EventBus and caught by a Posts subscriber, and the account entry in the
 * ACCOUNT_TABLE preferences. Each subscriber is registered only around the call that posts and is
 * always unregistered afterwards.
 */
package protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renvozo.library.account.activity.AccountSdkWebViewTransActivity;
import com.renvozo.library.account.protocol.AccountSdkCommandProtocol;
import com.renvozo.library.application.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.model2.ActivityBox;
import app.model2.ActivityWrapper;
import scheme.SchemeProcessor;

/** The account web page's commands, looked up by their host as the web fragment does, act on the page's activity. */
@RunWith(RobolectricTestRunner.class)
public class AccountWebCommandsTest {
    /**
     * Catches the two event types the commands post and keeps them in arrival order for the
     * checks.
     */
    public static class Posts {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onEvent(ActivityBox box) {
            events.add(box);
        }

        @Subscribe
        public void onEvent(ActivityWrapper wrapper) {
            events.add(wrapper);
        }
    }

    /**
     * Looks up the command by the URL's host; a null result fails the test with the URL as the
     * message.
     */
    private static SchemeProcessor processor(String url) {
        AccountSdkCommandProtocol protocol = AccountSdkCommandProtocol.setHost(Uri.parse(url).getHost());
        assertNotNull(url, protocol);
        return protocol.getSchemeProcessor();
    }

    @Test
    public void closeWebPageFinishesThePageAndEventPostPostsIt() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The page's finishing flag is what the close command is checked by.
        processor("mtcommand://accountCloseWebPage").process(Uri.parse("mtcommand://accountCloseWebPage"), page, null);
        assertTrue(page.isFinishing());

        Posts posts = new Posts();
        // The subscriber is registered before the command runs; EventBus delivers only to
        // subscribers registered when the event is posted.
        EventBus.getDefault().register(posts);
        try {
            Uri post = Uri.parse("mtcommand://accountEventPost");
            processor(post.toString()).process(post, page, null);
            assertSame(page, ((ActivityBox) posts.events.get(0)).activity);
        } finally {
            // Unregistering in finally keeps the subscriber off the default bus even when a check
            // fails.
            EventBus.getDefault().unregister(posts);
        }
    }

    @Test
    public void logoutClearsTheAccountOnlyFromAPage() {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        SharedPreferences accounts = app.getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
        accounts.edit().putString("user", "kept").commit();
        Uri logout = Uri.parse("mtcommand://accountLogout");
        // Cast to LogoutProtocol to reach handle, which reports whether the logout ran.
        LogoutProtocol processor = (LogoutProtocol) processor(logout.toString());

        // With no activity, handle returns false and the stored account entry stays.
        assertFalse(processor.handle(logout, null, null));
        assertTrue(accounts.contains("user"));

        Posts posts = new Posts();
        EventBus.getDefault().register(posts);
        try {
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            // With a page, the account entry is removed and an ActivityWrapper for that page is
            // posted.
            assertTrue(processor.handle(logout, page, null));
            assertFalse(accounts.contains("user"));
            assertSame(page, ((ActivityWrapper) posts.events.get(0)).activity);
        } finally {
            EventBus.getDefault().unregister(posts);
        }
    }

    @Test
    public void closeTransActivityClosesOnlyTheSeeThroughPage() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        Uri close = Uri.parse("mtcommand://accountCloseTransActivity");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        processor(close.toString()).process(close, page, null);
        // A plain Activity is left open; only the see-through account activity is closed.
        assertFalse(page.isFinishing());

        ActivityController<AccountSdkWebViewTransActivity> trans =
                Robolectric.buildActivity(AccountSdkWebViewTransActivity.class).setup();
        processor(close.toString()).process(close, trans.get(), null);
        assertTrue(trans.get().isFinishing());
        // The see-through activity is paused, stopped and destroyed so its lifecycle ends with the
        // test.
        trans.pause().stop().destroy();
    }
}
