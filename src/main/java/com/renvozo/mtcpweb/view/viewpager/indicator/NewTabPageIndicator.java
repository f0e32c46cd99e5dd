/*
 * Draws one clickable title per ViewPager page in a horizontally scrolling row and keeps the
 * selection in step with the pager both ways: a tap sets the pager's current item, and the pager's
 * page-change callback marks the matching title selected. setViewPager builds the row from the
 * adapter as it is at that moment, so the pager needs its adapter before this call, and later
 * adapter changes are not picked up.
 */
package com.renvozo.mtcpweb.view.viewpager.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.mtcpweb.R;

/** A row of tab titles over a ViewPager: a tap opens the page, the open page's title is selected. */
public class NewTabPageIndicator extends HorizontalScrollView {

    private final LinearLayout mTabs;
    private ViewPager mViewPager;

    public NewTabPageIndicator(Context context) {
        this(context, null);
    }

    public NewTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes a single child, so every title goes into this row, which
        // wraps its width so it can scroll when the titles overflow.
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        mTabs.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // 12dp turned into pixels, e.g. 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(getResources().getColorStateList(R.color.web_tab_text));
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            mTabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page at once, before any swipe fires onPageSelected.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == position);
        }
    }
}
