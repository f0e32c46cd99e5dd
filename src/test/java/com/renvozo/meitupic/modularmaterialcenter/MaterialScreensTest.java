/*
 * Robolectric tests of the material center's list screens, each opened with the intent or starter
 * its caller uses, against a fresh local AppServer that ServerRedirect's property points at.
 * Several tests first post catalog documents and zip or PNG files with TipsScreensTest.post, then
 * build the activity, call settle to let background loads finish, and check lists, downloads,
 * badges or picture loads. Two tests call MaterialDataControl directly and skip the screens. The
 * last test resolves the intro page from its implicit action and checks the intent it builds for a
 * nested page. Lists are measured and laid out by hand before the tests read rows by position.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.request.Request;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.toolcollection.videoeditor.utils.WebH5Constants;
import com.renvozo.webview.mtscript.OpenWebViewConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.bridge.MelteNorLauncher;
import app.material.MaterialDataControl;
import appserver.AppServer;
import appserver.ServerRedirect;
import com.renvozo.toolcollection.videoeditor.TipsScreensTest;

/** The material center's list screens, opened the way their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class MaterialScreensTest {

    /**
     * Replaced in setUp before each test, so no posted document carries over from one test to the
     * next.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0);
        // The property is set before any activity or fetch runs, so their requests reach this
        // server.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // Clearing first means nothing that runs after this test resolves to the stopped server.
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /**
     * About 1 s of real time in 20 steps of 50 ms; each idle runs what background threads have
     * posted to the main looper by then.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MaterialCategoryFragment.openSubModule: one module's materials, its list in the first tab. */
    @Test
    public void materialsViewShowsTheModuleListAndGoesBack() throws InterruptedException {
        // The extras match those MaterialCategoryFragment.openSubModule passes: a title, the
        // module's sub-module id and entry value 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMaterialsView.class)
                .putExtra("extra_title", "Mosaic")
                .putExtra("intent_extra_sub_module_id", SubModule.MOSAIC.getSubModuleId())
                .putExtra("key_enter_from_value_for_show_type", 0);
        ActivityMaterialsView activity = Robolectric.buildActivity(ActivityMaterialsView.class, intent).setup().get();
        settle();
        RecyclerView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        assertNotNull(list.getAdapter());
        // The back button finishes the activity at once, so no settle is needed before the check.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** MaterialCategoryFragment opens the filter center with ActivityFilterMelteNor.start. */
    @Test
    public void filterCenterOpensFromItsStarter() throws InterruptedException {
        // A plain host activity only records the intent that start sends, and that intent then
        // builds the filter center.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityFilterMelteNor.start(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityFilterMelteNor activity = Robolectric.buildActivity(ActivityFilterMelteNor.class, started).setup().get();
        settle();
        // The center is asserted to hold at least one fragment after it settles.
        assertNotNull(activity.getSupportFragmentManager().getFragments());
        assertTrue(!activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** The camera's filter center and filter pack detail come from MelteNorLauncher's intents. */
    @Test
    public void cameraFilterCenterAndDetailOpenFromTheLauncher() throws InterruptedException {
        // The launcher builds the intent and the test adds the entry module, 3, that the camera
        // uses.
        Intent center = MelteNorLauncher.getCameraFilterCenterIntent(RuntimeEnvironment.getApplication())
                .putExtra("extra_from_module", 3);
        // Checking the target class first shows the launcher intent leads to the camera filter
        // center itself.
        assertEquals(ActivityCameraFilterCenter.class.getName(), center.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(ActivityCameraFilterCenter.class, center).setup().get();
        settle();
        assertTrue(!a.isFinishing());

        // The detail intent names a sub-category of 1 with nothing posted for it, and the page is
        // still expected to stay open.
        Intent detail = MelteNorLauncher.getCameraFilterDetailIntent(RuntimeEnvironment.getApplication())
                .putExtra("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId())
                .putExtra("intent_extra_sub_category_id", 1L)
                .putExtra("extra_from_module", 3);
        assertEquals(ActivityCameraFilterDetail.class.getName(), detail.getComponent().getClassName());
        Activity d = Robolectric.buildActivity(ActivityCameraFilterDetail.class, detail).setup().get();
        settle();
        assertTrue(!d.isFinishing());
    }

    /**
     * The camera's filter center lists the filter pack posted to its module's document (module 506's
     * camera filter category), and the pack's page downloads its filter from the file host: "Download
     * all" turns to "Apply".
     */
    @Test
    public void cameraFilterCenterListsAServedPackAndItsPageDownloadsIt() throws Exception {
        // A connected wifi network is made the active one, and the center is then expected to hide
        // its no-network view.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
        // The pack holds only configuration.plist, copied from a built-in filter's asset folder.
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            zip.putNextEntry(new ZipEntry("configuration.plist"));
            zip.write(Files.readAllBytes(Paths.get("src/main/assets/MelteNor/2007/20076051317/configuration.plist")));
        }
        assertEquals(200, TipsScreensTest.post("https://photocdn.example/filters/film.zip", pack.toByteArray()));
        // Module 506's document for category 2007 lists one sub-category named Film, whose single
        // item's zip_url is the pack posted above.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/puzzle_detail_id_506_cid_2007.json",
                ("{\"categories\":[{\"category_id\":2007,\"sub_categories\":[{\"sub_category_id\":2007700,\"name\":\"Film\","
                        + "\"items\":[{\"material_id\":2007700001,\"name\":\"Film 1\",\"code_name\":\"M1\","
                        + "\"zip_url\":\"https://photocdn.example/filters/film.zip\"}]}]}]}").getBytes("UTF-8")));

        Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(RuntimeEnvironment.getApplication())
                .putExtra("extra_from_module", 3);
        ActivityCameraFilterCenter center = Robolectric.buildActivity(ActivityCameraFilterCenter.class, intent).setup().get();
        settle();
        assertEquals(View.GONE, center.findViewById(R.id.unnetwork).getVisibility());
        RecyclerView list = center.findViewById(R.id.filter_list);
        // The list is measured and laid out at 1080 by 1920 so that its layout manager has a view
        // at position 0 to return.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Row 0 is the Film sub-category, as its title check shows.
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Film", ((TextView) row.findViewById(R.id.filter_title_tv)).getText().toString());
        row.performClick();

        // The tap on the row starts the detail page, and the intent it sent builds that page.
        Intent started = shadowOf(center).getNextStartedActivity();
        ActivityCameraFilterDetail detail = Robolectric.buildActivity(ActivityCameraFilterDetail.class, started).setup().get();
        settle();
        TextView button = detail.findViewById(R.id.filter_download_tv);
        // Before any download the button reads the download-all string.
        assertEquals(detail.getString(R.string.meitu_filter_center_download_all_filter), button.getText().toString());
        detail.findViewById(R.id.download_group).performClick();
        // Polls up to 100 settles, each about 1 s, until the button shows the apply string, which
        // marks the download as done.
        for (int i = 0; i < 100 && !button.getText().toString().equals(detail.getString(R.string.meitu_material_center__material_apply)); i++) {
            settle();
        }
        assertEquals(detail.getString(R.string.meitu_material_center__material_apply), button.getText().toString());
    }

    /** The camera's filter pack page (entry point 3) marks a filter of every scope with both the makeover and camera badges. */
    @Test
    public void cameraFilterPackPageShowsBothBadgesOnAnAllScopeFilter() throws Exception {
        // The only item has support_scope 0 and no zip_url, so this page only lists it and
        // downloads nothing.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/puzzle_detail_id_506_cid_2007.json",
                ("{\"categories\":[{\"category_id\":2007,\"sub_categories\":[{\"sub_category_id\":2007700,\"name\":\"Film\","
                        + "\"items\":[{\"material_id\":2007700001,\"name\":\"Film 1\",\"code_name\":\"M1\",\"support_scope\":0}]}]}]}")
                        .getBytes("UTF-8")));
        Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(RuntimeEnvironment.getApplication())
                .putExtra("extra_from_module", 3);
        ActivityCameraFilterCenter center = Robolectric.buildActivity(ActivityCameraFilterCenter.class, intent).setup().get();
        settle();
        RecyclerView list = center.findViewById(R.id.filter_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Tapping the first row opens the detail page for the Film sub-category.
        list.getLayoutManager().findViewByPosition(0).performClick();

        Intent started = shadowOf(center).getNextStartedActivity();
        ActivityCameraFilterDetail detail = Robolectric.buildActivity(ActivityCameraFilterDetail.class, started).setup().get();
        settle();
        RecyclerView filters = detail.findViewById(R.id.filter_detail_recycler_view);
        filters.measure(1080, 1920);
        filters.layout(0, 0, 1080, 1920);
        // The test reads the row at position 1 of the detail list and expects both badge images on
        // it to be visible.
        View row = filters.getLayoutManager().findViewByPosition(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.filter_meihua_img).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.filter_camera_img).getVisibility());
    }

    /**
     * A module getJsonPath has no name for (errorId=<id>) loads as RedirectMaterialControl fetches it before it looks
     * up a link's materials: the filter's 113 with nothing posted, and the logo's 524 with a posted pack, whose
     * material is then found.
     */
    @Test
    public void moduleWithoutANamedDocumentLoadsWithItsPostedPack() throws Exception {
        // With nothing posted the filter module's fetch is still expected to return 0, the result
        // the test takes as loaded.
        assertEquals(0, MaterialDataControl.fetchFromServer(SubModule.FILTER.getSubModuleId(), false));
        // The logo module's document is posted under the errorId=524 name that its fetch asks for.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/errorId=524.json",
                ("{\"categories\":[{\"category_id\":2401,\"sub_categories\":[{\"sub_category_id\":2401700,\"name\":\"Signs\","
                        + "\"items\":[{\"material_id\":2401700001,\"name\":\"Sign 1\"}]}]}]}").getBytes("UTF-8")));
        assertEquals(0, MaterialDataControl.fetchFromServer(SubModule.LOGO.getSubModuleId(), false));
        // The map is keyed by material id with a null value, and fillMaterialsById is expected to
        // return true once it finds that id in the logo suit category.
        LongSparseArray<MaterialEntity> linked = new LongSparseArray<>();
        linked.put(2401700001L, null);
        assertTrue(MaterialDataControl.fillMaterialsById(Category.LOGO_SUIT.getCategoryId(), linked));
    }

    /** A module the server lists with no categories loads (MaterialDataControl.updateMelteNorData hides what it held). */
    @Test
    public void moduleWithNoCategoriesLoads() throws Exception {
        // A catalog with an empty categories array is posted for the Frame module.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/photo_detail_101.json",
                "{\"categories\":[]}".getBytes("UTF-8")));
        // Fetching the empty catalog is still expected to return 0.
        assertEquals(0, MaterialDataControl.fetchFromServer(SubModule.FRAME.getSubModuleId(), false));
    }

    /**
     * A module page's every tab shows its materials' pictures: the Frame page's second tab (Simple frame), chosen as a
     * tap on its tab chooses it, loads its material's picture. FragmentMaterialShow loads pictures only on the current
     * page, so a page bound while another was current rebinds its list when it becomes the current one.
     */
    @Test
    public void aModulesSecondTabLoadsItsMaterialsPictures() throws Exception {
        // A blank 120 by 120 PNG is posted as the thumbnail of the second tab's material.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        assertEquals(200, TipsScreensTest.post("https://photocdn.example/th/simple.png", png.toByteArray()));
        // Posters comes first and Simple second, and only Simple's thumbnail is posted, so a
        // finished load on tab 1 shows that tab's own picture was loaded.
        assertEquals(200, TipsScreensTest.post("https://service.example/api/json/photo_detail_101.json",
                ("{\"categories\":[{\"category_id\":1009,\"sub_categories\":[{\"sub_category_id\":1009700,\"name\":\"Posters\","
                        + "\"items\":[{\"material_id\":1009700001,\"width\":120,\"height\":120,\"thumbnail_url\":\"https://photocdn.example/th/poster.png\"}]}]},"
                        + "{\"category_id\":1001,\"sub_categories\":[{\"sub_category_id\":1001700,\"name\":\"Simple\","
                        + "\"items\":[{\"material_id\":1001700001,\"width\":120,\"height\":120,\"thumbnail_url\":\"https://photocdn.example/th/simple.png\"}]}]}]}")
                        .getBytes("UTF-8")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMaterialsView.class)
                .putExtra("extra_title", "Frame")
                .putExtra("intent_extra_sub_module_id", SubModule.FRAME.getSubModuleId())
                .putExtra("key_enter_from_value_for_show_type", 0);
        ActivityMaterialsView activity = Robolectric.buildActivity(ActivityMaterialsView.class, intent).setup().get();
        settle();
        ViewPager pager = activity.findViewById(R.id.vp_content);
        // Setting the current item the way a tab tap does makes page 1 current after it was bound
        // while page 0 was current.
        pager.setCurrentItem(1);
        Request load = null;
        // Up to 10 settles; each looks up the second page's picture view and reads the Glide
        // request stored under Glide's view target tag, until that request is complete.
        for (int i = 0; i < 10 && (load == null || !load.isComplete()); i++) {
            settle();
            View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
            View picture = page.findViewById(R.id.img_material_manage_gridItem_pic);
            load = picture == null ? null
                    : (Request) picture.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        }
        // A null load means the page never started a picture load at all.
        assertNotNull("the second tab's material has no picture load", load);
        assertTrue(load.isComplete());
    }

    /** WebH5Constants' intro intent (implicit action) opens the intro page, which reopens itself for nested pages. */
    @Test
    public void introPageResolvesFromItsActionAndOpensNestedPages() {
        // The intro intent is implicit, so the package manager has to resolve its action to the
        // intro activity.
        Intent intent = WebH5Constants.getCategoryIntroActivityIntent(RuntimeEnvironment.getApplication(), Category.FILTER, 0);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActivityIntroMelteNor.class.getName(), resolved.activityInfo.name);
        ActivityIntroMelteNor intro = Robolectric.buildActivity(ActivityIntroMelteNor.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The intro page keeps its web view top bar hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.rl_webview_top).getVisibility());

        // For the path /MelteNor/detail.html?id=3, the asserts expect the nested intent to carry
        // MelteNor as the module and detail.html as the relative path, without the query.
        intro.onOpenWebViewActivity(intro, true, "/MelteNor/detail.html?id=3", "{}", new OpenWebViewConfig());
        Intent nested = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActivityIntroMelteNor.class.getName(), nested.getComponent().getClassName());
        assertEquals("MelteNor", nested.getStringExtra("EXTRA_LOCAL_MODULAR"));
        assertEquals("detail.html", nested.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH"));
    }
}
