/*
 * Builds the process screen on the sketch page, hands its fragment a first-start command URL as if
 * the page had sent it, and checks the script the fragment loads back into the web view.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;

import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.util3.AppTools;

/** The sketch page asks whether this is the app's first start and is answered through its handler. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartQuestionTest {

    @Test
    public void firstStartQuestionIsAnswered() {
        ActivityController<ZaldeMexProcessActivity> controller = Robolectric.buildActivity(ZaldeMexProcessActivity.class,
                ZaldeMexUtils.buildActivityIntent(true, "sketch/index.html", "{}", ZaldeMexProcessActivity.class)).setup();
        ZaldeMexProcessFragment page = (ZaldeMexProcessFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("ZaldeMexProcessFragment");
        // The web view is taken as the first child of the frame that holds it.
        CommonWebView web = (CommonWebView) ((ViewGroup) page.getView().findViewById(com.renvozo.meitupic.modularcloudfilter.R.id.rl_webview_frame)).getChildAt(0);

        // The handler value 3 in the query is the one the reply carries back, as the string "3".
        page.onInterruptExecuteScript(web, Uri.parse("mtcommand://isFirstStartInThisLife?handler=3"));
        ShadowLooper.idleMainLooper();

        // The expected data is the current first-run flag concatenated in, so it reads true or
        // false and the test holds either way.
        assertEquals("javascript:MTJs.postMessage({handler:\"3\",data:" + AppTools.isFirstRun() + "});", shadowOf(web).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }
}
