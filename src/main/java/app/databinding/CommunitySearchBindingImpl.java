package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.renvozo.mtcommunity.R;
import ip.ClickHandler;
import community2.ItemTypes;

public class CommunitySearchBindingImpl extends SearchBinding implements ClickHandler.Listener {

    /**
     * Null means this layout registers no included layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each layout id gets its own slot, numbered 4 through 15 in order. Putting the same id
        // twice replaces its earlier slot, so every id must appear only once.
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
}
