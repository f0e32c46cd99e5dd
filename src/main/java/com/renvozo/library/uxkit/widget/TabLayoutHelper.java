/*
 * Exposes a static configure entry point taking a TabLayout and start and end padding values.
 */
package com.renvozo.library.uxkit.widget;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutHelper {
    // Does nothing.
    public static void configure(final TabLayout tabLayout, int tabPaddingStart_dp, int tabPaddingEnd_dp) {
    }
}
