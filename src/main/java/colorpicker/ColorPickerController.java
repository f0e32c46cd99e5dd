/*
 * Drives a horizontal RecyclerView of round color swatches whose list and selected index come from
 * ColorListBase. The constructor installs the layout manager, a spacing decoration and an inner
 * adapter. Binding turns each bean's color array into an RGB int, swaps pure white for substitute
 * colors when hollow mode is on, and shows the thumb only on the selected item. A click asks the
 * callback's shouldPick, then moves the selection, scrolls the item to the center, rebinds every
 * row and reports onColorPicked.
 */
package colorpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.library.uxkit.widget.color.ColorPickerView;
import com.renvozo.pug.core.PugLog;

import java.io.InputStream;
import java.util.List;

import display.DensityUtils;
import recycler.RecyclerViewUtils;

/**
 * 颜色列表组件控制类
 * 采用原生RecyclerView实现
 * <p>
 * 使用点击后滚动到居中位置动效
 */
public class ColorPickerController<T extends AbsColorBean> extends ColorListBase<T> {
    /**
     * When true, pure white swatches are drawn hollow with grey substitutes; the public
     * constructor always passes true.
     */
    boolean hollowEnabled = true;

    /**
     * Every holder wires its item view to itemClickListener; that field initializer runs before
     * the constructor body, and holders are created only after it, so the listener is already set.
     */
    private class ColorViewHolder extends RecyclerView.ViewHolder {
        private ColorPickerView colorPickerView;

        ColorViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(itemClickListener);
        }
    }

    /**
     * 列表适配器
     */
    private ColorListAdapter adapter;
    /**
     * 包含的RecyclerView
     */
    private RecyclerView recyclerView;

    /**
     * The first item gets left spacing only when hasLeadingPadding is true, and every item gets
     * right spacing, e.g. 13dp between and after swatches.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == 0) {
                outRect.left = hasLeadingPadding() ? getItemSpacing() : 0;
            }
            outRect.right = getItemSpacing();
        }
    };
    private int itemSize = DensityUtils.dpToPx(40);

    public ColorPickerController(RecyclerView recyclerView, ColorCallback<T> callback) {
        this(recyclerView, callback, true);
    }

    /**
     * Change animations are switched off so the notifyDataSetChanged calls on selection rebind
     * rows without a crossfade.
     */
    ColorPickerController(RecyclerView recyclerView, ColorCallback<T> callback, boolean hollowEnabled) {
        super(callback);
        this.hollowEnabled = hollowEnabled;
        this.recyclerView = recyclerView;
        recyclerView.setFocusable(true);
        recyclerView.setSaveEnabled(false);
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.m(500);
        layoutManager.l(getItemSpacing());
        recyclerView.setItemViewCacheSize(1);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ColorListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
    }

    @ColorInt
    private int resolveEmptyColor(@ColorInt int color, boolean isSelected) {
        // Only exact white is replaced in hollow mode: the selected ring gets #33A0A3A6 and the
        // unselected one rgb(235,235,235); any other color passes through unchanged.
        if (hollowEnabled && color == Color.WHITE) {
            if (isSelected) {
                return Color.parseColor("#33A0A3A6");
            } else {
                return Color.rgb(235, 235, 235);
            }
        }
        return color;
    }


    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * 是否显示item前面首位的padding
     */
    protected boolean hasLeadingPadding() {
        return true;
    }

    protected int getItemSpacing() {
        return DensityUtils.dpToPx(13);
    }

    protected int getItemSize() {
        return itemSize;
    }

    @Override
    public void setColorsAndSelect(List<T> colors, int selectedIndex) {
        super.setColorsAndSelect(colors, selectedIndex);
        // For indices above 3 the list jumps so two items precede the selection, e.g. index 6
        // scrolls to position 4; lower indices stay at the start.
        if (selectedIndex > 3) {
            RecyclerViewUtils.scrollToPosition(recyclerView, selectedIndex - 2);
        }
    }

    /**
     * 功能：闭包的适配器
     */
    private class ColorListAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        @Override
        public int getItemCount() {
            return colors.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ColorPickerController<T>.ColorViewHolder viewHolder, int position) {
            ColorPickerView colorPickerView = viewHolder.colorPickerView;
            AbsColorBean color = colors.get(position);
            // Only the first three entries of the color array are used, each cast to int, so alpha
            // is ignored and fractions are truncated.
            int intColor = Color.rgb((int) color.color[0], (int) color.color[1], (int) color.color[2]);
            viewHolder.itemView.setTag(position);
            colorPickerView.setInnerHollow(hollowEnabled && intColor == Color.WHITE);
            colorPickerView.setColors(resolveEmptyColor(intColor, true), resolveEmptyColor(
                    intColor, false));
            if (hollowEnabled && intColor == Color.WHITE) {
                colorPickerView.setInnerColor(intColor);
            }
            // The thumb is read from the app assets; a missing or unreadable file clears the thumb
            // and logs the message instead of failing the bind.
            if (color.isSupportThumb() && !TextUtils.isEmpty(color.getThumbPath())) {
                try {
                    try (InputStream inputStream = BaseApplication.getApplication().getAssets().open(color.getThumbPath())) {
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        colorPickerView.setThumb(bitmap);
                    }
                } catch (Exception e) {
                    colorPickerView.setThumb(null);
                    PugLog.recordLevel4("RoundColorPickerController", "onBindViewHolder setThumb:" + e.getMessage());
                }
            } else {
                colorPickerView.setThumb(null);
            }

            // Only the row at selectedIndex shows its thumb, which is why selection changes rebind
            // every row.
            colorPickerView.setShowThumb(position == selectedIndex ? true : false);
        }

        @NonNull
        @Override
        public ColorPickerController<T>.ColorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Each swatch is sized square to getItemSize, 40dp unless overridden.
            View view = View.inflate(viewGroup.getContext(), R.layout.uxkit_widget__color_item, null);
            ColorViewHolder holder = new ColorViewHolder(view);
            holder.colorPickerView = view.findViewById(R.id.color_picker_view);
            ViewGroup.LayoutParams params = holder.colorPickerView.getLayoutParams();
            params.width = getItemSize();
            params.height = getItemSize();
            holder.colorPickerView.setLayoutParams(params);
            return holder;
        }
    }

    /**
     * Changes the highlight and rebinds without scrolling and without calling the callback.
     */
    public void setSelectedPosition(int position) {
        this.selectedIndex = position;
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view already removed from the adapter has no position, so the click is ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            T color = colors.get(position);

            // The callback can veto the pick; a false shouldPick leaves selection and scroll
            // untouched.
            if (null != callback && !callback.shouldPick(color, position)) {
                return;
            }

            selectedIndex = position;
            //保持图标居中
            RecyclerViewUtils.scrollToCenter(recyclerView.getLayoutManager(), recyclerView, position);

            //不会ChangeAnimation需要手动刷新
            ViewGroup parent = (ViewGroup) v.getParent();
            // Forces the parent to lay out and redraw because change animations are off.
            parent.requestLayout();
            parent.invalidate();
            adapter.notifyDataSetChanged();

            //回调
            if (null != callback) {
                callback.onColorPicked(color, position);
            }
        }
    };

}
