/*
 * Public static lists of ad channel keys, DFP unit keys and A/B test strategy names, for
 * membership checks elsewhere.
 */
package ads.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 广告渠道列表
 */
public final class AdNetworkLists {
    public static final List<String> adNetworks = Arrays.asList(
            "baiduhw", "baidu", "gdt", "admob", "yeahmobi", "zhangku", "inmobi", "toutiao", "hongtu");
    public static final List<String> dfpUnitKeys = Arrays.asList(
            "dfp", "dfp_hk", "dfp_mo", "dfp_tw", "dfp_hw");

    /**
     * This set has abtest_null but not abtest_default_strategy, and the allowed set below has the
     * reverse; the other four names appear in both.
     */
    public static final Set<String> abTestStrategies = new HashSet<String>(Arrays.asList(
            "abtest_first", "abtest_second", "abtest_third", "abtest_forth", "abtest_null"
    ));
    public static final Set<String> abTestAllowedStrategies = new HashSet<String>(Arrays.asList(
            "abtest_default_strategy", "abtest_first", "abtest_second", "abtest_third", "abtest_forth"
    ));
}
