/*
 * Builds lists of FilterConfig from plist assets. Each public loader parses the plist through
 * PlistParser, walks the root as an ordered sequence of dictionaries, and makes one FilterConfig
 * per entry keyed by its ID. loadFilters reads only alpha defaults from RealtimeFilter parts.
 * loadDreamFilters also reads dream flags, a dark-blend dictionary through parseDarkBlend and
 * shader and mask items through parseOnlineItems. A null result means no usable root; optional
 * keys that are absent leave the FilterConfig as constructed.
 */
package filter.config;

import android.content.res.AssetManager;

import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict;

import java.util.ArrayList;

public class FilterConfigParser {

    public static ArrayList<FilterConfig> loadFilters(String filterPlist, AssetManager mgr, String faceConffigPlist) {
        // Returns null only when the plist name is null and the second argument is not; if both
        // are null, parsing is still attempted.
        if (filterPlist == null && faceConffigPlist != null)
            return null;

        MTDict root = PlistParser.parse(filterPlist, mgr);
        if (root == null)
            return null;
        ArrayList<FilterConfig> filterList = new ArrayList<FilterConfig>();
        MTDict filter = null;
        MTDict filterPart = null;
        MTDict item = null;
        String strType = null;
        String strValue = null;
        // Each root entry is cast to MTDict, and one FilterConfig is appended per entry, so the
        // result length equals root.count().
        for (int i = 0; i < root.count(); i++) {
            filter = (MTDict) root.objectAt(i);

            FilterConfig config = new FilterConfig();
            config.setId(filter.getInt("ID"));

            filterPart = filter.getDict("FilterPart");
            if (filterPart != null) {
                for (int j = 0; j < filterPart.count(); j++) {
                    item = (MTDict) filterPart.objectAt(j);
                    strType = item.getString("Type");
                    // Parts without a Type are skipped; parts of any type other than
                    // RealtimeFilter are ignored.
                    if (strType == null)
                        continue;
                    if (strType.equals("RealtimeFilter")) {
                        // Each matching part builds its own one-item list and sets it on the
                        // config, so with several RealtimeFilter parts the last one's list is the
                        // one kept.
                        ArrayList<FilterItemConfig> itemList = new ArrayList<FilterItemConfig>();
                        FilterItemConfig itemconfig = new FilterItemConfig();

                        strValue = item.getString("DefaultAlpha");
                        if (strValue != null) {
                            // Float.valueOf throws NumberFormatException on non-numeric text,
                            // which aborts the whole load.
                            itemconfig.setBlendAlpha(Float.valueOf(strValue));
                        }
                        strValue = item.getString("MaleDefaultAlpha");
                        if (strValue != null) {
                            itemconfig.setMaleBlendAlpha(Float.valueOf(strValue));
                        }

                        itemList.add(itemconfig);
                        if (itemList.size() > 0) {
                            config.setItemConfigs(itemList);
                        }
                    }
                }
            }
            filterList.add(config);
        }
        return filterList;
    }

    public static ArrayList<FilterConfig> loadDreamFilters(String filterPlist, AssetManager mgr, String path) {
        if (filterPlist == null && path != null)
            return null;

        MTDict root = PlistParser.parse(filterPlist, mgr);
        if (root == null)
            return null;
        ArrayList<FilterConfig> filterList = new ArrayList<FilterConfig>();
        MTDict filter = null;
        for (int i = 0; i < root.count(); i++) {
            filter = (MTDict) root.objectAt(i);
            FilterConfig config = new FilterConfig();
            config.setId(filter.getInt("ID"));
            // Dream flag, default beauty alpha and ID are always set from the dictionary, unlike
            // the optional sub-configs below.
            config.setDreamFilter(filter.getInt("IsDreamFilter"));
            config.setDefaultBeautyAlpha(filter.getInt("defaultBeautyAlpha"));

            DarkBlendConfig dconfig = parseDarkBlend(filter);
            if (dconfig != null) {
                config.setDarkBlendConfig(dconfig);
            }

            // Both helpers return null when their sub-dictionary is absent; an empty item list is
            // also left unset.
            ArrayList<FilterItemConfig> itemlist = parseOnlineItems(filter, path);
            if (itemlist != null && itemlist.size() > 0) {
                config.setItemConfigs(itemlist);
            }

            filterList.add(config);
        }
        return filterList;
    }

    /**
     * String fields are set only when PlistParser.isEmpty says they have content, the numeric
     * fields are always read, and the base path is always "assets/style/".
     */
    private static DarkBlendConfig parseDarkBlend(MTDict filter) {
        if (filter == null)
            return null;
        MTDict darkDict = filter.getDict("darkDict");
        if (darkDict == null)
            return null;
        DarkBlendConfig config = new DarkBlendConfig();
        config.setBasePath("assets/style/");
        String strValue = darkDict.getString("DarkBlendmaterials");
        if (!PlistParser.isEmpty(strValue)) {
            config.setBlendMaterials(strValue);
        }
        strValue = darkDict.getString("DarkBlendstyle");
        if (!PlistParser.isEmpty(strValue)) {
            config.setBlendStyle(strValue);
        }
        config.setBlendAlpha(darkDict.getFloat("DarkBlendalpha"));
        config.setRealTimeBlendState(darkDict.getInt("DarkRealTimeBlendState"));
        config.setAfterBlendState(darkDict.getInt("DarkAfterBlendState"));
        config.setBlendState(darkDict.getInt("DarkBlendstate"));
        config.setAfter(darkDict.getInt("DarkAfter"));
        return config;
    }

    /**
     * Gives null without an onlineDict, otherwise one FilterItemConfig per non-null entry,
     * possibly none.
     */
    private static ArrayList<FilterItemConfig> parseOnlineItems(MTDict filter, String path) {
        if (filter == null)
            return null;
        MTDict onlineDict = filter.getDict("onlineDict");
        if (onlineDict == null)
            return null;

        String strValue = null;
        ArrayList<FilterItemConfig> itemlist = new ArrayList<FilterItemConfig>();
        for (int j = 0; j < onlineDict.count(); j++) {
            MTDict item = (MTDict) onlineDict.objectAt(j);
            if (item == null)
                continue;
            FilterItemConfig itemConfig = new FilterItemConfig();
            if (!PlistParser.isEmpty(path))
                itemConfig.setBasePath(path + "/");

            strValue = item.getString("VSPath");
            if (!PlistParser.isEmpty(strValue)) {
                itemConfig.setVsPath(strValue);
            }
            strValue = item.getString("FSPath");
            if (!PlistParser.isEmpty(strValue)) {
                itemConfig.setFsPath(strValue);
            }
            // Alpha strings are only null-checked, so any present value must parse as a float or
            // Float.valueOf throws.
            strValue = item.getString("Blendalpha");
            if (strValue != null) {
                itemConfig.setBlendAlpha(Float.valueOf(strValue));
            }
            strValue = item.getString("MaleBlendalpha");
            if (strValue != null) {
                itemConfig.setMaleBlendAlpha(Float.valueOf(strValue));
            }
            itemConfig.setBlendStyle(item.getInt("BlendStyle"));
            itemConfig.setForceAlpha(item.getInt("ForceAlpha"));
            itemConfig.setRealTimeForceOpenBlur(item.getInt("RealTimeForceOpenBlur"));
            itemConfig.setAfterForceOpenBlur(item.getInt("AfterForceOpenBlur"));

            strValue = item.getString("filepath");
            if (!PlistParser.isEmpty(strValue)) {
                itemConfig.setFilePath(strValue);
            }

            // MaskPath, MaskPath_169 and ScaleType are each read as ordered dictionaries whose
            // strings are appended in order to separate lists, skipping empty entries.
            MTDict tmpDict = item.getDict("MaskPath");
            if (tmpDict != null) {
                for (int k = 0; k < tmpDict.count(); k++) {
                    strValue = tmpDict.stringAt(k);
                    if (!PlistParser.isEmpty(strValue)) {
                        itemConfig.addMaskPath(strValue);
                    }
                }
            }

            tmpDict = item.getDict("MaskPath_169");
            if (tmpDict != null) {
                for (int k = 0; k < tmpDict.count(); k++) {
                    strValue = tmpDict.stringAt(k);
                    if (!PlistParser.isEmpty(strValue)) {
                        itemConfig.addMaskPath169(strValue);
                    }
                }
            }
            tmpDict = item.getDict("ScaleType");
            if (tmpDict != null) {
                for (int k = 0; k < tmpDict.count(); k++) {
                    strValue = tmpDict.stringAt(k);
                    if (!PlistParser.isEmpty(strValue)) {
                        itemConfig.addScaleType(strValue);
                    }
                }
            }
            strValue = item.getString("MakeUp");
            if (!PlistParser.isEmpty(strValue)) {
                // MakeUp names a directory, and its configuration file is derived from it, for
                // example "mk1" becomes "mk1/configuration.plist".
                itemConfig.setMakeupConfigPath(strValue + "/configuration.plist");
            }
            itemlist.add(itemConfig);
        }
        return itemlist;
    }
}
