/*
 * Binds a search screen layout and wires its three tab text views to click handlers. The
 * constructor gets the views from a bindings array that mapBindings fills from the id map, and
 * passes them to the superclass. Each click goes through a ClickHandler back to
 * _internalCallbackOnClick, which forwards a zero-based tab index to the current view model.
 * mDirtyFlags records pending work: bit 0x2 (full invalidation) makes executeBindings attach the
 * listeners, and bit 0x1 (view model change) only requests a rebind.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renvozo.mtcommunity.R;
import ip.ClickHandler;
import community2.ItemTypes;
import com.renvozo.mtcommunity.search.fragment.ItemSecondaryClickListener;

public class CommunitySearchBindingImpl extends SearchBinding implements ClickHandler.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array. Slots 0 to 3 have no entry here,
        // and the constructor reads them directly.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.communitySearchAppBarLayout, 4);
        sViewsWithIds.put(R.id.communitySearchCancelBtn, 5);
        sViewsWithIds.put(R.id.communitySearchTextRl, 6);
        sViewsWithIds.put(R.id.communitySearchIconIv, 7);
        sViewsWithIds.put(R.id.communitySearchTextTv, 8);
        sViewsWithIds.put(R.id.communitySearchEliminateIv, 9);
        sViewsWithIds.put(R.id.communitySearchBackIv, 10);
        sViewsWithIds.put(R.id.communitySearchTopLl, 11);
        sViewsWithIds.put(R.id.communitySearchTopIndicator, 12);
        sViewsWithIds.put(R.id.communitySearchTopLine, 13);
        sViewsWithIds.put(R.id.communitySearchRefreshLayout, 14);
        sViewsWithIds.put(R.id.communitySearchViewPager, 15);
    }
    // views
    @NonNull
    private final CoordinatorLayoutHolder.Placeholder unusedPlaceholder = null;
    // the three tabs (slots 1 to 3) switch the pager to their page
    @Nullable
    private final View.OnClickListener[] tabCallbacks = {new ClickHandler(this, 1), new ClickHandler(this, 2), new ClickHandler(this, 3)};

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces this with 0x2.
     */
    private long mDirtyFlags = -1L;

    public CommunitySearchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 16 covers slots 0 to 15, the highest slot in the id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }

    private CommunitySearchBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (com.google.android.material.appbar.AppBarLayout) bindings[4],
                (android.widget.ImageView) bindings[10],
                (android.widget.TextView) bindings[5],
                (android.widget.ImageView) bindings[9],
                (android.widget.ImageView) bindings[7],
                (com.renvozo.mtcommunity.widget.PullToRefreshLayout) bindings[14],
                (android.widget.TextView) bindings[1],
                (android.widget.TextView) bindings[2],
                (android.widget.TextView) bindings[3],
                (android.widget.RelativeLayout) bindings[6],
                (android.widget.TextView) bindings[8],
                (com.renvozo.view.TabIndicator) bindings[12],
                (View) bindings[13],
                (android.widget.LinearLayout) bindings[11],
                (androidx.viewpager.widget.ViewPager) bindings[15]);
        ((View) bindings[0]).setTag(null);
        // The root and the three tab views have no id-map entry, and their tags are cleared once
        // they are mapped.
        hintText.setTag(null);
        tipText.setTag(null);
        countText.setTag(null);
        setRootTag(root);
        // Without this call the first executeBindings would not attach the tab listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assignment drops any pending 0x1 bit, which is harmless because executeBindings
            // selects work only by 0x2.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, so the view model can only be set through setViewModel.
        return false;
    }

    @Override
    public void setViewModel(@Nullable ItemSecondaryClickListener viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // The flags are read and cleared under the lock, so a setter running concurrently
            // marks its change for the next pass.
            mDirtyFlags = 0;
        }
        // The handlers read viewModel at click time, so a new view model needs no reattachment.
        if ((dirtyFlags & 0x2L) != 0) {
            hintText.setOnClickListener(tabCallbacks[0]);
            tipText.setOnClickListener(tabCallbacks[1]);
            countText.setOnClickListener(tabCallbacks[2]);
        }
    }

    @Override
    public void _internalCallbackOnClick(int sourceId, View view) {
        // A local copy keeps the null check and the call on the same instance.
        ItemSecondaryClickListener listener = viewModel;
        if (listener != null) {
            // Maps source ids 1 to 3 to indexes 0 to 2; for example, a countText click (source 3)
            // passes 2.
            listener.onItemSecondaryClick(view, sourceId - 1);
        }
    }
}
