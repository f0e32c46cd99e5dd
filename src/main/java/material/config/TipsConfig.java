/*
 * Holds shared tip preference options: a map keyed by SubModule, which starts empty, and one
 * boolean option keyed "key_limit_tips".
 */
package material.config;

import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;

import app.material.observer.PrefOption;

import java.util.EnumMap;

public class TipsConfig {
	//第一级key是模块
	public static final EnumMap<SubModule, PrefOption<Boolean>> tipsByModule = new EnumMap<>(SubModule.class);
	public static final PrefOption<Boolean> limitTipsKey = new PrefOption<>("key_limit_tips", true);
}
