/*
 * Opens the help page with a page address in the EXTRA_ONLINE_HTML_FILE extra and checks that its
 * web view loaded exactly that address. It then taps the close image and checks that the activity
 * finishes.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renvozo.app.meitucamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cute-photo help page loads the page its caller names and closes on its close button. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJalroTroHelpTest {

    @Test
    public void loadsTheGivenPageAndCloses() {
        String url = "http://help.jalrotro.example/api/cartoon-secrets/?lang=en";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityJalroTroHelp.class);
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        ActivityJalroTroHelp help = Robolectric.buildActivity(ActivityJalroTroHelp.class, intent).setup().get();
        WebView web = help.findViewById(com.renvozo.framework.R.id.webview_common_fragment);
        // The shadow records the last address handed to the web view, so this passes only if the
        // extra reaches it unchanged, query string included.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.imageView4).performClick();
        // performClick runs the listener synchronously, so no looper idling is needed before
        // checking.
        assertTrue(help.isFinishing());
    }
}
