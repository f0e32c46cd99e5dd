/*
 * Holds typed references to a search screen's views, including the app bar, search, clear and
 * voice icons, refresh layout, texts, tab header and view pager, plus a bindable listener
 * variable. A concrete subclass fills these fields through the constructor and implements
 * setViewModel to store the listener and schedule a rebind.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.renvozo.mtcommunity.search.fragment.ItemSecondaryClickListener;
import com.renvozo.mtcommunity.widget.PullToRefreshLayout;
import com.renvozo.view.TabIndicator;

public abstract class SearchBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageView searchIcon;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final ImageView clearIcon;

    /**
     * Marked bindable so a subclass can notify observers when the listener is replaced. It stays
     * null until setViewModel is called.
     */
    @Bindable
    protected ItemSecondaryClickListener viewModel;

    @NonNull
    public final ImageView voiceIcon;

    @NonNull
    public final PullToRefreshLayout refreshLayout;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final TextView tipText;

    @NonNull
    public final TextView countText;

    @NonNull
    public final RelativeLayout headerLayout;

    @NonNull
    public final TextView tabTitleText;

    @NonNull
    public final TabIndicator tabIndicator;

    @NonNull
    public final View divider;

    @NonNull
    public final LinearLayout tabContainer;

    @NonNull
    public final ViewPager viewPager;

    /**
     * Every view is passed in already found and cast. _localFieldCount tells the base class how
     * many observable fields the subclass will register.
     */
    protected SearchBinding(Object _bindingComponent, View _root, int _localFieldCount, AppBarLayout appBar, ImageView searchIcon, TextView emptyText, ImageView clearIcon, ImageView voiceIcon, PullToRefreshLayout refreshLayout, TextView hintText, TextView tipText, TextView countText, RelativeLayout headerLayout, TextView tabTitleText, TabIndicator tabIndicator, View divider, LinearLayout tabContainer, ViewPager viewPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.searchIcon = searchIcon;
        this.emptyText = emptyText;
        this.clearIcon = clearIcon;
        this.voiceIcon = voiceIcon;
        this.refreshLayout = refreshLayout;
        this.hintText = hintText;
        this.tipText = tipText;
        this.countText = countText;
        this.headerLayout = headerLayout;
        this.tabTitleText = tabTitleText;
        this.tabIndicator = tabIndicator;
        this.divider = divider;
        this.tabContainer = tabContainer;
        this.viewPager = viewPager;
    }

    /**
     * Implementations are expected to store the listener in viewModel and request a rebind. A null
     * argument is allowed.
     */
    public abstract void setViewModel(@Nullable ItemSecondaryClickListener viewModel);
}
