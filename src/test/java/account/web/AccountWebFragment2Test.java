/*
 * Robolectric tests of AccountWebFragment2. Each starts AccountSdkWebViewActivity with a page
 * path, builds the page from the recorded intent and finds the fragment by its tag. The first test
 * checks the loaded URL, that clientInfo leaves out device fields, and what handleProtocolUrl does
 * with unknown, open-page and login commands. The second sends network calls to a local AppServer
 * through ServerRedirect and checks that a download with the wrong md5 ends in onError.
 */
package account.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;
import com.renvozo.webview.listener.MTCommandScriptListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.eventbus.AccountSdkFacade;
import appserver.AppServer;
import appserver.ServerRedirect;

/** The account web page loads the account host's page in its fragment, whose page commands open another account page or go to login. */
@RunWith(RobolectricTestRunner.class)
public class AccountWebFragment2Test {

    @Test
    public void pageCommandsOpenAPageAndGoToLogin() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // Under Robolectric, start only records the intent; the page is then built from that
        // recorded intent.
        AccountSdkWebViewActivity.start(app, AccountSdkFacade.getLoginClientId(), "/index.html#/client/dispatch?action=profile", null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        AccountSdkWebViewActivity page = Robolectric.buildActivity(AccountSdkWebViewActivity.class, intent).setup().get();
        // Found by TAG; null here means the page did not add the fragment.
        AccountWebFragment2 fragment = (AccountWebFragment2) page.getSupportFragmentManager().findFragmentByTag(AccountWebFragment2.TAG);
        assertNotNull(fragment);
        // the page loads once the client info task has run in the background
        com.renvozo.mtcommunity.SignedInCommunity.waitFor(() -> fragment.webView.getRedirectUrl() != null);
        // the account page is the account host's web page, not a file
        assertEquals("https://account.example/index.html#/client/dispatch?action=profile", fragment.webView.getRedirectUrl());

        // the user has not allowed device facts to go with account calls: the page gets none
        String clientInfo = fragment.webView.getExtraJsInitParams().get("clientInfo");
        // The message is clientInfo itself, so a failure prints the whole string.
        assertFalse(clientInfo, clientInfo.contains("client_model") || clientInfo.contains("imei"));

        // An mtcommand the fragment does not know returns false: it does not claim that URL.
        assertFalse(fragment.handleProtocolUrl("mtcommand://notAnAccountCommand"));
        assertTrue(fragment.handleProtocolUrl("mtcommand://accountOpenWebView?url=https%3A%2F%2Fhelp.example%2Fa"));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(AccountSdkWebViewActivity.class.getName(), opened.getComponent().getClassName());

        // The login command starts the SMS login screen and also finishes this page.
        assertTrue(fragment.handleProtocolUrl("mtcommand://accountLogin"));
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(AccountSdkLoginSmsActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageDownloadThatFailsItsCheckEndsInError() throws Exception {
        // Port 0 lets the system pick a free port. The property is set to its base URL before
        // install, so requests go to this server.
        AppServer server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            // The download below fetches this URL, and these bytes are the body the test sets up
            // for it.
            TipsScreensTest.post("https://photocdn.example/account/face.zip", "not the file the page asked for".getBytes());
            Application app = RuntimeEnvironment.getApplication();
            BaseApplication.setApplication(app);
            AccountSdkWebViewActivity.start(app, AccountSdkFacade.getLoginClientId(), "/index.html#/client/dispatch?action=profile", null);
            AccountSdkWebViewActivity page = Robolectric.buildActivity(AccountSdkWebViewActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            AccountWebFragment2 fragment = (AccountWebFragment2) page.getSupportFragmentManager().findFragmentByTag(AccountWebFragment2.TAG);
            // the page downloads a file whose md5 it names; the file that comes differs, so the page hears of an error
            final String[] result = {null};
            // Called straight on the page's script listener, the same entry point a page command
            // reaches.
            fragment.webView.getMTCommandScriptListener().onDownloadFile(page,
                    "https://photocdn.example/account/face.zip?md5=0123456789abcdef0123456789abcdef",
                    new java.io.File(app.getCacheDir(), "face.zip").getPath(), new MTCommandScriptListener.DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            result[0] = "success";
                        }

                        @Override
                        public void onError() {
                            result[0] = "error";
                        }
                    });
            // Waits until either callback has run, because the download ends on another thread.
            com.renvozo.mtcommunity.SignedInCommunity.waitFor(() -> result[0] != null);
            assertEquals("error", result[0]);
        } finally {
            // Runs even when an assertion fails, so later tests are not redirected and the port is
            // freed.
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }
}
