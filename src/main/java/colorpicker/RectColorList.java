/*
 * Shows the color beans as flat rectangles in a horizontal RecyclerView, marking the selected item
 * with an overlay image and a 1.2x scale. A tap stores the adapter position in selectedIndex,
 * rebinds everything and reports to the callback. Because a scaled item would be covered by
 * neighbours drawn after it, a child drawing order callback moves the selected child to the end of
 * the draw order. That callback relies on each item view's tag holding its adapter position, which
 * is set during binding.
 */
package colorpicker;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;

public class RectColorList<T extends AbsColorBean> extends ColorListBase<T> {

    private RecyclerView recyclerView;
    private RectAdapter adapter;

    private boolean equalWidth;

    private int selectedDrawable;

    public RectColorList(RecyclerView recyclerView, ColorCallback<T> callback) {
        super(callback);
        selectedDrawable = R.drawable.uxkit_widget__color_selected_shape;
        this.recyclerView = recyclerView;
        // Clipping is off so the 1.2x selected item can draw beyond its slot.
        this.recyclerView.setClipChildren(false);
        this.recyclerView.setFocusable(true);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setItemViewCacheSize(1);
        this.recyclerView.setLayoutManager(manager);
        adapter = new RectAdapter();
        this.recyclerView.setAdapter(adapter);

        this.recyclerView.setChildDrawingOrderCallback(drawingOrder);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * NO_POSITION taps are ignored. The full rebind moves the scale and overlay before the
     * callback runs.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                T color = colors.get(position);
                selectedIndex = position;
                ViewGroup parent = (ViewGroup) v.getParent();
                parent.requestLayout();
                parent.invalidate();
                adapter.notifyDataSetChanged();
                if (callback != null) {
                    callback.onColorPicked(color, position);
                }
            }
        }
    };

    // 选中项放到最后绘制，避免放大后被相邻项遮挡
    private RecyclerView.ChildDrawingOrderCallback drawingOrder = new RecyclerView.ChildDrawingOrderCallback() {
        int lastSelectedOrder = -1;

        @Override
        public int onGetChildDrawingOrder(int childCount, int i) {
            View childView = recyclerView.getChildAt(i);
            // Cleared at the start of each drawing pass so a slot from the previous pass is not
            // reused.
            if (i == 0) {
                lastSelectedOrder = -1;
            }
            // The swap applies only while the first visible child's position is at or before the
            // selection. When the selected child appears at slot i it draws last, and the child in
            // the last slot takes slot i instead. For five children showing positions 3 to 7 with
            // 5 selected, slot 2 returns 4 and slot 4 returns 2.
            if (selectedIndex >= 0 && (int) recyclerView.getChildAt(0).getTag() <= selectedIndex) {
                if ((int) childView.getTag() == selectedIndex) {
                    int newIndex = childCount - 1;
                    lastSelectedOrder = i;
                    return newIndex;
                } else if (i == childCount - 1 && lastSelectedOrder >= 0 && lastSelectedOrder <= i) {
                    return lastSelectedOrder;
                }
            }
            return i;
        }
    };

    private class RectHolder extends RecyclerView.ViewHolder {

        private ImageView colorView;
        private ImageView selectedView;

        RectHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(itemClickListener);
        }
    }

    private class RectAdapter extends RecyclerView.Adapter<RectHolder> {

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RectHolder holder, int position) {

            if (equalWidth) {
                ViewGroup.LayoutParams colorParams = holder.colorView.getLayoutParams();
                colorParams.width = ScreenInfo.getInstance().getShortSide() / getItemCount();
                holder.colorView.setLayoutParams(colorParams);

                ViewGroup.LayoutParams selectedParams = holder.selectedView.getLayoutParams();
                selectedParams.width = ScreenInfo.getInstance().getShortSide() / getItemCount();
                holder.selectedView.setLayoutParams(selectedParams);
            }

            T color = colors.get(position);

            float[] hsv = color.color;

            int rgb = Color.rgb((int) hsv[0], (int) hsv[1], (int) hsv[2]);
            holder.itemView.setTag(position);
            holder.colorView.setBackgroundColor(rgb);

            // Unselected items are reset to scale 1 with the overlay hidden, since a recycled
            // holder may still carry the selected state from an earlier bind.
            if (position == selectedIndex) {
                holder.itemView.setScaleX(1.2f);
                holder.itemView.setScaleY(1.2f);
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setScaleX(1.0f);
                holder.itemView.setScaleY(1.0f);
                holder.selectedView.setVisibility(View.GONE);
            }

        }

        @NonNull
        @Override
        public RectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.uxkit_widget__rect_color_item, null);
            RectHolder holder = new RectHolder(v);
            holder.colorView = v.findViewById(R.id.iv_color);
            holder.selectedView = v.findViewById(R.id.iv_color_selected);

            // selectedDrawable is set once in the constructor, so every overlay gets the same
            // background.
            holder.selectedView.setBackgroundResource(selectedDrawable);
            return holder;
        }
    }
}
