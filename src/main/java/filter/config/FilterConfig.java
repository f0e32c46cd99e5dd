package filter.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One filter of a filter plist: its id, the dream flag, the default beauty intensity, an optional
 * dark blend (vignette) and its effect items.
 */
public class FilterConfig {
    private int id;
    private int dreamFilter;
    private int defaultBeautyAlpha;
    private DarkBlendConfig darkBlendConfig;
    private List<FilterItemConfig> itemConfigs = new ArrayList<>();

    public void setId(int id) {
        this.id = id;
    }

    public int getFilterId() {
        return id;
    }

    public void setDreamFilter(int dreamFilter) {
        this.dreamFilter = dreamFilter;
    }

    public void setDefaultBeautyAlpha(int defaultBeautyAlpha) {
        this.defaultBeautyAlpha = defaultBeautyAlpha;
    }

    public int getBeautyIntensity() {
        return defaultBeautyAlpha;
    }

    public void setDarkBlendConfig(DarkBlendConfig darkBlendConfig) {
        this.darkBlendConfig = darkBlendConfig;
    }

    public DarkBlendConfig getDarkBlendConfig() {
        return darkBlendConfig;
    }

    public void setItemConfigs(List<FilterItemConfig> itemConfigs) {
        this.itemConfigs = itemConfigs;
    }

    public List<FilterItemConfig> getEffectDicts() {
        return itemConfigs;
    }
}
