/*
 * Checks that the module entry points start their target screens by fully qualified class name,
 * and that logout stops the upload service. Robolectric's shadows record each started or stopped
 * component, and the test pops them from those queues one at a time. Each launcher call is
 * therefore followed straight away by its assertion, and reordering the pairs would compare a
 * launcher against another launcher's screen. After each test the storage root is reset.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.renvozo.community.album.base.upload.UploadFeedService;
import com.renvozo.community.album.util.AlbumConfig;

import storage.StorageUtil;

/** The module entry APIs reach their modules' screens by name, as the tools and feeds call them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLaunchersTest {

    /**
     * Pops the oldest intent the caller started from its shadow's queue and returns the target
     * class name. Each call consumes one intent. If a launcher started nothing, Robolectric
     * returns null here and the chained getComponent throws.
     */
    private static String opened(Activity caller) {
        return shadowOf(caller).getNextStartedActivity().getComponent().getClassName();
    }

    @After
    public void forgetStorageRoot() {
        StorageUtil.reset(); // the screens' helpers cache this test's storage root for the JVM
    }

    @Test
    public void launchersOpenTheirModulesScreens() {
        // One plain Activity, built through setup, acts as the caller for every launcher, so all
        // the started intents collect in its single queue.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // startImgMainActivity reports through its boolean whether it started the screen; the path
        // and both flags are passed as they stand.
        assertTrue(ImgFeatureLauncher.startImgMainActivity(caller, "/sdcard/picked.jpg", false, true));
        assertEquals("com.renvozo.mtxx.img.IMGMainActivity", opened(caller));
        assertTrue(PuzzleLauncher.startPuzzleActivity(caller, new Intent()));
        assertEquals("com.renvozo.puzzle.ActivityPuzzle", opened(caller));
        assertTrue(MelteNorLauncher.startMaterialCategory(caller, new Intent(), new Bundle()));
        assertEquals("com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialCategory", opened(caller));
        // getCameraFilterCenterIntent only builds the intent and starts nothing, so its component
        // is read directly rather than through opened.
        assertEquals("com.renvozo.meitupic.modularmaterialcenter.ActivityCameraFilterCenter",
                MelteNorLauncher.getCameraFilterCenterIntent(caller).getComponent().getClassName());
        // openTagSearch and the launchers after it return nothing, so the started intent is the
        // only evidence of what they did.
        CommunityLauncher.openTagSearch(caller);
        assertEquals("com.renvozo.mtcommunity.search.activity.CommunityTagSearchActivity", opened(caller));
        CommunityLauncher.openUserMain(caller, 5);
        assertEquals("com.renvozo.mtcommunity.usermain.UserMainActivity", opened(caller));
        JalroTroLauncher.openJalroTroAnalyze(caller, "1");
        assertEquals("com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroAnalyze", opened(caller));
        MediaLauncher.openSetCover(caller, 1000, "/sdcard/clip.mp4", 0);
        assertEquals("com.renvozo.app.video.cover.SetCoverActivity", opened(caller));
    }

    @Test
    public void privateAlbumPublishTakesTheAlbumsUploadLimit() {
        // What the publish screen asks for a private album's post (publish type 15).
        assertEquals(AlbumConfig.INSTANCE.getAlbumUploadLimit(), ModuleBridge.getPrivateGalleryMediaLimit());
        // Pinning the literal 18 as well as the config value means a change to AlbumConfig's limit
        // alone fails the test instead of passing unnoticed.
        assertEquals(18, ModuleBridge.getPrivateGalleryMediaLimit());
    }

    @Test
    public void logoutStopsTheUploadService() {
        // The service is stopped through the application context, so its stopped-service queue is
        // read from the application's shadow, not from an activity's.
        Application app = RuntimeEnvironment.getApplication();
        // What the account's logout calls first.
        CommunityLauncher.stopUploadService(app);
        assertEquals(UploadFeedService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
