package com.renvozo.immersive.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After the app's start (which sets the immersive SDK up), an immersive ad page opens its H5 address in the web page; a page without an address opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class MTImmersiveADTest {

    @Test
    public void adPageOpensItsH5Address() {
        Application app = RuntimeEnvironment.getApplication();
        MTImmersiveAD.openImmersiveAdPage(app, "page-1", "ad-1", "idea-1", "https://ad.example/page-1");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://ad.example/page-1", ((LaunchWebParams) page.getSerializableExtra("param")).url);

        MTImmersiveAD.openImmersiveAdPage(app, "page-2", "ad-2", "idea-2", "");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
