/*
 * Simulates a WeChat mini-program response reaching the entry activity. The response is written
 * into a Bundle and sent through the SDK's MMessageActV2 channel, which lets the test capture the
 * intent it starts. That intent is then fed into WXEntryActivity. The test expects the entry
 * screen to finish and to open the url carried in the extMsg command, decoded, in
 * WebviewH5Activity.
 */
package com.mt.mtxx.mtxx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Back from a mini program, WeChat's answer carries a command that the entry screen runs. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void miniProgramAnswerRunsItsCommand() {
        Application app = RuntimeEnvironment.getApplication();
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        // The url parameter is percent-encoded, and the assertion at the end expects its decoded
        // form as the page's EXTRA_ONLINE_HTML_FILE.
        resp.extMsg = "mtcommand://openapp?package=com.example.notinstalled&url=https%3A%2F%2Fshop.example%2Fitem.html";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // WeChat hands its answer over the SDK's message channel, signed for this package and
        // marked with its token.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        // The channel starts an activity on the application, and the shadow records it as the next
        // started intent, which is picked up below.
        assertTrue(MMessageActV2.send(app, args));
        Intent fromWeChat = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        assertTrue(entry.isFinishing());
        Intent page = shadowOf(entry).getNextStartedActivity();
        assertEquals(WebviewH5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://shop.example/item.html", page.getStringExtra("EXTRA_ONLINE_HTML_FILE"));
    }
}
