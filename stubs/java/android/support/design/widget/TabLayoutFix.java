/*
 * Stand-in for the maker's patched copy of the design library's TabLayout (not served by any
 * registry): a horizontal row of text tabs, one selected at a time, that can follow a ViewPager.
 * As the design library's tab bar does, the selected tab's text shows in full and the others dimmed,
 * with the indicator line (the theme's accent colour) under the selected one.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayoutFix extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /** Told when the user clicks a tab's view. */
    public interface OnTabViewClickListener {
        void onTabViewClick(int position);
    }

    public static class Tab {
        private final TabLayoutFix parent;
        private final TextView view;
        private int position = -1;

        Tab(TabLayoutFix parent) {
            this.parent = parent;
            this.view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            int text = view.getCurrentTextColor();
            view.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{text, (text & 0x00FFFFFF) | 0x66000000}));
            view.setOnClickListener(v -> parent.onTabViewClicked(this));
        }

        public Tab setText(@Nullable CharSequence text) {
            view.setText(text);
            return this;
        }

        public Tab setText(@StringRes int resId) {
            view.setText(resId);
            return this;
        }

        @Nullable
        public CharSequence getText() {
            return view.getText();
        }

        public int getPosition() {
            return position;
        }

        public boolean isSelected() {
            return parent.getSelectedTabPosition() == position;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> selectedListeners = new ArrayList<>();
    private final List<OnTabViewClickListener> viewClickListeners = new ArrayList<>();
    private Tab selected;
    private ViewPager viewPager;
    private final Paint indicator = new Paint();
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Tab tab = getTabAt(position);
            if (tab != null) {
                selectTab(tab);
            }
        }
    };

    public TabLayoutFix(Context context) {
        this(context, null);
    }

    public TabLayoutFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        indicator.setColor(themed && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT ? accent.data : 0xFFFF4081);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected != null) {
            float line = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(selected.view.getLeft(), getHeight() - line, selected.view.getRight(), getHeight(), indicator);
        }
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selected == null) {
            selectTab(tab);
        }
    }

    /**
     * Removed tabs keep their old positions here, whereas the design library's TabLayout resets a
     * removed tab's position to -1.
     */
    public void removeAllTabs() {
        tabs.clear();
        removeAllViews();
        selected = null;
    }

    @Nullable
    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!selectedListeners.contains(listener)) {
            selectedListeners.add(listener);
        }
    }

    public void addOnTabViewClickListener(OnTabViewClickListener listener) {
        viewClickListeners.add(listener);
    }

    /** Makes one tab per page of the pager's adapter and keeps the selection and the page in step. */
    public void setupWithViewPager(@Nullable ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        removeAllTabs();
        if (pager == null) {
            return;
        }
        // Only page changes are followed here, so a later change to the adapter's page count does
        // not rebuild the tabs; TabLayout's setupWithViewPager also watches the adapter and
        // refreshes its tabs.
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(newTab().setText(adapter.getPageTitle(i)));
            }
            Tab current = getTabAt(pager.getCurrentItem());
            if (current != null) {
                selectTab(current);
            }
        }
    }

    void onTabViewClicked(Tab tab) {
        for (OnTabViewClickListener l : new ArrayList<>(viewClickListeners)) {
            l.onTabViewClick(tab.position);
        }
        selectTab(tab);
    }

    void selectTab(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) {
                l.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (old != null) {
            old.view.setSelected(false);
        }
        tab.view.setSelected(true);
        invalidate();
        if (viewPager != null && viewPager.getCurrentItem() != tab.position) {
            viewPager.setCurrentItem(tab.position);
        }
        // Each listener hears onTabUnselected for the old tab and then onTabSelected for the new
        // one before the next listener is told, unlike TabLayout, which first tells every listener
        // of the unselection and then every listener of the selection.
        for (OnTabSelectedListener l : new ArrayList<>(selectedListeners)) {
            if (old != null) {
                l.onTabUnselected(old);
            }
            l.onTabSelected(tab);
        }
    }
}
