/*
 * Tests the deep-link hop: a VIEW intent for an mtec link reaches SchemeTransferActivity, which
 * passes the URI to the MTSchemeTransfer processor and then closes. Both activity tests expect it
 * to be finishing, whether a registered component handled the link or none matched. The processor
 * comes from getInstance, and the last test registers a component on it directly.
 */
package com.renvozo.schemetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.renvozo.mtcpweb.R;
import com.renvozo.mtcpweb.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SchemeTransferActivityTest {

    /**
     * setup runs onCreate, onStart and onResume, so any redirect has already been started when
     * this returns.
     */
    private static ActivityController<SchemeTransferActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SchemeTransferActivity.class, intent).setup();
    }

    @Test
    public void deepLinkOpensTheWebPageThroughTheProcessorTheAppRegistersAndCloses() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mtec://mtui/webview?url=https%3A%2F%2Fh5.example%2Fa"));
        // Resolving through the package manager checks the manifest's intent filter and not just
        // the class, so the link has to reach this activity the way an outside click would.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SchemeTransferActivity.class.getName(), target.activityInfo.name);

        SchemeTransferActivity activity = Robolectric.buildActivity(SchemeTransferActivity.class, link).setup().get();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The started page intent is built into a real WebViewActivity to prove that the url query
        // parameter arrives decoded, with %3A and %2F turned back into a plain https address.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("https://h5.example/a", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOfAnUnknownHostClosesTheScreen() {
        assertTrue(open("mtec://nobody-handles-this").get().isFinishing());
    }

    @Test
    public void processUriFromCodeTellsWhetherALinkWasHandled() {
        // A component that returns false declines the link. processUri must then report false,
        // exactly as it does for a host that has no component at all.
        MTSchemeTransfer.getInstance().registerComponet("declines", (fromActivity, context, entity) -> false);

        assertFalse(MTSchemeTransfer.getInstance().processUri(null, Uri.parse("mtec://declines/x")));
        assertFalse(MTSchemeTransfer.getInstance().processUri(null, Uri.parse("mtec://unknown/x")));
    }
}
