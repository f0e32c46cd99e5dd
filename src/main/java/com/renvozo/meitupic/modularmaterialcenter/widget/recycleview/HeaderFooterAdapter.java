/*
 * Presents an expandable list as header groups, then the subclass's real groups, then footer
 * groups, all in one group index space. Every overridden lookup subtracts the header count before
 * delegating to the abstract "real" methods, so subclasses only see indexes of their own data.
 * Headers and footers get no children, no binding and ids from their own hooks. View types 10000 +
 * index and 20000 + index carry a header or footer index, and onCreateGroupViewHolder decodes them
 * back to the stored View. Adding or removing a view shifts every later position, and these
 * methods do not notify the adapter themselves.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable adapter that shows header views before the real groups and footer views after them.
 */
public abstract class HeaderFooterAdapter<VGH extends RecyclerView.ViewHolder, VCH extends RecyclerView.ViewHolder> extends BaseExpandableRecycleListAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * Kept in insertion order; a header's index here is both its group position and the offset in
     * its view type.
     */
    private final List<View> headerViews = new ArrayList<>();
    private final List<View> footerViews = new ArrayList<>();

    /**
     * Header i gets type 10000 + i and footer i gets 20000 + i. Real group types must stay below
     * 10000, or onCreateGroupViewHolder treats them as header or footer types.
     */
    public final int headerTypeBase = 10000;
    public final int footerTypeBase = 20000;

    public abstract VCH createChildViewHolder(ViewGroup parent, int viewType);

    public abstract VGH createGroupViewHolder(ViewGroup parent, int viewType);

    public abstract long getRealChildId(int groupPosition, int childPosition);

    public abstract int getRealGroupType(int groupPosition);

    public abstract int getRealItemCount();

    public abstract long getRealGroupId(int groupPosition);

    public abstract long getHeaderItemId(int position);

    /**
     * Receives the absolute group position, not the footer index: with 2 headers and 5 real
     * groups, the first footer's id is 7.
     */
    public long getFooterItemId(int position) {
        return position;
    }

    @Override
    public int getPositionInList(int groupPosition, int childPosition) {
        // Callers pass a real group index; with 2 headers, real group 3 becomes list group 5
        // before the base lookup.
        return super.getPositionInList(groupPosition + headerViews.size(), childPosition);
    }

    @Override
    public void notifyChildChanged(int groupPosition, int childPosition) {
        super.notifyChildChanged(groupPosition + headerViews.size(), childPosition);
    }

    /**
     * The default -2 matches the type returned for header and footer positions.
     */
    public int getRealChildType(int groupPosition, int childPosition) {
        return -2;
    }

    public int getRealItemViewType(int position) {
        return -1;
    }

    @Override
    public final int getChildViewType(int groupPosition, int childPosition) {
        // Only positions inside the real group range reach the subclass, shifted back to a real
        // group index.
        if (groupPosition >= headerViews.size() && !isFooterPosition(groupPosition)) {
            return getRealChildType(groupPosition - headerViews.size(), childPosition);
        }
        return -2;
    }

    public abstract void bindChildViewHolder(VCH holder, int groupPosition, int childPosition, boolean isLastChild);

    public abstract void bindGroupViewHolder(VGH holder, int groupPosition, boolean isLastGroup);

    @Override
    public final void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, boolean isLastChild) {
        // Header and footer views are the fixed Views passed at add time, so there is nothing to
        // bind.
        if (groupPosition < headerViews.size()) {
            return;
        }
        if (isFooterPosition(groupPosition)) {
            return;
        }
        // The cast holds because onCreateChildViewHolder returns createChildViewHolder's result
        // unchanged.
        bindChildViewHolder((VCH) holder, groupPosition - headerViews.size(), childPosition, isLastChild);
    }

    @Override
    public final void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, boolean isLastGroup) {
        if (groupPosition < headerViews.size()) {
            return;
        }
        if (isFooterPosition(groupPosition)) {
            return;
        }
        bindGroupViewHolder((VGH) holder, groupPosition - headerViews.size(), isLastGroup);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return createChildViewHolder(parent, viewType);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // Decodes the header index from the type: type 10001 wraps headerViews.get(1).
        if (viewType >= headerTypeBase && viewType < footerTypeBase) {//header
            int headerIndex = viewType - headerTypeBase;
            HeaderViewHolder headerViewHolder = new HeaderViewHolder(headerViews.get(headerIndex));
            // Only takes effect when the view already carries the staggered grid's layout params;
            // otherwise the holder is left as is.
            setHeaderFullSpan(headerViewHolder);
            return headerViewHolder;
        }
        // Any type at or above 20000 is a footer; type 20002 wraps footerViews.get(2).
        if (viewType >= footerTypeBase) {//footer
            FooterViewHolder footerViewHolder = new FooterViewHolder(footerViews.get(viewType - footerTypeBase));
            setFooterFullSpan(footerViewHolder);
            return footerViewHolder;
        }
        return createGroupViewHolder(parent, viewType);
    }

    /**
     * A null view is ignored, so counts only grow for real views.
     */
    public void addFooterView(View view) {
        if (view == null) {
            return;
        }
        footerViews.add(view);
    }

    public void addHeaderView(View view) {
        if (view == null) {
            return;
        }
        headerViews.add(view);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    /**
     * Returns false when the view was not a header; otherwise every later group position moves up
     * by one.
     */
    public boolean removeHeaderView(View headerView) {
        return headerViews.remove(headerView);
    }

    public void setFooterFullSpan(FooterViewHolder footerViewHolder) {
        if (footerViewHolder.itemView.getLayoutParams() instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) {
            ((StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) footerViewHolder.itemView.getLayoutParams()).setFullSpan(true);
        }

    }

    public void setHeaderFullSpan(HeaderViewHolder headerViewHolder) {
        if (headerViewHolder.itemView.getLayoutParams() instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) {
            ((StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) headerViewHolder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * Headers and footers report child id 0 even though getChildCount gives them no children.
     */
    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        if (groupPosition < headerViews.size()) {
            return 0L;
        }
        if (isFooterPosition(groupPosition)) {
            return 0L;
        }
        return getRealChildId(groupPosition - headerViews.size(), childPosition);
    }

    @Override
    public final int getChildCount(int groupPosition) {
        if (headerViews.size() > groupPosition) {
            return 0;
        }
        if (isFooterPosition(groupPosition)) {
            return 0;
        }
        // For a real group, the subclass's getRealGroupType value is used as the number of
        // children.
        return getRealGroupType(groupPosition - headerViews.size());
    }

    @Override
    public final int getGroupCount() {
        // Total group count spans headers, real groups and footers in that order.
        return headerViews.size() + getRealItemCount() + footerViews.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        if (groupPosition < headerViews.size()) {
            return getHeaderItemId(groupPosition);
        }
        if (isFooterPosition(groupPosition)) {
            return getFooterItemId(groupPosition);
        }
        return getRealGroupId(groupPosition - headerViews.size());
    }

    @Override
    public final int getGroupViewType(int groupPosition) {
        if (groupPosition < headerViews.size()) {
            return headerTypeBase + groupPosition;
        }
        // With 2 headers and 5 real groups, position 8 gives footer index 1 and type 20001;
        // negative values mean a real group.
        int footerIndex = groupPosition - getRealItemCount() - headerViews.size();
        if (footerIndex >= 0) {
            return footerTypeBase + footerIndex;
        }
        return getRealItemViewType(groupPosition - headerViews.size());
    }

    /**
     * True for every position at or past headers plus real groups, including any beyond the last
     * footer.
     */
    private boolean isFooterPosition(int position) {
        return position - getRealItemCount() - headerViews.size() >= 0;
    }

    /**
     * Plain holders that only wrap a stored header or footer View.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View v) {
            super(v);
        }

    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }
}
