package config;

import app.material.observer.PrefOption;

import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Download limits of the material screens: per sub module, the option that remembers whether the
 * user agreed to download over a mobile network.
 */
public class MaterialLimitConfig {

    public static final Map<SubModule, PrefOption<Boolean>> tipsByModule = new HashMap<>();
}
