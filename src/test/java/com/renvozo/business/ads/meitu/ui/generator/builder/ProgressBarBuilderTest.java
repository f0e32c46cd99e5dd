/*
 * Builds a download progress bar through the progress-bar director into a fresh ad container,
 * using an element whose link instructions carry the package to watch. Download states arrive as
 * local broadcasts that carry an app info extra. The first test sends one broadcast for the
 * watched package and one for another package, and checks that only the first moves the bar. The
 * second test presses a bar built from ad data with no base size.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.meitu.ui.widget.MtbAdSingleMediaViewGroup;
import com.renvozo.business.ads.meitu.ui.widget.MtbProgress;
import com.renvozo.mtcpdownload.entity.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An ad's download button follows the download broadcasts of its own app only. */
@RunWith(RobolectricTestRunner.class)
public class ProgressBarBuilderTest {

    /**
     * The broadcast is sent synchronously, so any receiver has already run before the next
     * assertion and no looper idling is needed.
     */
    private static void broadcast(Application app, String packageName, int status, int progress) {
        AppInfo info = new AppInfo();
        info.setPackageName(packageName);
        info.setStatus(status);
        info.setProgress(progress);
        LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("action_download_broad_cast").putExtra("extra_app_info", info));
    }

    @Test
    public void downloadButtonShowsTheProgressOfItsApp() {
        Application app = RuntimeEnvironment.getApplication();
        MtbAdSingleMediaViewGroup container = new MtbAdSingleMediaViewGroup(app);
        AdDataBean.ElementsBean element = new AdDataBean.ElementsBean();
        element.position = "0,0,200,36";
        // The package_name parameter, com.example.game, is the package the broadcasts below are
        // matched against.
        element.link_instructions = "mtec://download?type=2&package_name=com.example.game&version_code=3"
                + "&download_url=https%3A%2F%2Fphotocdn.example%2Fgame.apk";
        BuilderArgs args = new BuilderArgs.Builder().setContainer(container).setAdData(new AdDataBean())
                .setLoadParams(new SyncLoadParams()).setElement(element).build();

        assertTrue(Director.ProgressBarDirector.direct(args));
        // The director appends the bar, so it is the container's last child.
        MtbProgress bar = (MtbProgress) container.getChildAt(container.getChildCount() - 1);

        broadcast(app, "com.example.game", 3, 40);
        assertEquals(40, bar.getProgress());
        // Same status and a higher progress, but for another package, so the bar must stay at 40.
        broadcast(app, "com.example.other", 3, 90);
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void downloadButtonOfAnAdWithoutBaseSizeTakesAPress() {
        Application app = RuntimeEnvironment.getApplication();
        MtbAdSingleMediaViewGroup container = new MtbAdSingleMediaViewGroup(app);
        AdDataBean.ElementsBean element = new AdDataBean.ElementsBean();
        element.position = "0,0,200,36";
        element.link_instructions = "mtec://download?type=2&package_name=com.example.game&version_code=3"
                + "&download_url=https%3A%2F%2Fphotocdn.example%2Fgame.apk";
        BuilderArgs args = new BuilderArgs.Builder().setContainer(container).setAdData(new AdDataBean())
                .setLoadParams(new SyncLoadParams()).setElement(element).build();

        assertTrue(Director.ProgressBarDirector.direct(args));
        MtbProgress bar = (MtbProgress) container.getChildAt(container.getChildCount() - 1);

        // A true return means the bar consumed the down event at 10, 10.
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
