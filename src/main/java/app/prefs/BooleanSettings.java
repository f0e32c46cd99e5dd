/*
 * Packs many on/off settings into the bits of one long stored under a single key of a named
 * preferences file. Each query reads the whole value, and each change rewrites it.
 */
package app.prefs;

import com.renvozo.library.application.BaseApplication;

/**
 * 记录布尔组合，映射到Long类型的SP Key里
 */
public class BooleanSettings {
    private static final String SETTING_NAME_BOOLEANSP = "Setting_BooleanSP";
    private static final String SETTING_KEY_BOOLEANSP = "BooleanSP_KEY";

    public static boolean isFlagSet(long flag) {
        long oldFlags = PreferenceUtils.getLongNamedWithDefault(BaseApplication.getApplication(), SETTING_NAME_BOOLEANSP, SETTING_KEY_BOOLEANSP, 0L);
        // True only when every bit of flag is also set in the stored value: flag 0b0110 against
        // stored 0b0100 gives 0b0100, which differs from flag, so false. A flag of 0 always reads
        // as set.
        return flag == (flag & oldFlags);
    }

    public static void setFlag(long flag, boolean enabled) {
        long oldFlags = PreferenceUtils.getLongNamedWithDefault(BaseApplication.getApplication(), SETTING_NAME_BOOLEANSP, SETTING_KEY_BOOLEANSP, 0L);
        // Setting ORs the bits in and clearing ANDs with the complement, leaving the other bits as
        // stored: clearing 0b0100 from 0b0101 gives 0b0001. A missing key counts as 0, so every
        // flag starts cleared.
        long newFlags = enabled ? (oldFlags | flag) : (oldFlags & ~flag);
        PreferenceUtils.putLongNamed(BaseApplication.getApplication(), SETTING_NAME_BOOLEANSP, SETTING_KEY_BOOLEANSP, newFlags);
    }
}
