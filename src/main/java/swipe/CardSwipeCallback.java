package swipe;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Swipes the front card of a CardLayoutManager stack left or right: the swiped card goes to the
 * back of the stack, so the texts cycle; while dragging, the cards behind grow towards the front.
 */
public class CardSwipeCallback<T> extends ItemTouchHelper.Callback {

    private final RecyclerView.Adapter<?> adapter;
    private final List<T> items;

    public CardSwipeCallback(RecyclerView.Adapter<?> adapter, List<T> items) {
        this.adapter = adapter;
        this.items = items;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
            @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.add(items.remove(position));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setRotation(0);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            return;
        }
        float ratio = Math.min(1f, Math.abs(dX) / (recyclerView.getWidth() * getSwipeThreshold(viewHolder)));
        viewHolder.itemView.setRotation(15 * dX / Math.max(1, recyclerView.getWidth()));
        int count = recyclerView.getChildCount();
        // Children are added back to front: the last child is the front card.
        for (int i = 0; i < count - 1; i++) {
            int depth = count - 1 - i;
            if (depth > 2) {
                continue;
            }
            android.view.View card = recyclerView.getChildAt(i);
            float scale = 1 - depth * 0.1f + ratio * 0.1f;
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setAlpha(1 - depth * 0.3f + ratio * 0.3f);
            card.setTranslationY((depth - ratio) * card.getMeasuredHeight() / 10);
        }
    }
}
