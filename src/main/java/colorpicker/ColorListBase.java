/*
 * Holds the color beans and the selected position shared by the list widgets, and leaves the
 * RecyclerView and adapter to subclasses through two abstract getters. Each mutator writes colors
 * or selectedIndex, then calls notifyDataSetChanged on getAdapter so the views rebind. The
 * selection-changing ones also scroll getRecyclerView.
 */
package colorpicker;

import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;

import java.util.ArrayList;
import java.util.List;

public abstract class ColorListBase<T extends AbsColorBean> {

    public ColorCallback<T> callback;
    public ItemListener<T> listener;
    protected final List<T> colors = new ArrayList<>();
    /**
     * Starts at 1, not 0, and resetSelection returns to 1; -1 means nothing is selected.
     */
    protected int selectedIndex = 1;

    public ColorListBase(ColorCallback<T> callback) {
        this.callback = callback;
    }

    public ColorListBase(ItemListener<T> listener) {
        this.listener = listener;
    }

    protected abstract RecyclerView getRecyclerView();

    protected abstract RecyclerView.Adapter getAdapter();

    @Nullable
    public T getSelected() {
        // Returns null for -1 or for an index past the end, e.g. the default 1 on a one-item list.
        if (selectedIndex >= 0 && colors.size() > selectedIndex) {
            return colors.get(selectedIndex);
        }
        return null;
    }

    public List<T> getColors() {
        return colors;
    }

    @NonNull
    public List<AbsColorBean> getDefaultColors() {

        // Each resource color is split into red, green and blue floats, the order the adapters
        // read back; a missing entry becomes 0. The TypedArray is recycled after the loop as
        // Android requires.
        final TypedArray ar = BaseApplication
                .getApplication()
                .getResources()
                .obtainTypedArray(R.array.img_select_text_colors);
        final ArrayList<AbsColorBean> colors = new ArrayList<>();

        for (int i = 0; i < ar.length(); i++) {
            final int color = ar.getColor(i, 0);
            colors.add(new AbsColorBean(new float[]{Color.red(color), Color.green(color), Color.blue(color)}));
        }

        ar.recycle();

        return colors;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * selectedIndex is kept, so it may point past a shorter new list.
     */
    public void setColors(List<T> newColors) {
        colors.clear();
        colors.addAll(newColors);
        getAdapter().notifyDataSetChanged();
    }

    public void setColorsAndSelect(List<T> newColors, int index) {
        colors.clear();
        colors.addAll(newColors);
        selectedIndex = index;
        getAdapter().notifyDataSetChanged();
    }

    public void resetSelection() {
        selectIndex(1);
    }

    /**
     * Matches by getColor and stops at the first hit. With select, a miss sets selectedIndex to
     * -1. A hit at index 4 scrolls to 3 so the previous swatch stays in view; index 0 scrolls to
     * 0. The adapter is notified either way.
     */
    public T findColor(@ColorInt int color, boolean select) {
        T find = null;
        int index = -1;

        for (int i = 0; i < colors.size(); i++) {
            T absBean = colors.get(i);
            if (absBean.getColor() == color) {
                find = absBean;
                index = i;
                break;
            }
        }

        if (select) {
            selectedIndex = index;
            if (index >= 0) {
                int slideTo = index > 0 ? (index - 1) : 0;
                getRecyclerView().scrollToPosition(slideTo);
            }
        }

        getAdapter().notifyDataSetChanged();
        return find;
    }

    /**
     * An index at or beyond the list size is ignored without a notify, so resetSelection on a
     * one-item list keeps the old selection.
     */
    public void selectIndex(int index) {
        if (colors.size() > index) {
            selectedIndex = index;
            getRecyclerView().scrollToPosition(selectedIndex);
            getAdapter().notifyDataSetChanged();
        }
    }

    public interface ItemListener<S> {

        void onItemSelected(Object object, int position);

        void onItemClick(S color, int position);
    }

    public interface ColorCallback<S> {
        void onColorPicked(S color, int position);

        boolean shouldPick(S color, int position);
    }

}
