package filter.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter of a filter plist: its id, whether it is a dream filter, its default beauty
 * intensity, its dark (vignette) blend and its effect items.
 */
public class FilterConfig {

    private int id;
    private int dreamFilter;
    private int defaultBeautyAlpha;
    private DarkBlendConfig darkBlendConfig;
    private List<FilterItemConfig> itemConfigs = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDreamFilter() {
        return dreamFilter;
    }

    public void setDreamFilter(int dreamFilter) {
        this.dreamFilter = dreamFilter;
    }

    /** The default beauty intensity, 0 to 100. */
    public int getBeautyIntensity() {
        return defaultBeautyAlpha;
    }

    public void setDefaultBeautyAlpha(int defaultBeautyAlpha) {
        this.defaultBeautyAlpha = defaultBeautyAlpha;
    }

    public DarkBlendConfig getDarkBlendConfig() {
        return darkBlendConfig;
    }

    public void setDarkBlendConfig(DarkBlendConfig darkBlendConfig) {
        this.darkBlendConfig = darkBlendConfig;
    }

    public List<FilterItemConfig> getEffectDicts() {
        return itemConfigs;
    }

    public void setItemConfigs(List<FilterItemConfig> itemConfigs) {
        this.itemConfigs = itemConfigs;
    }
}
