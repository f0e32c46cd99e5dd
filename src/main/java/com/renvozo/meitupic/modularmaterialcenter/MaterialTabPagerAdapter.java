/*
 * Customizes TabPagerController for the material center. After each refresh, every tab gets an
 * inflated custom view with a hidden new-marker and a title colored to show which tab is selected.
 * onPageSelected and setCurrentItem enable only the fragment at the chosen index, and
 * setCurrentItem also calls onLoadEmpty on it. tabViews is indexed like fragments, so
 * setTabNewVisible finds a fragment's tab by the fragment's position in that list.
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
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;

import java.util.ArrayList;
import java.util.List;

import app.pager.TabPagerController;
import display.DensityUtils;

public class MaterialTabPagerAdapter extends TabPagerController<BaseMaterialFragment> {

    /**
     * Rebuilt on each refresh; position i holds the custom view of tab i.
     */
    private final List<View> tabViews = new ArrayList();
    private Resources resources;

    public MaterialTabPagerAdapter(@NonNull Activity activity, FragmentManager fm) {
        super(activity, fm, R.id.tl_tab, R.id.vp_content);
        resources = activity.getResources();
    }

    @Override
    protected void refresh() {
        super.refresh();

        // Cleared before reinflating so views from an earlier refresh cannot shift the indices
        // that setTabNewVisible relies on.
        tabViews.clear();

        final int count = this.tabLayout.getTabCount();
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        final int originTextColor = resources.getColor(R.color.meitu_material_center__top_bar_title_text);
        final int highLightTextColor = resources.getColor(R.color.meitu_material_center__download_sticker_undownload_text);
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            View tabView = inflater.inflate(R.layout.meitu_material_center__tab, null);
            View flag = tabView.findViewById(R.id.v_material_center_tab_new);
            TextView title = tabView.findViewById(android.R.id.text1);
            flag.setVisibility(View.INVISIBLE);
            // At refresh the first tab gets the highlight color, whichever tab is currently
            // selected.
            if (i == 0){
                title.setTextColor(highLightTextColor);
            }else {
                title.setTextColor(originTextColor);
            }
            tab.setCustomView(tabView);
            this.tabViews.add(tabView);
        }

        // Replaces any earlier listener. Posting the recolor makes it run after TabLayout has
        // finished its own selection handling.
        this.tabLayout.setOnTabSelectedListener((TabLayout.BaseOnTabSelectedListener) new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(final TabLayout.Tab selectedTab) {
                // 延迟刷新所有Tab的文字颜色
                MaterialTabPagerAdapter.this.tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < MaterialTabPagerAdapter.this.tabLayout.getTabCount(); i++) {
                            TabLayout.Tab currentTab = MaterialTabPagerAdapter.this.tabLayout.getTabAt(i);
                            // Tabs are compared by identity against the tab that was just
                            // selected.
                            if (currentTab == selectedTab){
                                ((TextView)currentTab.getCustomView().findViewById(android.R.id.text1)).setTextColor(highLightTextColor);
                            }else {
                                ((TextView)currentTab.getCustomView().findViewById(android.R.id.text1)).setTextColor(originTextColor);
                            }
                        }

                    }
                });
            }
        });

        TabLayoutHelper.configure(this.tabLayout, android.R.id.text1, DensityUtils.dip2px(1.0F));
    }

    @Override
    public void onPageSelected(int index) {
        super.onPageSelected(index);

        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                fragments.get(i).setEnabled(true);
            } else {
                fragments.get(i).setEnabled(false);
            }
        }
    }

    /**
     * Hands the same catalog to every fragment in order.
     */
    public void setArtistAlbumFilter(ModuleCatalog callback) {
        for (BaseMaterialFragment fragment : this.fragments) {
            fragment.bindItem(callback);
        }
    }

    @Override
    public void setCurrentItem(int newPosition) {
        super.setCurrentItem(newPosition);
        // onLoadEmpty runs before setEnabled, and only for the newly current fragment.
        for (int i = 0; i < fragments.size(); i++) {
            if (i == newPosition) {
                this.fragments.get(i).onLoadEmpty();
                fragments.get(i).setEnabled(true);
            } else {
                fragments.get(i).setEnabled(false);
            }
        }
    }

    /**
     * Ignores fragments not in the list (indexOf returns -1) and positions past the tab count.
     * refresh must already have filled tabViews.
     */
    public void setTabNewVisible(Fragment fragment, boolean visible) {
        final int position = this.fragments.indexOf(fragment);
        int tabCount = this.tabLayout.getTabCount();
        if (position >= 0 && position < tabCount) {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            View tabView = this.tabViews.get(position);
            View flag = tabView.findViewById(R.id.v_material_center_tab_new);
            flag.setVisibility(visibility);
        }
    }

    /**
     * Skips a null fragment list and null entries, so it is safe to call before the fragments are
     * created.
     */
    public void notifyFragmentsRefresh() {
        if (fragments != null) {
            for (BaseMaterialFragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRefresh();
                }
            }
        }
    }
}
