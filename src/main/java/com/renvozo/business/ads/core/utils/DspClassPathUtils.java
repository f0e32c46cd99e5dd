/*
 * Maps each ad network name to the fully qualified class of its handler, which is the class path
 * DspRegistry loads by reflection.
 */
package com.renvozo.business.ads.core.utils;

import java.util.HashMap;
import java.util.Map;

/** The handler class of each ad network name the ad index uses. */
public final class DspClassPathUtils {
    /**
     * Filled only in the static block below; getClassPath only reads it.
     */
    private static final Map<String, String> CLASS_PATHS = new HashMap<>();

    static {
        CLASS_PATHS.put("meitu", "com.renvozo.business.ads.meitu.Meitu");
        CLASS_PATHS.put("dfp", "com.renvozo.business.ads.dfp.DFP");
        CLASS_PATHS.put("admob", "com.renvozo.business.ads.admob.Admob");
        CLASS_PATHS.put("custom", "com.renvozo.business.ads.core.cpm.custom.Custom");
        CLASS_PATHS.put("gdt", "com.renvozo.business.ads.tencent.Tencent");
        CLASS_PATHS.put("toutiao", "com.renvozo.business.ads.toutiao.Toutiao");
        CLASS_PATHS.put("baidu", "com.renvozo.business.ads.baidu.Baidu");
        CLASS_PATHS.put("baiduhw", "com.renvozo.business.ads.baiduhw.BaiduHW");
        CLASS_PATHS.put("inmobi", "com.renvozo.business.ads.inmobi.InMobi");
        CLASS_PATHS.put("hongtu", "com.renvozo.business.ads.hongtu.Hongtu");
        CLASS_PATHS.put("zhangku", "com.renvozo.business.ads.zhangku.Zhangku");
        CLASS_PATHS.put("yeahmobi", "com.renvozo.business.ads.yeahmobi.Yeahmobi");
    }

    private DspClassPathUtils() {
    }

    /** The class path for the network name, or null for an unknown name. */
    public static String getClassPath(String dspName) {
        // A null name is answered with null directly, as is any name not in the map.
        return dspName == null ? null : CLASS_PATHS.get(dspName);
    }
}
