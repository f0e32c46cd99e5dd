/*
 * Drives an ItemTouchHelper for a list. Vertical drags move items only between holders of the same
 * view type and report both adapter positions to OnItemMoveListener. Horizontal swipes on view
 * type 2 holders reveal an action area by scrolling the item view's content rather than
 * translating it. onSelectedChanged records whether the swiped item started open or closed,
 * onChildDraw clamps the scroll between 0 and maxRevealWidth, and clearView settles the item fully
 * open or closed. The large escape velocity and threshold make a completed swipe practically
 * unreachable.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.graphics.Canvas;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项上下拖动与侧滑显示操作区域
 */
public class SwipeActionCallback extends ItemTouchHelper.Callback {
    /**
     * Last dX applied while swiping; read on release to decide whether the item stays open.
     */
    private float lastOffset = 0;//当前偏移量
    /**
     * True during a swipe; set false on release when the item was at least half open, which
     * switches onChildDraw to its settle branch.
     */
    private boolean snapBack = true;
    private boolean closedAtStart = false;//开始滑动时处于关闭状态
    private boolean openAtEnd = false;//开始滑动时处于打开状态

    private SwipeActionCallback.OnItemMoveListener listener;//位置改变监听
    private int activePosition = -1;

    /**
     * Action area width, read from the first type 2 holder drawn and reused for all later ones.
     */
    private int maxRevealWidth = 0;

    public SwipeActionCallback(SwipeActionCallback.OnItemMoveListener listener) {
        this.listener = listener;
    }

    /**
     * 获取操作区域（第二个子视图）宽度
     */
    public int getActionWidth(RecyclerView.ViewHolder viewHolder) {
        ViewGroup viewHolderGroup = (ViewGroup) viewHolder.itemView;

        // Declared layout width of the second child. It is a positive pixel count only when fixed,
        // since MATCH_PARENT and WRAP_CONTENT are negative constants, and a negative value leaves
        // maxRevealWidth to be read again on the next draw.
        return viewHolderGroup.getChildAt(1).getLayoutParams().width;
    }

    //取消选中项
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        //实现滑动的VH
        if (viewHolder instanceof SwipeViewHolder) {
            //只处理类型为2的项
            if (viewHolder.getItemViewType() != 2) {
                return;
            }

            ((SwipeViewHolder) viewHolder).onSwipeReleased();

            //实现动画回弹
            int scrollXTo = viewHolder.itemView.getScrollX();
            // Settles at half the width; e.g. with 200 px, a scroll of 100 opens fully to 200, and
            // 99 closes to 0.
            if (scrollXTo >= maxRevealWidth / 2) {
                viewHolder.itemView.scrollTo(maxRevealWidth, 0);
            } else {
                viewHolder.itemView.scrollTo(0, 0);
            }
        }

    }

    //设置拖拽方向（上下）与滑动方向（左右）
    @Override
    public int getMovementFlags(RecyclerView recycler, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    //禁用长按拖拽
    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts only when ItemTouchHelper.startDrag is called for a holder.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh1, RecyclerView.ViewHolder vh2) {
        //只允许在同类型的项之间移动
        int type1 = vh1.getItemViewType();
        int type2 = vh2.getItemViewType();
        // Returning false rejects the move, so a holder is never moved over one of another type.
        if (type1 != type2) {
            return false;
        }

        // Reports the move and accepts it; the listener must be non-null.
        listener.onItemMove(vh1.getAdapterPosition(), vh2.getAdapterPosition());

        return true;
    }

    //滑动x轴的偏移量
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float actionWidth, float dY, int actionState, boolean isCurrentlyActive) {
        // actionWidth carries ItemTouchHelper's horizontal offset dX, which is negative when
        // dragged left.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            //只有类型为2的项可以侧滑
            if (viewHolder.getItemViewType() != 2) {
                return;
            }

            //当滑动项初始化时
            if (maxRevealWidth <= 0) {
                maxRevealWidth = getActionWidth(viewHolder);
            }

            int offset = viewHolder.itemView.getScrollX();

            // The action area fades as the item opens: scroll 0 gives alpha 1, and 200 of 200
            // gives 0. Type 2 holders must be SubCategoryAdapter.AlbumViewHolder for the cast
            // below.
            float alpha = 1.0f - ((float) offset / (float) maxRevealWidth);
            ((SubCategoryAdapter.AlbumViewHolder) viewHolder).deleteContainer.setAlpha(alpha);

            //初始关闭，向左滑动
            if (actionWidth < 0 && closedAtStart && offset <= maxRevealWidth) {
                // Clamps the drag to the action width; e.g. with 200 px, dX −300 becomes −200, so
                // the scroll tops out at 200.
                if (!(Math.abs(actionWidth) <= maxRevealWidth)) {
                    actionWidth = -maxRevealWidth;
                }

                // After release ItemTouchHelper animates dX back toward 0, and this branch scrolls
                // to the larger of the current scroll and 200 + dX. e.g. released at −150, dX −100
                // gives 100 so the scroll stays 150, then rises to 200 as dX nears 0.
                if (!snapBack) {
                    actionWidth = maxRevealWidth + (int) actionWidth;
                    if (actionWidth > offset) {
                        offset = (int) actionWidth;
                    }
                    viewHolder.itemView.scrollTo(offset, 0);

                } else {
                    viewHolder.itemView.scrollTo(-(int) actionWidth, 0);
                    lastOffset = actionWidth;
                }
            }

            //初始关闭，向右滑动
            else if (actionWidth > 0 && closedAtStart) {
                // Dragging a closed item right keeps it closed.
                viewHolder.itemView.scrollTo(0, 0);
                lastOffset = 0;
            }

            //初始打开，向右滑动
            else if (actionWidth > 0 && openAtEnd && offset >= 0) {
                // Settle branch for an open item; the scroll follows dX, capped at the current
                // scroll.
                if (!snapBack) {
                    if (!(Math.abs(actionWidth) <= Math.abs(offset))) {
                        actionWidth = offset;
                    }
                    viewHolder.itemView.scrollTo((int) actionWidth, 0);

                } else {
                    // While dragging right the scroll shrinks by dX; e.g. 200 px and dX 50 scroll
                    // to 150.
                    if (!(Math.abs(actionWidth) <= maxRevealWidth)) {
                        actionWidth = maxRevealWidth;
                    }
                    viewHolder.itemView.scrollTo(maxRevealWidth - (int) actionWidth, 0);
                    lastOffset = actionWidth;
                }
            }

            //初始打开，向左滑动
            else if (actionWidth < 0 && openAtEnd) {
                // Dragging an open item left keeps it fully open.
                viewHolder.itemView.scrollTo(maxRevealWidth, 0);
                lastOffset = maxRevealWidth;
            }
        } else {
            // Drags use the default translation drawing.
            super.onChildDraw(c, recyclerView, viewHolder, actionWidth, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * 选中状态变化：开始拖动/滑动时记录滑动项的初始状态（打开或关闭）；
     * 回到空闲状态时，若偏移量不小于操作区域宽度的一半，snapBack置为false
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Each new gesture on a type 2 holder resets the swipe state, while other types return
        // before super is called. On release viewHolder is null, and only lastOffset is checked;
        // e.g. width 200 and last dX −150: 150 ≥ 100, so snapBack turns false.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {

            if (viewHolder instanceof SwipeViewHolder) {

                //只处理类型为2的项
                if (viewHolder.getItemViewType() != 2) {
                    return;
                }

                ((SwipeViewHolder) viewHolder).onSwipeStarted();

                //滑动初始化成员变量
                snapBack = true;
                lastOffset = 0;
                closedAtStart = false;
                openAtEnd = false;

                //当前滑动初始化状态
                if (viewHolder.itemView.getScrollX() > 0) {//当前滑动项状态为：打开
                    openAtEnd = true;
                } else {//当前滑动项状态为：关闭
                    closedAtStart = true;
                }
            }

        } else if (Math.abs(lastOffset) >= maxRevealWidth / 2) {
            //距离
            snapBack = false;
        }

        super.onSelectedChanged(viewHolder, actionState);

    }

    //滑动逃逸速度
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Multiplying the default fling velocity by 100 means a fling practically never counts as
        // a swipe.
        return defaultValue * 100;
    }

    //滑动阈值
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // The threshold is a fraction of the item width, so 1.5 requires dragging one and a half
        // widths.
        return 1.5f;
    }

    /**
     * Nothing happens when a swipe completes; items open and close by scrolling only.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    /**
     * Type 2 holders implement this to hear when a swipe gesture starts and when it is released.
     */
    public interface SwipeViewHolder {
        void onSwipeStarted();

        void onSwipeReleased();
    }

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

}
