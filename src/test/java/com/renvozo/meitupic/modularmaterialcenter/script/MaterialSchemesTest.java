/*
 * Feeds scheme links to SchemeRouter from a plain host activity and checks which material center
 * page each link starts. The started intent is read from that host's shadow. A fresh host is built
 * for every link, so each check sees only the intent that its own link started.
 */
package com.renvozo.meitupic.modularmaterialcenter.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialCategory;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistAlbumDetail;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.webhandler.SchemeRouter;

/** The material center's scheme hosts: meltenor, artist_main and album_detail. */
@RunWith(RobolectricTestRunner.class)
public class MaterialSchemesTest {

    @Test
    public void meltenorOpensTheMaterialCenterAtTheGivenModule() throws InterruptedException {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // handleUrl returns true once it has handled the link; a null module builds a link to the
        // material center with no module chosen.
        assertTrue(SchemeRouter.handleUrl(page, RedirectMelteNorScript.buildMelteNorUrl(null)));
        assertEquals(ActivityMaterialCategory.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Thread.sleep(1100); // past SchemeRouter's one-second guard against repeated links
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        SchemeRouter.handleUrl(other, RedirectMelteNorScript.buildMelteNorUrl(String.valueOf(SubModule.MOSAIC.getSubModuleId())));
        Intent started = shadowOf(other).getNextStartedActivity();
        assertEquals(ActivityMaterialCategory.class.getName(), started.getComponent().getClassName());
        // The redirect extra carries the category id of the module's first sub-category type, not
        // the module id that was put in the link.
        assertEquals(SubModule.MOSAIC.getSubCategoryTypes()[0].getCategoryId(), started.getLongExtra("REDIRECT_SUB_MODULE", 0));
    }

    @Test
    public void artistAndAlbumHostsOpenTheirPages() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SchemeRouter.handleUrl(page, "meituxiuxiu://artist_main?id=666");
        assertEquals(ActivityArtistMain.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        SchemeRouter.handleUrl(other, "meituxiuxiu://album_detail?id=5");
        Intent album = shadowOf(other).getNextStartedActivity();
        assertEquals(ActivityArtistAlbumDetail.class.getName(), album.getComponent().getClassName());
        // The album id from the link's query arrives as a long extra; the default 0 would show if
        // it were missing.
        assertEquals(5L, album.getLongExtra("artist_album_id", 0));
    }
}
