/*
 * Holds the in-memory pop icon list and its persisted JSON, picks a random icon for a module, and
 * sorts icon clicks into two listener callbacks. getRandomIcon filters the static list by module,
 * dispatchClick inspects the icon's scheme, and clearCache wipes the in-memory lists and the
 * stored JSON together.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.mtcommunity.common.bean.FiveIconBean;
import com.renvozo.pushagent.bean.PopIcon;

import app.config2.OnOffSwitchConfig;
import app.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PopIconHelper {

    /**
     * Written only through the synchronized setIcons; getRandomIcon reads it without locking.
     */
    private static List<PopIcon> icons;

    private static List<FiveIconBean> fiveIcons;

    public static void clearCache(Context context) {
        PopIconHelper.setIcons(null);
        PopIconHelper.fiveIcons = null;
        saveIconJson(context.getApplicationContext(), null);
    }

    public static void dispatchClick(PopIcon icon, PopIconClickListener listener) {
        if (icon == null) {
            return;
        }
        String scheme = icon.scheme;
        // A null icon or an empty scheme calls neither callback.
        if (TextUtils.isEmpty(scheme)) {
            return;
        }
        // These are plain substring tests, so a scheme containing any of these fragments anywhere
        // counts as special.
        boolean isSpecialUrl = scheme.contains("meihua")
                || scheme.contains("meirong")
                || scheme.contains("categoryId=1010")
                || scheme.contains("meituxiuxiu://redirectModular?modularId=124")
                || scheme.contains("mtcommand://openapp")
                || scheme.contains("mtcommand://link")
                || scheme.contains("meituxiuxiu://goto_meipai")
                || scheme.contains("meiyin");
        if (isSpecialUrl) {
            if (listener != null) {
                listener.onSpecialClick(icon);
            }
        } else {
            if (listener != null) {
                listener.onNormalClick(icon);
            }
        }
    }

    public static PopIcon getRandomIcon(int type) {
        // While the audit switch is on, no icon is offered.
        if (OnOffSwitchConfig.isAuditOpen()) {
            return null;
        }
        if (icons != null) {
            List<PopIcon> filterIcons = new ArrayList<>();
            for (PopIcon icon : icons) {
                if (icon.module == type) {
                    filterIcons.add(icon);
                }
            }
            if (!filterIcons.isEmpty()) {
                // Uniform pick among the matching icons; e.g. three icons for the module give each
                // a one-in-three chance.
                int randomNum = new Random().nextInt(filterIcons.size());
                return filterIcons.get(randomNum);
            }
        }
        return null;
    }

    public static synchronized void saveIconJson(Context context, String jsonValue) {
        PreferenceUtils.putString(context.getApplicationContext(), "key_pop_icon", jsonValue);
    }

    private static synchronized void setIcons(List<PopIcon> icons) {
        PopIconHelper.icons = icons;
    }

    public interface PopIconClickListener {
        void onSpecialClick(PopIcon icon);

        void onNormalClick(PopIcon icon);
    }
}
