package config;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.library.application.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The editing tools' effect settings: each tool names its plist in the assets ("美容-瘦脸瘦身" reads
 * "美容-瘦脸瘦身.plist"), parsed once and kept. A plist that is absent or unreadable gives an empty dict.
 */
public final class ConfigStore {

    private static final Map<String, MteDict> CACHE = new HashMap<>();

    private ConfigStore() {
    }

    public static synchronized MteDict get(String name) {
        MteDict dict = CACHE.get(name);
        if (dict == null) {
            String path = name.endsWith(".plist") ? name : name + ".plist";
            dict = new MtePlistParser().parse(path, BaseApplication.getApplication().getAssets());
            if (dict == null) {
                dict = new MteDict();
            }
            CACHE.put(name, dict);
        }
        return dict;
    }

    public static MteDict load(String name) {
        return get(name);
    }

    public static MteDict loadDict(String name) {
        return get(name);
    }

    public static MteDict loadConfig(String name) {
        return get(name);
    }

    public static MteDict getDict(String name) {
        return get(name);
    }

    public static MteDict getConfig(String name) {
        return get(name);
    }

    public static MteDict getPlistDict(String name) {
        return get(name);
    }
}
