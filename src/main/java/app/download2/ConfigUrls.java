/*
 * Builds the JSON config endpoints by appending fixed relative paths to
 * ApiUrls.getApiUrlPreHwBeta(). Each constant is computed once at class initialization, so a later
 * change to the base is not reflected.
 */
package app.download2;

import app.network.ApiUrls;

public class ConfigUrls {
    public static final String UPGRADE_JSON_URL = ApiUrls.getApiUrlPreHwBeta() + "json/upgrade.json";
    public static final String AD_CONFIG_URL = ApiUrls.getApiUrlPreHwBeta() + "json/adConfig.json";
    public static final String TIPS_URL = ApiUrls.getApiUrlPreHwBeta() + "tips/tips.json";
    public static final String magicTipsUrl = ApiUrls.getApiUrlPreHwBeta() + "magic_tips/tips.json";
    public static final String enhancementTipsUrl = ApiUrls.getApiUrlPreHwBeta() + "enhancement_tips/tips.json";

    public static final String flowTipsUrl = ApiUrls.getApiUrlPreHwBeta() + "flow_tips/tips.json";
}
