/*
 * Binds a TabLayout to a ViewPager and feeds the pager its fragments and titles through a
 * TabPagerAdapter. The views are found and wired in the constructor, but the adapter is attached
 * to the pager only on the first refresh, which setData triggers; later setData calls swap the
 * lists and notify the adapter. The tab strip is shown only when at least minFragmentCount
 * fragments exist. Selecting a page notifies a fragment that implements MatrixCallback after a
 * delay.
 */
package app.pager;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.common.MatrixCallback;
import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;

import logging.Logger2;
import app.scroll2.DurationScroller;

import java.lang.reflect.Field;
import java.util.List;

public class TabPagerController<FragmentPager extends Fragment> extends AbsUIController
        implements ViewPager.OnPageChangeListener {
    private static final String TAG = "a";
    //ViewID
    private int tabLayoutId;
    private int viewPagerId;

    //Data
    protected List<String> titles;
    protected List<FragmentPager> fragments;

    //Views
    protected TabLayout tabLayout;
    protected ViewPager viewPager;

    //Blocks
    protected TabPagerAdapter<FragmentPager> pagerAdapter;
    private FragmentManager fragmentManager;
    private DurationScroller scroller;

    /**
     * Threshold for showing the tabs; with the default of 2, a single fragment hides the strip.
     */
    private int minFragmentCount = 2;

    public TabPagerController(@NonNull Activity activity,
                              FragmentManager fragmentManager,
                              @IdRes int tabLayoutId,
                              @IdRes int viewPagerId) {
        this(activity, fragmentManager, tabLayoutId, viewPagerId, null);
    }

    public TabPagerController(@NonNull Activity activity,
                              FragmentManager fragmentManager,
                              @IdRes int tabLayoutId,
                              @IdRes int viewPagerId,
                              View contentView) {
        super(activity);
        this.fragmentManager = fragmentManager;
        this.tabLayoutId = tabLayoutId;
        this.viewPagerId = viewPagerId;
        bindViews(contentView);
    }

    /**
     * When contentView is null, the views are looked up through the controller's own findViewById;
     * otherwise they are looked up inside contentView. The tab layout must be found before its
     * elevation is set.
     */
    private void bindViews(View contentView) {
        if (contentView != null) {
            tabLayout = contentView.findViewById(tabLayoutId);
        } else {
            tabLayout = (TabLayout) findViewById(tabLayoutId);
        }

        tabLayout.setElevation(
                getActivity().getResources().getDimensionPixelOffset(R.dimen.top_bar_evaluation));

        if (contentView != null) {
            viewPager = contentView.findViewById(viewPagerId);
        } else {
            viewPager = (ViewPager) findViewById(viewPagerId);
        }

        // Swaps ViewPager's private mScroller field by reflection so page changes use
        // DurationScroller. If the field is missing or inaccessible, the exception is only
        // logged and the default scroller stays.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new DurationScroller(getSecureContextForUI(),
                    new DecelerateInterpolator());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            Logger2.printStackTrace(TAG, e);
        }

        viewPager.addOnPageChangeListener(this);
        // This initial limit of 3 is replaced by the fragment count on every refresh.
        viewPager.setOffscreenPageLimit(3);

        // The adapter is created with the current lists, which are still null during construction,
        // so it starts with an empty title list and zero pages until setData runs.
        pagerAdapter = new TabPagerAdapter<>(fragmentManager, titles, fragments);
        tabLayout.setupWithViewPager(viewPager);

        if (shouldShowTabs()) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    protected void refresh() {
        pagerAdapter.updateData(titles, fragments);

        // The first refresh attaches the adapter. Later ones call notifyDataSetChanged, which
        // makes the adapter drop pages whose fragment is no longer in the list.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        //允许缓存的Fragment数量取决于PagerAdapter中Fragment的数量
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        if (shouldShowTabs()) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    public List<FragmentPager> getFragments() {
        return fragments;
    }

    public int getCurrentItemIndex() {
        if (viewPager == null) {
            return 0;
        }
        return viewPager.getCurrentItem();
    }

    /**
     * Returns null when the current index is outside the adapter's range, for example index 0
     * while no fragments are set.
     */
    public FragmentPager getCurrentFragment() {
        int currentItem = viewPager.getCurrentItem();
        if (pagerAdapter != null && currentItem >= 0 && currentItem < pagerAdapter.getCount()) {
            return (FragmentPager) pagerAdapter.getItem(currentItem);
        } else {
            return null;
        }
    }

    /**
     * 当前Fragment的数量不少于minFragmentCount的值时，显示Tabs,否则隐藏Tabs
     */
    public boolean shouldShowTabs() {
        return (fragments != null && fragments.size() >= minFragmentCount);
    }

    /**
     * Asks the adapter to create or reattach the page at index. Any exception is logged and turned
     * into null, as is a missing adapter or pager.
     */
    public Object instantiateItem(int index) {
        if (pagerAdapter == null || viewPager == null) {
            return null;
        }
        try {
            return pagerAdapter.instantiateItem(viewPager, index);
        } catch (Exception e) {
            Logger2.printStackTrace(e);
            return null;
        }
    }

    public void setData(List<String> titles, List<FragmentPager> fragments) {
        this.titles = titles;
        this.fragments = fragments;
        refresh();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The fragment's onFinished is posted to the pager, so it runs 500 ms later on the UI
        // thread rather than inside this selection callback.
        final Fragment fragment = pagerAdapter.getItem(position);
        if (fragment instanceof MatrixCallback) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MatrixCallback)fragment).onFinished();
                }
            }, 500);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Moves the pager to position; when the reflection swap worked, the move is driven by
     * DurationScroller.
     */
    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }
}
