package com.renvozo.common;

/**
 * The debug settings that AppConfigDialog edits and saves: each a switch (Boolean) or a choice of
 * options (String). A value starts at false or at the first option; the options' order is what
 * callers test by index (app_channel 1 google, 2 beta, 3 QQ, 7 vivo; environment_account 1
 * abroad, 2 domestic).
 */
public enum AppLocalConfig {

    environment_api("API environment", String.class, new String[]{"release", "pre", "beta", "test"}),
    environment_account("Account environment", String.class, new String[]{"by country", "abroad", "domestic"}),
    app_channel("Channel", String.class,
            new String[]{"setup", "google", "beta", "QQ", "huawei", "xiaomi", "oppo", "vivo"}),
    app_country_code("Country", String.class,
            new String[]{"NONE", "CN", "HK", "MO", "TW", "TH", "IN", "US", "JP", "KR"}),
    switch_h5_environment("H5 test environment", Boolean.class, null),
    switch_tool_data_test("Test data for tools", Boolean.class, null),
    switch_no_use_of_recommendation_algorithm("No recommendation algorithm", Boolean.class, null),
    debug_ab_force_hit_codes("Forced AB codes", String.class, null);

    public final String desc;
    public final Class<?> clazz;
    public final String[] option;
    public Object value;

    AppLocalConfig(String desc, Class<?> clazz, String[] option) {
        this.desc = desc;
        this.clazz = clazz;
        this.option = option;
        if (clazz == Boolean.class) {
            value = Boolean.FALSE;
        } else {
            value = option != null && option.length > 0 ? option[0] : "";
        }
    }

    public boolean getConfigSwitch() {
        return Boolean.TRUE.equals(value);
    }

    public String getConfigOption() {
        return value == null ? null : value.toString();
    }

    /** The index of the value among the options, 0 when it is none of them. */
    public int getConfigOptionIndex() {
        if (option != null) {
            for (int i = 0; i < option.length; i++) {
                if (option[i].equals(value)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
