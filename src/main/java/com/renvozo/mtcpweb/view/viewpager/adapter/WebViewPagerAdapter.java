/*
 * Feeds a ViewPager with web tab fragments built up front from {title, url} pairs, and gives each
 * page its title from the same pair.
 */
package com.renvozo.mtcpweb.view.viewpager.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvozo.mtcpweb.WebTabFragment;

import java.util.ArrayList;
import java.util.List;

/** The tab pages of MultiWebActivity, one per {title, url}; each page is made once. */
public class WebViewPagerAdapter extends FragmentPagerAdapter {

    private final List<String[]> mTabs;
    private final List<WebTabFragment> mFragments = new ArrayList<>();

    public WebViewPagerAdapter(Context context, FragmentManager manager, List<String[]> tabs) {
        // Only the visible page's fragment is resumed; the others stop at STARTED.
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // A null list yields no pages; each pair must hold the title at 0 and the URL at 1.
        mTabs = tabs == null ? new ArrayList<>() : tabs;
        for (String[] tab : mTabs) {
            mFragments.add(WebTabFragment.newInstance(tab[0], tab[1]));
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Hands back the instance built in the constructor, never a new one.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position)[0];
    }
}
