/*
 * Tests FilterConfigParser on plist files written to a temporary folder. Each test writes one
 * file, parses it, and reads the resulting FilterConfig and its items through getters. The tests
 * cover the dream-filter loader on a full entry and on a bare entry, and both loaders on a missing
 * file and on a null path.
 */
package filter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/** A filter material's plist read through the parser that filter entities use. */
@RunWith(RobolectricTestRunner.class)
public class FilterConfigParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the given entries in a plist document with an array root and returns the absolute
     * path. TemporaryFolder.newFile fails when the file already exists, so a test can call this
     * only once.
     */
    private String write(String body) throws IOException {
        File file = folder.newFile("filter.plist");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>" + body + "</array></plist>");
        }
        return file.getAbsolutePath();
    }

    @Test
    public void dreamFilterReadsDarkBlendAndOnlineItems() throws IOException {
        // Holds one dict with ID 7, a dark dict and one online item. The numbers differ from one
        // another so each getter below can be traced to the key it reads.
        String path = write("<dict><key>ID</key><integer>7</integer><key>IsDreamFilter</key><integer>1</integer>"
                + "<key>defaultBeautyAlpha</key><integer>40</integer>"
                + "<key>darkDict</key><dict><key>DarkBlendmaterials</key><string>dark13.jpg</string>"
                + "<key>DarkRealTimeBlendState</key><integer>2</integer><key>DarkAfterBlendState</key><integer>1</integer></dict>"
                + "<key>onlineDict</key><array><dict><key>Blendalpha</key><real>0.8</real><key>ForceAlpha</key><integer>1</integer>"
                + "<key>RealTimeForceOpenBlur</key><integer>3</integer><key>AfterForceOpenBlur</key><integer>4</integer>"
                + "<key>MaskPath</key><array><string>m1.png</string><string></string></array></dict></array></dict>");

        // The last argument is the asset folder for this filter, and the assets come from the
        // Robolectric application.
        ArrayList<FilterConfig> configs = FilterConfigParser.loadDreamFilters(path, RuntimeEnvironment.getApplication().getAssets(), "filters/7");

        assertEquals(1, configs.size());
        FilterConfig config = configs.get(0);
        assertEquals(7, config.getId());
        assertEquals(40, config.getBeautyIntensity());
        // Only the material's file name is in the plist, and the parser puts "assets/style/" in
        // front of it.
        assertEquals("assets/style/dark13.jpg", config.getDarkBlendConfig().getImagePath());
        // DarkAfterBlendState (1) becomes the switch type and DarkRealTimeBlendState (2) becomes
        // the video switch type.
        assertEquals(1, config.getDarkBlendConfig().getSwitchType());
        assertEquals(2, config.getDarkBlendConfig().getVideoSwitchType());
        FilterItemConfig item = config.getEffectDicts().get(0);
        assertEquals(0.8f, item.getFilterAlpha(), 1e-6);
        assertEquals(1, item.getFixedAlpha());
        // In the same way, AfterForceOpenBlur (4) goes to the blur switch type and
        // RealTimeForceOpenBlur (3) goes to the video blur switch type.
        assertEquals(4, item.getBlurSwitchType());
        assertEquals(3, item.getVideoBlurSwitchType());
    }

    @Test
    public void filterWithoutDarkDictOrItemsKeepsDefaults() throws IOException {
        String path = write("<dict><key>ID</key><integer>3</integer></dict>");

        // Null assets and an empty folder are accepted when the entry names no materials.
        FilterConfig config = FilterConfigParser.loadDreamFilters(path, null, "").get(0);

        // Without a darkDict the dark config stays null, while a missing onlineDict leaves an
        // empty item list rather than null.
        assertNull(config.getDarkBlendConfig());
        assertTrue(config.getEffectDicts().isEmpty());
    }

    @Test
    public void unreadablePlistGivesNoList() {
        // A path to a file that does not exist yields null, not an empty list, and so does a null
        // path to the plain loader.
        assertNull(FilterConfigParser.loadDreamFilters(new File(folder.getRoot(), "missing.plist").getAbsolutePath(), null, ""));
        assertNull(FilterConfigParser.loadFilters(null, null, "face.plist"));
    }
}
