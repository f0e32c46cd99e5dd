/*
 * Pages through a caller-supplied list of views, adding the view at a position to the container
 * when the pager asks for it and removing it when destroyed. Each page's key object is the view
 * itself.
 */
package com.renvozo.library.uxkit.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewListPagerAdapter<T extends View> extends PagerAdapter {

    /**
     * getCount reads this list's size on every call, so the list may be replaced or edited by
     * callers.
     */
    public List<T> views;

    public ViewListPagerAdapter(List<T> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return object == view;
    }
}
