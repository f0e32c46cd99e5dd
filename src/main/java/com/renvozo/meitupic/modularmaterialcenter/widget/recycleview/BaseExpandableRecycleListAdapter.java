package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import logging.Logger2;

/**
 * Adapter that flattens groups and their children into one list. Every group always has a row;
 * only groups held in groups (expanded, sorted by gPos) add child rows after it. Collapsed groups'
 * flat positions are worked out from the nearest expanded group.
 */
public abstract class BaseExpandableRecycleListAdapter<VGH extends RecyclerView.ViewHolder, VCH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "BaseExpandableRecycleListAdapter";
    //可见的group列表
    private ArrayList<GroupMetadata> groups = new ArrayList<>();
    // 打平后的一维列表数量
    private int flatItemCount;
    //最多显示多个组，默认为显示所有的组
    private int maxGroupCount = Integer.MAX_VALUE;

    private final DataSetObserver groupObserver = new GroupDataObserver();
    private Set<Integer> groupViewTypes = new TreeSet<>();
    private Set<Integer> childViewTypes = new TreeSet<>();

    public BaseExpandableRecycleListAdapter() {
        // Field initializers run before this body, so adapterDataObserver is already set; every
        // notifyDataSetChanged then rebuilds positions through reset().
        registerAdapterDataObserver(adapterDataObserver);
    }

    /**
     * The view-type sets are cleared so they are refilled by getItemViewType on the next layout;
     * onCreateViewHolder depends on them.
     */
    private void reset() {
        groupViewTypes.clear();
        childViewTypes.clear();
        updatePositions(true, true);
    }

    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            reset();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
        }
    };

    /**
     * Rebuilds flPos and lastChildFlPos of every expanded group and flatItemCount. With
     * removeUnavailableGroups, each group is found again by its id; a group not found gets -1,
     * which equals REFRESH, and is dropped.
     */
    private void updatePositions(boolean forceReload, boolean removeUnavailableGroups) {
        ArrayList<GroupMetadata> groups = this.groups;
        int count = groups.size();
        flatItemCount = 0;
        if (removeUnavailableGroups) {
            boolean needBubble = false;
            // Walks backwards so a removal does not shift entries not yet visited.
            for (int i = count - 1; i >= 0; i--) {
                GroupMetadata meta = groups.get(i);
                int newGPos = findGroupPosition(meta.gId, meta.gPos);
                if (newGPos != meta.gPos) {
                    if (newGPos == GroupMetadata.REFRESH) {
                        groups.remove(i);
                        count--;
                    }
                    meta.gPos = newGPos;
                    if (!needBubble) {
                        needBubble = true;
                    }
                }
            }
            // Positions may have moved, so order by gPos is restored; both binary searches need
            // it.
            if (needBubble) {
                Collections.sort(groups);
            }
        }

        int lastFlPos = 0, lastGPos = 0;
        for (int i = 0; i < count; i++) {
            GroupMetadata curr = groups.get(i);
            int groupChildrenCount;
            // Cached child counts are reused unless forceReload or the entry is still REFRESH, as
            // a newly added group is.
            if (curr.lastChildFlPos != GroupMetadata.REFRESH && !forceReload) {
                // A valid last child flat list position means we don't have to
                // query the adapter for获取子类数量
                groupChildrenCount = curr.lastChildFlPos - curr.flPos;
            } else {
                // Child count isn't constant, we have to query the adapter
                groupChildrenCount = getChildCount(curr.gPos);
            }

            flatItemCount += groupChildrenCount;

            // Update the item position relative to other groups displayed
            curr.flPos = lastFlPos + (curr.gPos - lastGPos);
            // Update the last child flat list position
            curr.lastChildFlPos = curr.flPos + groupChildrenCount;

            lastFlPos = curr.lastChildFlPos;
            lastGPos = curr.gPos;
        }
    }

    /**
     * @param groupPosition
     * @param childPosition
     * @return 在该组在列表中存在返回位置信息，否则返回-1；
     */
    public int getPositionInList(final int groupPosition, final int childPosition) {
        // Type 2 with NO_POSITION child and flat values asks for the group row only.
        PooledRange range = PooledRange.obtain(2, groupPosition, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
        ListPosition listPosition = resolvePosition(range);
        range.recycle();
        if (listPosition == null) {
            return -1;
        }
        int flatPosition;
        if (listPosition.group == null /*不存在*/) {
            flatPosition = -1;
            Logger2.log(TAG, "flPos:" + null + " posInList:" + flatPosition);
        } else {
            // The group row sits at flPos, so child n is at flPos + n + 1.
            flatPosition = listPosition.group.flPos + childPosition + 1;
            Logger2.log(TAG, "flPos:" + listPosition.group.flPos + " posInList:" + flatPosition);
        }
        listPosition.recycle();
        return flatPosition;
    }


    /**
     * Maps a flat position to group or child. Type 2 is a group row, type 1 a child; start holds
     * the group position, end the child position, extra the flat position.
     */
    ListPosition findPosition(int flatPosition) {
        ArrayList<GroupMetadata> groups = this.groups;
        int groupCount = groups.size();

        int leftIndex = 0;
        int rightIndex = groupCount - 1;
        int midIndex = 0;

        // 位置类型：2 为 group，1 为 child
        if (groupCount == 0) {
            return ListPosition.create(flatPosition, 2, flatPosition, RecyclerView.NO_POSITION, null, 0);
        }

        GroupMetadata midGroup = null;

        while (leftIndex <= rightIndex) {
            midIndex = leftIndex + (rightIndex - leftIndex) / 2;
            midGroup = groups.get(midIndex);

            // Order matters: a position equal to flPos is the group row, anything up to
            // lastChildFlPos is one of its children.
            if (flatPosition > midGroup.lastChildFlPos) {
                leftIndex = midIndex + 1;
            } else if (flatPosition < midGroup.flPos) {
                rightIndex = midIndex - 1;
            } else if (flatPosition == midGroup.flPos) {
                return ListPosition.create(flatPosition, 2, midGroup.gPos, RecyclerView.NO_POSITION,
                        midGroup, midIndex);
            } else if (flatPosition <= midGroup.lastChildFlPos) {
                // Flat position is a子节点
                int childPos = flatPosition - (midGroup.flPos + 1);
                return ListPosition.create(flatPosition, 1, midGroup.gPos, childPos, midGroup, midIndex);
            }
        }

        /*
         * If we have a group too far midway to the left, i.e., the starting
         * position of the child is to the right of what we're looking for,
         * then the requested position must be the a group between the first
         * and the group we're looking at
         */
        if (leftIndex > midIndex) {
            // Beyond the last child of this midGroup
            midGroup = groups.get(leftIndex - 1);
            // Collapsed group after an expanded one. With the example above, flat 6 gives 1 + (6 -
            // 4) = group 3.
            int groupPos = midGroup.gPos + (flatPosition - midGroup.lastChildFlPos);
            return ListPosition.create(flatPosition, 2, groupPos, RecyclerView.NO_POSITION, null, leftIndex);
        } else if (rightIndex < midIndex) {
            // Before the first child of this midGroup
            midGroup = groups.get(rightIndex + 1);
            // Collapsed group before an expanded one: flat 5 gives 4 - (7 - 5) = group 2.
            int groupPos = midGroup.gPos - (midGroup.flPos - flatPosition);
            return ListPosition.create(flatPosition, 2, groupPos, RecyclerView.NO_POSITION, null, rightIndex + 1);
        } else {
            // The loop only exits after one of the branches above moved an index past midIndex, so
            // this is not reached while groups is sorted.
            throw new RuntimeException("Unknown state");
        }
    }


    /**
     * 刷新全版面
     */
    public void refresh() {
        updatePositions(true, true);
    }

    /**
     * 通知一维位置元素
     *
     * @param groupPosition
     * @param childPosition
     */
    public void notifyChildChanged(final int groupPosition, final int childPosition) {
        PooledRange range = PooledRange.obtain(2, groupPosition, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
        ListPosition listPosition = resolvePosition(range);
        range.recycle();
        if (listPosition == null) {
            return;
        }
        if (listPosition.group == null) {
            listPosition.recycle();
            return;
        }
        Logger2.log("TAG", "flPos:" + listPosition.group.flPos);
        // Flat index of the child: group row position plus childPosition plus one.
        notifyItemChanged(listPosition.group.flPos + childPosition + 1);
        listPosition.recycle();
    }

    // Dataset information
    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    @Override
    @Deprecated
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        // One row per group plus the children of expanded groups only.
        return getGroupCount() + flatItemCount;
    }

    @Override
    public long getItemId(int position) {
        ListPosition listPosition = findPosition(position);
        long groupId = getGroupId(listPosition.flatPosition.start);

        long id;
        if (listPosition.flatPosition.type == 2) {
            id = makeGroupId(groupId);
        } else if (listPosition.flatPosition.type == 1) {
            id = makeChildId(groupId, getChildId(listPosition.flatPosition.start, listPosition.flatPosition.end));
        } else {
            throw new RuntimeException("Flat list position is of unknown type");
        }

        listPosition.recycle();
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        // Records each type as group or child so onCreateViewHolder can tell them apart; the same
        // value may not be used for both.
        ListPosition listPosition = findPosition(position);
        int type;
        if (listPosition.flatPosition.type == 2) {
            type = getGroupViewType(listPosition.flatPosition.start);
            if (childViewTypes.contains(type)) {
                throw new RuntimeException("group type 不能和child type 相同");
            }
            groupViewTypes.add(type);
        } else {
            type = getChildViewType(listPosition.flatPosition.start, listPosition.flatPosition.end);
            if (groupViewTypes.contains(type)) {
                throw new RuntimeException("group type 不能和child type 相同");
            }
            childViewTypes.add(type);
        }

        listPosition.recycle();
        return type;
    }

    public boolean removeGroupAt(int groupPosition) {
        PooledRange range = PooledRange.obtain(2, groupPosition, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
        ListPosition listPosition = resolvePosition(range);
        range.recycle();
        if (listPosition == null) {
            return false;
        }
        boolean exist = removeGroup(listPosition);
        listPosition.recycle();
        return exist;
    }

    /**
     * Expands the group at the specified list position.
     *
     * @param listPosition
     */
    boolean addGroup(ListPosition listPosition) {
        // A negative start means no group position was given.
        if (listPosition.flatPosition.start < 0) {
            throw new RuntimeException("Need group");
        }

        if (maxGroupCount == 0) {
            // Don't allow expansions
            return false;
        }

        if (listPosition.group != null) {
            // Already expanded
            return false;
        }

        // Check if a group must be collapsed first
        if (this.groups.size() >= maxGroupCount) {
            boolean collapsedGroupAbove = false;

            GroupMetadata collapsedGroupMetadata = groups.get(0);

            collapsedGroupAbove = groups.indexOf(collapsedGroupMetadata) < listPosition.listIndex;

            // Collapse it
            removeGroupAt(collapsedGroupMetadata.gPos);

            // If the collapsed group had a smaller position, our indices were
            // shifted to the left.
            if (collapsedGroupAbove) {
                listPosition.listIndex--;
            }
        }

        // Get the group that should be shown
        final int groupPosition = listPosition.flatPosition.start;
        // Make the group metadata
        GroupMetadata groupMetadata = GroupMetadata.obtain(GroupMetadata.REFRESH /* 需要刷新 */, GroupMetadata.REFRESH,
                groupPosition, getGroupId(groupPosition));
        // Add the group
        this.groups.add(listPosition.listIndex, groupMetadata);
        // Update the current item positions
        updatePositions(false, false);
        // Notify the adapter
        notifyDataSetChanged();
        // Inform the callback of a group expansion
        onGroupExpanded(groupMetadata.gPos);

        return true;
    }

    /**
     * Only an expanded group (one with metadata) can be removed; positions are rebuilt from cached
     * child counts.
     */
    boolean removeGroup(ListPosition listPosition) {
        if (listPosition.group == null) {
            return false;
        }

        this.groups.remove(listPosition.group);

        // Update the current item positions
        updatePositions(false, false);
        // Notify the adapter
        notifyDataSetChanged();
        // Inform the callback of a group collapse
        onGroupCollapsed(listPosition.group.gPos);

        return true;
    }

    // Expansion queries


    /**
     * Expand all groups in the adapter
     */
    public boolean expandAll() {
        // Keeps going after a failure; returns false if any group was already expanded or could
        // not be added. Each expansion notifies the adapter separately.
        final int groupCount = getGroupCount();
        boolean success = true;

        for (int i = 0; i < groupCount; i++) {
            boolean curr = expandGroup(i, false);
            if (success && !curr) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Expands the specified group.
     *
     * @param groupPosition
     * @param animate
     * @return whether the group was successfully expanded. Failure happens if
     * the group was already expanded.
     */
    public boolean expandGroup(final int groupPosition, boolean animate) {
        PooledRange range = PooledRange.obtain(2, groupPosition, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
        ListPosition listPosition = resolvePosition(range);
        range.recycle();
        boolean added = addGroup(listPosition);
        if (animate) {
            // 动画所需的一维位置，目前未使用
            final int flatListPosition = listPosition.flatPosition.extra;
        }
        listPosition.recycle();
        return added;
    }

    /**
     * 绑定RecyclerView 的Item 数据。只提供查询数据的position 和一维化列表中元素的position ，
     * 以及该位置对应的元素为group or child 。RecyclerView.ViewHolder() 对应的View 的卸载堆叠的，不能确定子类元素对应的Group 。
     *
     * @param holder
     * @param position position to query
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Type 2 binds a group with whether it is expanded; type 1 a child, last when its row
        // equals the group's lastChildFlPos.
        ListPosition listPosition = findPosition(position);

        if (listPosition.flatPosition.type == 2) {
            onBindGroupViewHolder((VGH) holder, listPosition.flatPosition.start, listPosition.hasGroup());
        } else if (listPosition.flatPosition.type == 1) {
            boolean isLastChild = (listPosition.group.lastChildFlPos == position);
            onBindChildViewHolder((VCH) holder, listPosition.flatPosition.start, listPosition.flatPosition.end, isLastChild);
        } else {
            throw new RuntimeException("Flat list position is of unknown type");
        }

        listPosition.recycle();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Relies on getItemViewType having recorded this type first; an unrecorded type throws.
        if (groupViewTypes.contains(viewType)) {
            return onCreateGroupViewHolder(parent, viewType);
        } else if (childViewTypes.contains(viewType)) {
            return onCreateChildViewHolder(parent, viewType);
        } else {
            throw new RuntimeException("viewType is of unknown type");
        }
    }

    /**
     * Finds the current position of the group with the given ID, searching
     * outwards from the seed position for at most 100 ms.
     *
     * @param groupIdToMatch
     * @param seedGroupPosition
     * @return the group position, or -1 if it was not found
     */
    int findGroupPosition(long groupIdToMatch, int seedGroupPosition) {
        // Searches outwards from the seed, one step below then one above, until the id matches,
        // both ends are reached or 100 ms of uptime pass. Long.MIN_VALUE is treated as no id.
        // Returns NO_POSITION, which equals REFRESH, when not found.
        int count = getGroupCount();

        if (count == 0) {
            return RecyclerView.NO_POSITION;
        }

        if (groupIdToMatch == Long.MIN_VALUE) {
            return RecyclerView.NO_POSITION;
        }

        // Clamps the seed into 0 to count - 1.
        seedGroupPosition = Math.max(0, seedGroupPosition);
        seedGroupPosition = Math.min(count - 1, seedGroupPosition);


        long endTime = SystemClock.uptimeMillis() + 100L;

        int first = seedGroupPosition;
        int last = seedGroupPosition;
        boolean next = false;

        while (SystemClock.uptimeMillis() <= endTime) {
            if (getGroupId(seedGroupPosition) == groupIdToMatch) {
                return seedGroupPosition;
            }

            boolean hitLast = last == count - 1;
            boolean hitFirst = first == 0;

            if (hitLast && hitFirst) {
                break;
            }

            // Once one end is reached, only the other direction is searched.
            if (hitFirst || (next && !hitLast)) {
                last++;
                seedGroupPosition = last;
                next = false;
            } else if (hitLast || (!next && !hitFirst)) {
                first--;
                seedGroupPosition = first;
                next = true;
            }
        }
        return RecyclerView.NO_POSITION;
    }


    /**
     * Resolves the given group/child position to the corresponding flat
     * position.
     *
     * @param flatPosition
     * @return the resolved position, or null if it won't resolve to a visible
     * location
     */
    ListPosition resolvePosition(PooledRange flatPosition) {
        // Maps group/child positions to a flat position by binary search on gPos. A child of a
        // collapsed group returns null, since it has no row.
        ArrayList<GroupMetadata> groups = this.groups;
        int groupCount = groups.size();

        int leftIndex = 0;
        int rightIndex = groupCount - 1;
        int midIndex = 0;

        // Nothing expanded: a group's flat position equals its group position.
        if (groupCount == 0) {
            return ListPosition.create(flatPosition.start, flatPosition.type, flatPosition.start, flatPosition.end, null, 0);
        }

        GroupMetadata midGroup = null;

        while (leftIndex <= rightIndex) {
            midIndex = leftIndex + (rightIndex - leftIndex) / 2;
            midGroup = groups.get(midIndex);

            if (flatPosition.start > midGroup.gPos) {
                leftIndex = midIndex + 1;
            } else if (flatPosition.start < midGroup.gPos) {
                rightIndex = midIndex - 1;
            } else if (flatPosition.start == midGroup.gPos) {
                if (flatPosition.type == 2) {
                    return ListPosition.create(midGroup.flPos, flatPosition.type, flatPosition.start, flatPosition.end, midGroup, midIndex);
                } else if (flatPosition.type == 1) {
                    // Child flat position is the group row plus the child index plus one.
                    return ListPosition.create(midGroup.flPos + flatPosition.end + 1, flatPosition.type, flatPosition.start, flatPosition.end, midGroup, midIndex);
                } else {
                    return null;
                }
            }
        }

        if (flatPosition.type != 2) {
            return null;
        }

        /*
         * If we have a group too far midway to the left, i.e., the starting
         * position of the child is to the right of what we're looking for,
         * then the requested position must be the a group between the first
         * and the group we're looking at
         */
        if (leftIndex > midIndex) {
            // Beyond the last child of this midGroup
            midGroup = groups.get(leftIndex - 1);
            // Collapsed group after an expanded one: gPos 3 after gPos 1 ending at 4 gives 4 + 2 =
            // 6.
            return ListPosition.create(midGroup.lastChildFlPos + (flatPosition.start - midGroup.gPos), flatPosition.type, flatPosition.start, flatPosition.end,
                    null, leftIndex);
        } else if (rightIndex < midIndex) {
            // Before the first child of this midGroup
            midGroup = groups.get(rightIndex + 1);
            // Collapsed group before an expanded one: gPos 2 before gPos 4 at flPos 7 gives 7 - 2
            // = 5.
            return ListPosition.create(midGroup.flPos - (midGroup.gPos - flatPosition.start), flatPosition.type, flatPosition.start, flatPosition.end,
                    null, rightIndex + 1);
        }

        return null;
    }

    public long makeChildId(final long groupId, final long childId) {
        // Low 31 bits of the group id go to bits 32 to 62, the top bit marks a child and childId
        // is ORed into the low bits. Example: group 5, child 2 gives 0x8000000500000002. A childId
        // wider than 32 bits or negative overlaps the group bits.
        return (groupId & 0x7FFFFFFFL) << 32 | 0x8000000000000000L | childId;
    }

    public long makeGroupId(final long groupId) {
        // Top bit stays clear, so group ids never equal child ids: group 5 gives
        // 0x0000000500000000. Group ids that differ only above bit 30 give the same id.
        return (groupId & 0x7FFFFFFFL) << 32;
    }

    /**
     * 返回child位置所需的视图类型。
     *
     * @param groupPosition      此组在可见组列表中的（从零开始）位置。
     * @param childPosition      此子级在组中的位置（此组）（从零开始）。
     */
    public int getChildViewType(final int groupPosition, final int childPosition) {
        // Defaults are -2 for children and -1 for groups; overrides must keep the two sets apart
        // or getItemViewType throws.
        return -2;
    }

    public int getGroupViewType(final int groupPosition) {
        return -1;
    }

    /**
     * 返回特定子项的唯一ID。
     *
     * @param groupPosition
     * @param childPosition
     * @return The ID of the child
     */
    public abstract long getChildId(final int groupPosition, final int childPosition);

    public abstract long getGroupId(final int groupPosition);
    // View creation 视图创建

    /**
     * Creates the group view of the requested type.
     *
     * @return A new group view of the requested type
     */
    public abstract VGH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    /**
     * Creates the child view of the requested type.
     *
     * @return A new child view of the requested type
     */
    public abstract VCH onCreateChildViewHolder(ViewGroup parent, int viewType);

    // View binding
    public abstract void onBindGroupViewHolder(VGH groupViewHolder, final int groupPosition, boolean isExpand);

    public abstract void onBindChildViewHolder(VCH childViewHolder, int groupPosition, int childPosition, boolean isLast);

    // Listeners

    /**
     * For internal use. Used to notify when a group is collapsed.
     *
     * @param groupPosition
     */
    public void onGroupCollapsed(final int groupPosition) {

    }

    public void onGroupExpanded(final int groupPosition) {

    }


    protected class GroupDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Positions are rebuilt before the notify so getItemCount is already current when
            // RecyclerView asks.
            updatePositions(true, true);
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            updatePositions(true, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Position data of one expanded group; ordered by gPos. writeToParcel and createFromParcel
     * must keep the same field order.
     */
    static class GroupMetadata implements Parcelable, Comparable<GroupMetadata> {
        static final int REFRESH = -1;

        /**
         * Compact the扁平列表后，为此组呈现的第一个扁平位置（可能已失效）
         * wherever that may end up. Might be {@link #REFRESH}, so always verify.
         */
        int flPos;

        /**
         * Compact the扁平列表后，为此组呈现的最后一个扁平位置（可能已失效）
         */
        int lastChildFlPos;

        /**
         * 该组的实际组位置
         */
        int gPos;

        /**
         * The group ID
         */
        long gId;

        private GroupMetadata() {
        }

        static GroupMetadata obtain(final int flPos, final int lastChildFlPos, final int gPos,
                                    final long gId) {
            GroupMetadata gm = new GroupMetadata();
            gm.flPos = flPos;
            gm.lastChildFlPos = lastChildFlPos;
            gm.gPos = gPos;
            gm.gId = gId;
            return gm;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, int flags) {
            dest.writeInt(flPos);
            dest.writeInt(lastChildFlPos);
            dest.writeInt(gPos);
            dest.writeLong(gId);
        }

        public static final Creator<GroupMetadata> CREATOR = new Creator<GroupMetadata>() {
            @Override
            public GroupMetadata createFromParcel(final Parcel in) {
                final int flPos = in.readInt();
                final int lastChildFlPos = in.readInt();
                final int gPos = in.readInt();
                final long gId = in.readLong();
                return GroupMetadata.obtain(flPos, lastChildFlPos, gPos, gId);
            }

            @Override
            public GroupMetadata[] newArray(final int size) {
                return new GroupMetadata[size];
            }
        };

        @Override
        public int compareTo(final GroupMetadata another) {
            if (another == null) {
                throw new IllegalArgumentException();
            }
            return gPos - another.gPos;
        }
    }

    /**
     * Pooled result of a lookup. Callers recycle it once and must not use it afterwards; recycling
     * also recycles the inner PooledRange.
     */
    public static class ListPosition {
        private static ArrayList<ListPosition> pool = new ArrayList<ListPosition>(
                5);

        public PooledRange flatPosition;
        public GroupMetadata group;
        public int listIndex;

        private ListPosition() {
        }

        private static ListPosition obtain2() {
            synchronized (pool) {
                if (pool.size() > 0) {
                    ListPosition lp = pool.remove(0);
                    lp.clearFields();
                    return lp;
                }
            }
            return new ListPosition();
        }

        static ListPosition create(final int flatListPosition, final int type,
                                   final int groupPosition, final int childPosition, final GroupMetadata metadata,
                                   final int listIndex) {
            ListPosition lp = obtain2();
            // Argument layout: type, start = group position, end = child position, extra = flat
            // position.
            lp.flatPosition = PooledRange.obtain(type, groupPosition, childPosition, flatListPosition);
            lp.group = metadata;
            lp.listIndex = listIndex;
            return lp;
        }

        private void clearFields() {
            if (flatPosition != null) {
                flatPosition.recycle();
                flatPosition = null;
            }
            group = null;
            listIndex = 0;
        }

        public boolean hasGroup() {
            return group != null;
        }

        public void recycle() {
            clearFields();
            synchronized (pool) {
                // At most 5 instances are kept; the rest are left to the garbage collector.
                if (pool.size() < 5) {
                    pool.add(this);
                }
            }
        }
    }
}
