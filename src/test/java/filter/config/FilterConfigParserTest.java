package filter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** A filter plist gives each filter its id, beauty intensity, vignette and effect items. */
@RunWith(RobolectricTestRunner.class)
public class FilterConfigParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String plist(String body) throws IOException {
        File file = folder.newFile("filter.plist");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">"
                + body + "</plist>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void dreamFilterReadsVignetteAndItems() throws IOException {
        String path = plist("<array><dict>"
                + "<key>ID</key><integer>5</integer><key>IsDreamFilter</key><integer>1</integer>"
                + "<key>defaultBeautyAlpha</key><integer>40</integer>"
                + "<key>darkDict</key><dict><key>DarkBlendmaterials</key><string>dark13.jpg</string>"
                + "<key>DarkBlendalpha</key><real>0.6</real><key>DarkAfter</key><integer>1</integer>"
                + "<key>DarkRealTimeBlendState</key><integer>2</integer><key>DarkAfterBlendState</key><integer>3</integer></dict>"
                + "<key>onlineDict</key><array><dict><key>Blendalpha</key><string>0.7</string>"
                + "<key>ForceAlpha</key><integer>1</integer><key>RealTimeForceOpenBlur</key><integer>4</integer>"
                + "<key>AfterForceOpenBlur</key><integer>5</integer></dict></array>"
                + "</dict></array>");
        List<FilterConfig> filters = FilterConfigParser.loadDreamFilters(path, null, folder.getRoot().getPath());
        assertEquals(1, filters.size());
        FilterConfig filter = filters.get(0);
        assertEquals(5, filter.getFilterId());
        assertEquals(40, filter.getBeautyIntensity());

        DarkBlendConfig vignette = filter.getDarkBlendConfig();
        assertEquals("assets/style/dark13.jpg", vignette.getImagePath());
        assertEquals(0.6f, vignette.getAlpha(), 0.0001f);
        assertEquals(1, vignette.getDoAfter());
        assertEquals(2, vignette.getSwitchType());
        assertEquals(3, vignette.getVideoSwitchType());

        FilterItemConfig item = filter.getEffectDicts().get(0);
        assertEquals(0.7f, item.getFilterAlpha(), 0.0001f);
        assertEquals(1, item.getFixedAlpha());
        assertEquals(4, item.getBlurSwitchType());
        assertEquals(5, item.getVideoBlurSwitchType());
    }

    @Test
    public void onlyTheRealtimePartGivesTheItemAndNoDarkDictNoVignette() throws IOException {
        String path = plist("<array><dict><key>ID</key><integer>9</integer>"
                + "<key>FilterPart</key><array>"
                + "<dict><key>Type</key><string>Other</string><key>DefaultAlpha</key><string>0.2</string></dict>"
                + "<dict><key>Type</key><string>RealtimeFilter</string><key>DefaultAlpha</key><string>0.8</string></dict>"
                + "</array></dict></array>");
        FilterConfig filter = FilterConfigParser.loadFilters(path, null, null).get(0);
        assertEquals(9, filter.getFilterId());
        assertEquals(1, filter.getEffectDicts().size());
        assertEquals(0.8f, filter.getEffectDicts().get(0).getFilterAlpha(), 0.0001f);
        assertNull(filter.getDarkBlendConfig());
    }
}
