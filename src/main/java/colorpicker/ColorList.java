/*
 * Shows a list of color beans in a RecyclerView as circular swatches drawn by ColorPickerView. The
 * list is either a horizontal row with a spacing decoration or a grid. The adapter reads the
 * shared colors list and selectedIndex from ColorListBase on every bind, so a change to either
 * shows only after notifyDataSetChanged. A tap stores the item's adapter position as the selection
 * and rebinds every item so only that one shows the thumb. It then reports the bean to the
 * callback.
 */
package colorpicker;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.framework.R;
import com.renvozo.meitupic.modularembellish.CenterLayoutManager;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.library.uxkit.widget.color.ColorPickerView;

import display.DensityUtils;

public class ColorList<T extends AbsColorBean> extends ColorListBase<T> {

    public ColorList(RecyclerView recyclerView, ColorCallback<T> callback) {
        this(recyclerView, callback, true);
    }

    /**
     * whiteHollow is set before the adapter is attached because resolveColor and onBindViewHolder
     * read it. Instance field initializers run before this body, so spacingDecoration and itemSize
     * already exist here.
     */
    public ColorList(RecyclerView recyclerView, ColorCallback<T> callback, boolean whiteHollow) {
        super(callback);
        this.whiteHollow = whiteHollow;
        this.recyclerView = recyclerView;
        this.recyclerView.setFocusable(true);
        layoutManager = new CenterLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500.0F);
        this.recyclerView.setItemViewCacheSize(1);
        this.recyclerView.setLayoutManager(layoutManager);
        adapter = new ColorAdapter();
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addItemDecoration(spacingDecoration);
    }

    public ColorList(RecyclerView recyclerView, ColorCallback<T> callback, int spanCount) {
        this(recyclerView, callback, true, spanCount);
    }

    /**
     * Grid mode adds no spacing decoration and leaves layoutManager null, so scrollToSelected does
     * nothing for lists built this way.
     */
    private ColorList(RecyclerView recyclerView, ColorCallback<T> callback, boolean whiteHollow, int spanCount) {
        super(callback);
        this.whiteHollow = whiteHollow;
        this.recyclerView = recyclerView;
        this.recyclerView.setFocusable(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
        this.recyclerView.setItemViewCacheSize(1);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ColorAdapter();
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public void removeDecoration() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spacingDecoration);
        }
    }

    protected int getItemSpacing() {
        return DensityUtils.dpToPx(13.0F);
    }

    protected int getItemSize() {
        return itemSize;
    }

    private RecyclerView recyclerView;

    boolean whiteHollow = true;
    private CenterLayoutManager layoutManager;
    /**
     * Adds getItemSpacing to the right of every item, and to the left of position 0 only when
     * isFirstItemPadded is true. With the default 13dp, the first swatch starts 13dp in and
     * neighbours are 13dp apart. Subclass overrides of either method change the result here.
     */
    private RecyclerView.ItemDecoration spacingDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int adapterPosition = parent.getChildAdapterPosition(view);
            if (adapterPosition == 0) {
                outRect.left = isFirstItemPadded() ? getItemSpacing() : 0;
            }
            outRect.right = getItemSpacing();
        }
    };

    protected boolean isFirstItemPadded() {
        return true;
    }

    /**
     * A selection of -1 matches no position, so no swatch shows the thumb after the rebind.
     */
    public void clearSelection() {
        selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for grid lists, where layoutManager was never created.
     */
    public void scrollToSelected() {
        if (layoutManager != null) {
            layoutManager.smoothScrollToPosition(recyclerView, null, selectedIndex);
        }
    }

    /**
     * Read only in onCreateViewHolder, so setItemSize affects holders created afterwards, not
     * those already bound. Subclasses that override getItemSize ignore it.
     */
    private int itemSize = DensityUtils.dpToPx(40.0F);

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    private ColorAdapter adapter;

    /**
     * Shared by every holder. NO_POSITION means the tapped view no longer maps to an item, and
     * that tap is ignored. The full rebind moves the thumb to the new item before the callback
     * runs, so the callback sees the updated selectedIndex.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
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

    /**
     * No range check: an index outside the list leaves every thumb hidden.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        adapter.notifyDataSetChanged();
    }

    private class ColorHolder extends RecyclerView.ViewHolder {

        private ColorPickerView colorPicker;

        ColorHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
        }
    }

    // whiteHollow 时白色替换为可见的颜色
    @ColorInt
    private int resolveColor(@ColorInt int color, boolean hollow) {
        // Only pure opaque white is replaced, and only when whiteHollow is set. hollow=true yields
        // the parsed color and hollow=false yields rgb(235,235,235). A red 0xFFFF0000 passes
        // through unchanged.
        if (whiteHollow && color == Color.WHITE) {
            color = hollow ? Color.parseColor("#33A0A3A6") : Color.rgb(235, 235, 235);
        }
        return color;
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorHolder> {

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ColorHolder holder, int position) {

            T color = colors.get(position);

            // The bean's float array is read as red, green and blue in its first three slots, the
            // layout getDefaultColors builds; each float is truncated to int.
            float[] hsv = color.color;

            int rgb = Color.rgb((int) hsv[0], (int) hsv[1], (int) hsv[2]);
            holder.itemView.setTag(position);

            holder.colorPicker.setAddDefaultOutCircleColor(color.getDefaultOutCircleColor());
            // For white under whiteHollow, the swatch is drawn hollow with the two substitute
            // colors while its inner color stays true white.
            holder.colorPicker.setInnerHollow(whiteHollow && rgb == Color.WHITE);
            holder.colorPicker.setColors(resolveColor(rgb, true), resolveColor(rgb, false));

            if (whiteHollow && rgb == Color.WHITE) {
                holder.colorPicker.setInnerColor(rgb);
            }
            holder.colorPicker.setShowThumb(selectedIndex == position);
        }

        @NonNull
        @Override
        public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = View.inflate(parent.getContext(), R.layout.uxkit_widget__color_item, null);
            ColorHolder holder = new ColorHolder(v);
            holder.colorPicker = v.findViewById(R.id.color_picker_view);
            ViewGroup.LayoutParams params = holder.colorPicker.getLayoutParams();
            params.width = getItemSize();
            params.height = getItemSize();
            holder.colorPicker.setLayoutParams(params);
            return holder;
        }
    }
}
