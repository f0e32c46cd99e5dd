/*
 * Passes command and app-scheme links to CommandDispatcher from a bare host activity and inspects
 * what Robolectric recorded. That covers the started intents, the result set on the host, and, for
 * the H5 page, the URL loaded and the JavaScript evaluated in its web view. The opened helper pops
 * one started intent per call, so each link is checked right after it is dispatched.
 */
package app.webhandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.framework.R;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.modularcloudfilter.ui.ZaldeMexIndexActivity;
import com.renvozo.toolcollection.videoeditor.update.CheckUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app links of SchemeRouter that a page or a banner hands to the command dispatcher, by family. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkRoutesTest {

    /** The screen the last start opens: its class, or the one its action resolves to. */
    private static String opened(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivity();
        // Null when the last dispatch started nothing.
        if (started == null) {
            return null;
        }
        if (started.getComponent() != null) {
            return started.getComponent().getClassName();
        }
        // An intent without a component is matched to an activity through the package manager.
        ResolveInfo info = host.getPackageManager().resolveActivity(started, 0);
        // With no match, the intent's text is returned, so a failing assertion shows what was
        // started.
        return info == null ? started.toString() : info.activityInfo.name;
    }

    @Test
    public void loginAndUpdateLinksOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://login"));
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), opened(host));
        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://updateVersion"));
        Intent check = shadowOf(host).getNextStartedActivity();
        assertEquals(CheckUpdateActivity.class.getName(), check.getComponent().getClassName());
        // The update link starts the screen with doCheck set to true.
        assertTrue(check.getBooleanExtra("doCheck", false));
    }

    @Test
    public void resultLinkHandsItsParametersBackAndCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The query parameter coupon=A1 becomes a string extra on the result intent.
        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://result?coupon=A1"));
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("A1", shadowOf(host).getResultIntent().getStringExtra("coupon"));
        // Besides setting RESULT_OK, the result link finishes the host.
        assertTrue(host.isFinishing());
    }

    @Test
    public void pictureLinksOpenTheAlbumTheCameraAndTheCloudEffects() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each opened call consumes one intent, so the three links are checked in the order they
        // are sent.
        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://photolib"));
        assertEquals(AlbumActivity.class.getName(), opened(host));
        assertTrue(CommandDispatcher.handleCommandUrl(host, "mtcommand://camera"));
        assertEquals(ActivityCamera.class.getName(), opened(host));
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://sketchselfie"));
        assertEquals(ZaldeMexIndexActivity.class.getName(), opened(host));
    }

    @Test
    public void feedbackLinkWritesTheSettingsFeedbackMail() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CommandDispatcher.handleCommandUrl(host, "meituxiuxiu://feedBack"));
        // The feedback link starts a chooser that wraps the mail intent.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The send intent carries exactly one recipient address.
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void shortSchemeAbTestAnswersAndToastShows() {
        // The H5 activity opens with a page URL extra, so its web view is set up as for a real
        // page.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebviewH5Activity.class)
                .putExtra("EXTRA_ONLINE_HTML_FILE", "https://h5.example/test.html");
        ActivityController<WebviewH5Activity> controller = Robolectric.buildActivity(WebviewH5Activity.class, open).setup();
        WebView web = controller.get().findViewById(R.id.common_web_view);
        // True means the web view client intercepts the short-scheme link instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtxx://abtest?handler=3"));
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(web).getLastLoadedUrl();
        // The reply is a javascript: URL that posts a message back to the page, beginning with the
        // handler 3 taken from the link. The URL itself is the message shown if the check fails.
        assertTrue(answer, answer.startsWith("javascript:MTJs.postMessage({handler:\"3\""));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mtxx://toast?handler=7"));
        // Simulates the page answering the evaluated script with a JSON object whose msg is the
        // toast text.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"msg\":\"Saved\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Drives the activity through pause, stop and destroy so it is torn down.
        controller.pause().stop().destroy();
    }
}
