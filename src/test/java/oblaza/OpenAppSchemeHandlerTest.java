/*
 * Tests CommandDispatcher on the openapp command. The link names a package and version, a scheme
 * to open, and a web page to fall back on. With the package missing, the dispatcher starts the web
 * page activity on the fallback URL. Once the package is installed, it starts a VIEW intent on the
 * scheme. With no host activity, the start goes through the application.
 */
package oblaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.renvozo.meitupic.framework.web.WebviewH5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.webhandler.CommandDispatcher;

/** {@code mtcommand://openapp}: wakes an installed app by its link, else shows the app's web page. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppSchemeHandlerTest {

    /**
     * The scheme and url values are themselves URLs, so they are encoded to survive as query
     * values.
     */
    private static final String LINK = "mtcommand://openapp?package=com.example.partner&version=3"
            + "&scheme=" + Uri.encode("partner://open/item") + "&url=" + Uri.encode("https://partner.example/get.html");

    @Test
    public void missingAppOpensItsPageAndAnInstalledOneOpensItsLink() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // No package is installed yet, so the fallback web page is the one started.
        assertTrue(CommandDispatcher.handleCommandUrl(host, LINK));
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewH5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://partner.example/get.html", page.getStringExtra("EXTRA_ONLINE_HTML_FILE"));

        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        // The installed version code, 3, matches the link's version, and the scheme is then opened
        // instead of the page.
        partner.versionCode = 3;
        shadowOf(host.getPackageManager()).installPackage(partner);
        assertTrue(CommandDispatcher.handleCommandUrl(host, LINK));
        Intent wake = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wake.getAction());
        assertEquals("partner://open/item", wake.getDataString());
    }

    @Test
    public void missingAppOpensItsPageWithNoHostActivity() {
        // With a null host, the activity is started through the application context, which is
        // where the started intent is recorded.
        assertTrue(CommandDispatcher.handleCommandUrl(null, LINK));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewH5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://partner.example/get.html", page.getStringExtra("EXTRA_ONLINE_HTML_FILE"));
    }
}
