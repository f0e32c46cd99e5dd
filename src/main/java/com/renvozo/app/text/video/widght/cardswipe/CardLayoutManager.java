/*
 * Lays out a RecyclerView as a stack of cards, each one centred in the parent. At most four items
 * (positions 0 to 3) are added on each layout pass. The cards are added from back to front, so
 * position 0 is drawn on top, and the cards behind it shrink, fade and shift downwards. Only the
 * top card gets the touch listener. That listener hands a press to the ItemTouchHelper from the
 * constructor, which starts a swipe on the card's view holder. The touched view's holder is looked
 * up through the RecyclerView from the constructor.
 */
package com.renvozo.app.text.video.widght.cardswipe;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 卡片堆叠布局,最多布局前四张卡片
 */
public class CardLayoutManager extends RecyclerView.LayoutManager{

    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Both collaborators are required, and a null for either one throws NullPointerException right
     * away.
     */
    public CardLayoutManager(@NonNull RecyclerView recyclerView, @NonNull ItemTouchHelper itemTouchHelper) {
        this.recyclerView = requireNonNull(recyclerView);
        this.itemTouchHelper = requireNonNull(itemTouchHelper);
    }

    private <T> T requireNonNull(T t){
        if (t == null){
            throw new NullPointerException();
        }
        return t;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams( RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every attached view goes back to the recycler first, so each pass rebuilds the stack
        // from scratch, and no view is left over from an earlier pass.
        detachAndScrapAttachedViews(recycler);

        int itemCount = getItemCount();
        // Four or more items lay out exactly positions 3 to 0, and the rest are not added at all.
        // Fewer items take the loop below it.
        if (itemCount > 3) {
            // Views added later draw above earlier ones, so counting down leaves position 0 on
            // top.
            for (int position = 3; position >= 0; position--) {
                final View itemView = recycler.getViewForPosition(position);
                addView(itemView);
                measureChildWithMargins(itemView, 0, 0);

                //剩余宽高
                int widthSpace = getWidth() - getDecoratedMeasuredWidth(itemView);
                int heightSpace = getHeight() - getDecoratedMeasuredHeight(itemView);
                // Each card is centred. For example, a parent 1000 wide with a card 800 wide
                // leaves 200 spare, so the card spans 100 to 900.
                layoutDecoratedWithMargins(itemView, widthSpace / 2, heightSpace / 2, widthSpace / 2 + getDecoratedMeasuredWidth(itemView), heightSpace / 2 + getDecoratedMeasuredHeight(itemView));
                // The listener is cleared because a view from the recycler may have been the top
                // card on an earlier pass.
                itemView.setOnTouchListener(null);
                //第四张卡片与第三张重叠
                if (position == 3) {
                    // Position 3 uses the factor of position 2, so it gets scale 0.8, alpha 0.4
                    // and a downward shift of 2/10 of its height. It sits exactly behind the third
                    // card and appears only once that card moves.
                    itemView.setScaleX(1 - (position-1) * 0.1f);
                    itemView.setScaleY(1 - (position-1) * 0.1f);
                    itemView.setAlpha(1 - (position-1) * 0.3f);
                    itemView.setTranslationY((position-1)*itemView.getMeasuredHeight()/10);
                } else if (position > 0) {
                    // Position 1 gets scale 0.9, alpha 0.7 and a shift of 1/10 of its height, and
                    // position 2 gets 0.8, 0.4 and 2/10. The shift uses integer division, so a
                    // height of 505 at position 1 shifts by 50.
                    itemView.setScaleX(1 - position * 0.1f);
                    itemView.setScaleY(1 - position * 0.1f);
                    itemView.setAlpha(1 - position * 0.3f);
                    itemView.setTranslationY(itemView.getMeasuredHeight()*position/10);
                } else {
                    // Only the top card can start a swipe.
                    itemView.setOnTouchListener(touchListener);
                }
            }
        } else {
            // With three or fewer items, every item is stacked, and the highest position here is
            // 2.
            for (int position = itemCount - 1; position >= 0; position--) {
                final View itemView = recycler.getViewForPosition(position);
                addView(itemView);
                measureChildWithMargins(itemView, 0, 0);

                //剩余宽高
                int widthSpace = getWidth() - getDecoratedMeasuredWidth(itemView);
                int heightSpace = getHeight() - getDecoratedMeasuredHeight(itemView);
                layoutDecoratedWithMargins(itemView, widthSpace / 2, heightSpace / 2, widthSpace / 2 + getDecoratedMeasuredWidth(itemView), heightSpace / 2 + getDecoratedMeasuredHeight(itemView));
                if (position > 0) {
                    itemView.setOnTouchListener(null);
                    itemView.setScaleX(1 - position * 0.1f);
                    itemView.setScaleY(1 - position * 0.1f);
                    itemView.setAlpha(1 - position * 0.3f);
                    itemView.setTranslationY(itemView.getMeasuredHeight()*position/10);
                } else {
                    itemView.setOnTouchListener(touchListener);
                }
            }
        }
    }



    /**
     * On a press it starts a swipe through the ItemTouchHelper. It returns false for every event,
     * so the touch is not consumed and still reaches the view.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(v);
            int action = MotionEventCompat.getActionMasked(ev);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    // 手指按下时开始滑动
                    itemTouchHelper.startSwipe(viewHolder);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
}
