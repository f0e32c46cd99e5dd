/*
 * Builds on TabPagerController so that each tab gets a custom view with a text label and a hidden
 * indicator view. It then keeps the label colors in step with the selected tab. Each refresh
 * rebuilds the custom views from the current tab count and replaces the selection listener, so
 * tabViews holds the views from the latest refresh.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.library.uxkit.widget.TabLayoutHelper;

import java.util.ArrayList;
import java.util.List;

import app.pager.TabPagerController;
import display.DensityUtils;

public class MaterialTabAdapter extends TabPagerController<Fragment> {

    private Resources resources;
    private final List<View> tabViews = new ArrayList<>();

    public MaterialTabAdapter(@NonNull Activity owner, FragmentManager innerFragmentManager) {
        super(owner, innerFragmentManager, R.id.tl_tab, R.id.vp_content);
        resources = owner.getResources();
    }

    @Override
    protected void refresh() {
        // The superclass refresh runs first so the tab layout already holds its tabs when the
        // custom views are attached.
        super.refresh();
        tabViews.clear();
        final TabLayout tabLayout = this.tabLayout;
        final int size = tabLayout.getTabCount();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final int unselectedColor = resources.getColor(R.color.meitu_material_center__top_bar_title_text);
        final int selectedColor = resources.getColor(R.color.meitu_material_center__top_bar_title_text);
        tabLayout.setSelectedTabIndicatorColor(selectedColor);
        for (int i = 0; i < size; i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);

            View tabView = inflater.inflate(R.layout.meitu_material_center__tab, null);
            View newImageView = tabView.findViewById(R.id.v_material_center_tab_new);
            TextView textView = (TextView) tabView.findViewById(android.R.id.text1);
            // INVISIBLE keeps the indicator's space in the layout, so the label does not shift if
            // the indicator is shown later.
            newImageView.setVisibility(View.INVISIBLE);
            // The first tab starts with the selected color to match the initial selection.
            if (i == 0) {
                textView.setTextColor(selectedColor);
            } else {
                textView.setTextColor(unselectedColor);
            }
            tab.setCustomView(tabView);
            tabViews.add(tabView);

        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab selectedTab) {
                // The recoloring is posted so it runs after the current selection callback
                // returns; it then walks every tab and gives only the selected one the selected
                // color.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            final TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab == selectedTab) {
                                ((TextView)tab.getCustomView().findViewById(android.R.id.text1)).setTextColor(selectedColor);
                            } else {
                                ((TextView)tab.getCustomView().findViewById(android.R.id.text1)).setTextColor(unselectedColor);
                            }
                        }
                    }
                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The last argument is 1 dp converted to pixels for the device density.
        TabLayoutHelper.configure(tabLayout, android.R.id.text1, DensityUtils.dp2px(1));
    }
}
