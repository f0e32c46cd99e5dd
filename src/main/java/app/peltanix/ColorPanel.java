/*
 * Drives a horizontal RecyclerView of color swatches for face-feature categories: a smart-color
 * header at position 0, with the palette after it. setCategory loads the palette array for a
 * category into AbsColorBean RGB triples, fades the list in or hides it, and restores the
 * selection stored for that category. Clicks update selectedIndex, rebind the list, notify the
 * listener, and store the adapter position in the static selectedIndexes map, keyed first by
 * AppConfig.retryLimit and then by category id. A drawing-order callback draws the enlarged
 * selected swatch last, on top of its neighbors.
 */
package app.peltanix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import colorpicker.ColorListBase;

import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.mtxx.global.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorPanel<T extends AbsColorBean> extends ColorListBase<T> {

    /**
     * Category whose palette is shown; the click handlers save selections under this id.
     */
    private long currentCategoryId;//最开始本地为0

    // 根据categoryid保存index
    public static HashMap<Integer, HashMap<Long, Integer>> selectedIndexes = new HashMap<>();//最开始本地为空

    /**
     * Stores an adapter position for a category in the map for the current retryLimit. On first
     * use it creates that map with the four feature categories at 0. Positions include the header,
     * so 0 means the smart-color item.
     */
    public void saveSelectedIndex(Long catId, Integer index) {
        final HashMap<Long, Integer> indexMap = selectedIndexes.get(AppConfig.retryLimit);
        HashMap<Long, Integer> hashMap = indexMap;
        if (indexMap == null) {
            hashMap = new HashMap<>(); //0 1 2 3(ID) 0-0-0-0
            hashMap.put(Category.JALROTRO_FEATURE_FACE.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_EYE.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_EYEBROW.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_MOUTHES.getCategoryId(), 0);
        }

        hashMap.put(catId, index);
        selectedIndexes.put(AppConfig.retryLimit, hashMap);
    }

    /**
     * Returns the stored map for the current retryLimit, or a fresh default with the four features
     * at 0; the default is not stored, so changes to it are lost.
     */
    public HashMap<Long, Integer> getSelectedIndexes() {
        final HashMap<Long, Integer> indexMap = selectedIndexes.get(AppConfig.retryLimit);
        HashMap<Long, Integer> hashMap = indexMap;
        if (indexMap == null) {
            hashMap = new HashMap<>(); //0 1 2 3(ID) 0-0-0-0
            hashMap.put(Category.JALROTRO_FEATURE_FACE.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_EYE.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_EYEBROW.getCategoryId(), 0);
            hashMap.put(Category.JALROTRO_FEATURE_MOUTHES.getCategoryId(), 0);
        }
        return hashMap;
    }

    private RecyclerView recyclerView;
    private ColorAdapter adapter;
    private boolean stretchItems;
    /**
     * Field default; the constructor replaces it with the white variant before any holder is
     * created.
     */
    private int selectedBackground = R.drawable.uxkit_widget__color_selected_shape;

    /**
     * Builds the whole palette from the resource array and returns entry index, counted without
     * the header; an index outside the palette throws IndexOutOfBoundsException.
     */
    public AbsColorBean getColorBean(int index, int res) {

        ArrayList<AbsColorBean> colorBeans = new ArrayList<>();

        final TypedArray typedArray = BaseApplication.getApplication().getResources().
                obtainTypedArray(res);
        for (int i = 0; i < typedArray.length(); i++) {
            // Entries that are not colors read as 0, which splits into red, green and blue of 0.
            final int value = typedArray.getColor(i, 0);
            // Only red, green and blue are kept, as floats from 0 to 255; alpha is dropped.
            final AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(value), Color
                    .green(value), Color.blue(value)});
            colorBeans.add(absColorBean);
        }
        typedArray.recycle();

        return colorBeans.get(index);

    }

    /**
     * Each known feature loads its own palette array and fades the list in, then the stored
     * selection for the category is applied.
     */
    public void setCategory(long categoryId) {
        currentCategoryId = categoryId;
        ArrayList<AbsColorBean> colorBeans = new ArrayList<>();

        // Used when nothing is stored for the category; 0 selects the smart-color header.
        int curIndex = 0;

        if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
            final TypedArray typedArray = BaseApplication.getApplication().getResources().
                    obtainTypedArray(com.renvozo.framework.R.array.img_select_jalrotro_face_colors);
            for (int i = 0; i < typedArray.length(); i++) {
                final int value = typedArray.getColor(i, 0);
                final AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(value), Color
                        .green(value), Color.blue(value)});
                colorBeans.add(absColorBean);
            }
            typedArray.recycle();

            animateVisibility(true);

        } else if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) {

            final TypedArray typedArray = BaseApplication.getApplication().getResources().
                    obtainTypedArray(com.renvozo.framework.R.array.img_select_jalrotro_face_eye_show);
            for (int i = 0; i < typedArray.length(); i++) {
                final int value = typedArray.getColor(i, 0);
                final AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(value), Color
                        .green(value), Color.blue(value)});
                colorBeans.add(absColorBean);
            }
            typedArray.recycle();

            animateVisibility(true);
        } else if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) {

            // 眉毛
            final TypedArray typedArray = BaseApplication.getApplication().getResources().
                    obtainTypedArray(com.renvozo.framework.R.array.img_select_jalrotro_face_eyrbrow_show);
            for (int i = 0; i < typedArray.length(); i++) {
                final int value = typedArray.getColor(i, 0);
                final AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(value), Color
                        .green(value), Color.blue(value)});
                colorBeans.add(absColorBean);
            }
            typedArray.recycle();

            animateVisibility(true);
        } else if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {

            // Mouth colors are loaded only when retryLimit is 11; otherwise the list is hidden at
            // once and an empty palette is set.
            if (AppConfig.retryLimit == 11) {
                final TypedArray typedArray = BaseApplication.getApplication().getResources().
                        obtainTypedArray(com.renvozo.framework.R.array.img_select_jalrotro_face_mouthse);
                for (int i = 0; i < typedArray.length(); i++) {
                    final int value = typedArray.getColor(i, 0);
                    final AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(value), Color
                            .green(value), Color.blue(value)});
                    colorBeans.add(absColorBean);
                }
                typedArray.recycle();

                animateVisibility(true);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
            }

        } else {
            // Unknown categories hide the list and keep colorBeans empty, so the adapter holds
            // only the header.
            recyclerView.setVisibility(View.INVISIBLE);
        }


        // After tapping the third eye color, adapter position 3, returning to the eye category
        // finds 3 here and reselects it.
        final Integer index = getSelectedIndexes().get(categoryId);
        setColorsAndSelect((List) colorBeans, index != null ? index : curIndex);

    }

    /**
     * Sets up a horizontal list with the custom adapter and draw-order callback, selects the
     * header, and fades the list out until setCategory fades it in.
     */
    public ColorPanel(RecyclerView recyclerView, ItemListener<T> itemListener) {
        super(itemListener);

        this.recyclerView = recyclerView;
        // Children may draw outside their bounds, which leaves room for the selected swatch scaled
        // to 1.2x.
        this.recyclerView.setClipChildren(false);
        this.recyclerView.setFocusable(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setItemViewCacheSize(1);
        this.recyclerView.setLayoutManager(layoutManager);

        adapter = new ColorAdapter();
        this.recyclerView.setAdapter(adapter);
        selectedIndex = 0;
        this.recyclerView.setChildDrawingOrderCallback(drawingOrderCallback);


        setStretchItems(true);
        setSelectedBackground(R.drawable.uxkit_widget__color_white_selected_shape);

        animateVisibility(false);
    }

    public void setSelectedBackground(int selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    /**
     * stretch items so that together they fill the screen width
     *
     * @param stretchItems true/false
     */
    public void setStretchItems(boolean stretchItems) {
        this.stretchItems = stretchItems;
    }

    /**
     * Fades in only when the adapter holds at least one color beyond the header; hiding is not
     * conditional.
     */
    public void updateVisibility(boolean visible) {
        if (visible) {
            if (adapter.getItemCount() > adapter.getHeaderCount()) {
                animateVisibility(true);
            }

        } else {
            animateVisibility(false);
        }
    }

    /**
     * Animates alpha over 200 ms. When showing, the view becomes VISIBLE as the animation starts;
     * when hiding, it becomes INVISIBLE at the end, keeping its layout space.
     */
    public void animateVisibility(final boolean visible) {
        if (recyclerView != null) {
            recyclerView.animate()

                    .alpha(visible ? 1 : 0)
                    .setInterpolator(new DecelerateInterpolator(2))
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!visible) {
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (visible) {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }).start();
        }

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
     * Draws the child whose tag equals selectedIndex last. The selected child gets slot childCount
     * - 1, and the child that would have been drawn last takes the slot it left. With five
     * children and the selection at drawing position 1, position 1 returns 4 and position 4
     * returns 1.
     */
    private RecyclerView.ChildDrawingOrderCallback drawingOrderCallback = new RecyclerView.ChildDrawingOrderCallback() {

        // Drawing slot where the selected child was found, handed to the last child later in the
        // same pass.
        int selectedDrawPosition = -1;

        @Override
        public int onGetChildDrawingOrder(int childCount, int childDrawingPosition) {
            View childAt = recyclerView.getChildAt(childDrawingPosition);
            if (selectedIndex >= 0) {
                // Reorders only when the first visible child's adapter position, read from the tag
                // set in onBindViewHolder, is at or before the selection.
                int first = ((int) recyclerView.getChildAt(0).getTag());
                if (first <= selectedIndex) {
                    int tag = (int) childAt.getTag();
                    if (tag == selectedIndex) {
                        selectedDrawPosition = childDrawingPosition;
                        return childCount - 1;
                    }
                    if (childDrawingPosition == childCount - 1) {
                        if (selectedDrawPosition <= childDrawingPosition) {
                            childDrawingPosition = selectedDrawPosition;
                        }
                    }
                }
            }

            return childDrawingPosition;
        }
    };

    /**
     * One header slot at position 0 holds the smart-color item; the color at adapter position p is
     * colors index p - 1.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        @NonNull
        @Override
        @SuppressWarnings("NullableProblems")
        public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            @SuppressLint("InflateParams") View view = View.inflate(parent.getContext(), R.layout.uxkit_widget__jalrotro_color_item, null);
            ColorViewHolder holder = new ColorViewHolder(view);

            holder.colorView = (ImageView) view.findViewById(R.id.iv_color);
            holder.selectedView = (ImageView) view.findViewById(R.id.iv_color_selected);
            holder.selectedView.setBackgroundResource(selectedBackground);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ColorViewHolder holder, final int position) {
            if (stretchItems) {
                ViewGroup.LayoutParams layoutParams = holder.colorView.getLayoutParams();
                // Splits the screen's short side evenly over all items, header included, rounding
                // up; 1080 px over 9 items gives 120 px each.
                int width = (int) Math.ceil((float) ScreenInfo.getInstance().getShortSide() / getItemCount());
                layoutParams.width = width;
                holder.colorView.setLayoutParams(layoutParams);
                layoutParams = holder.selectedView.getLayoutParams();
                layoutParams.width = width;
                holder.selectedView.setLayoutParams(layoutParams);
            }

            // Holders are reused, so the scale and overlay are set both for the selected item and
            // for every other item.
            if (position == selectedIndex) {
                holder.itemView.setScaleX(1.2f);
                holder.itemView.setScaleY(1.2f);
                holder.selectedView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setScaleX(1f);
                holder.itemView.setScaleY(1f);
                holder.selectedView.setVisibility(View.GONE);
            }

            final int viewType = getItemViewType(position);
            // 4097 is the view type getItemViewType returns for the header.
            if (viewType == 4097) {
                holder.colorView.setImageResource(R.drawable.meitu_camera__jalrotro_smart_color_icon);
                holder.colorView.setBackgroundColor(Color.WHITE);
                holder.itemView.setOnClickListener(v -> onSmartColorClick(holder, position, v));
            } else {
                int color = Color.rgb((int) colors.get(position - getHeaderCount()).color[0], (int) colors.get(position - getHeaderCount()).color[1], (int) colors.get(position - getHeaderCount()).color[2]);
                holder.colorView.setBackgroundColor(color);
                holder.itemView.setOnClickListener(colorClickListener);
            }
            // The tag holds the adapter position that drawingOrderCallback reads.
            holder.itemView.setTag(position);
        }

        /**
         * Selecting the header resets selectedIndex to 0, rebinds all items, reports
         * onItemSelected with a null bean and saves the position for the current category.
         */
        private void onSmartColorClick(@NonNull ColorViewHolder holder, int position, View v) {
            selectedIndex = 0;
            ViewGroup animateView = ((ViewGroup) holder.itemView.getParent());
            animateView.requestLayout();
            animateView.invalidate();
            adapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onItemSelected(null, position);
            }
            saveSelectedIndex(currentCategoryId, position);
        }

        @Override
        public int getItemViewType(int position) {
            // the header item is the smart color
            if (position == 0) return 4097;
            return super.getItemViewType(position);
        }

        int getHeaderCount() {
            return 1;
        }

        @Override
        public int getItemCount() {
            // The palette size plus the header, so an empty palette still yields 1.
            return colors.size() + getHeaderCount();
        }
    }

    /**
     * Holds the swatch and selection-overlay views; onBindViewHolder replaces the click listener
     * set in the constructor for each item.
     */
    private class ColorViewHolder extends RecyclerView.ViewHolder {

        private ImageView colorView;
        private ImageView selectedView;

        ColorViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(colorClickListener);
        }
    }


    /**
     * Maps the tapped adapter position to a colors index by removing the header; position 3 picks
     * colors.get(2). It then marks the item selected, rebinds, notifies onItemClick and saves the
     * position. A view with NO_POSITION is ignored.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(v);
            if (childAdapterPosition != RecyclerView.NO_POSITION) {
                T selectedColorBean = colors.get(childAdapterPosition - 1);
                selectedIndex = childAdapterPosition;
                ViewGroup animateView = ((ViewGroup) v.getParent());

                animateView.requestLayout();
                animateView.invalidate();

                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(selectedColorBean, childAdapterPosition);
                }
                saveSelectedIndex(currentCategoryId, childAdapterPosition);
            }
        }
    };

    /**
     * 设置选中的位置，然后设置颜色列表
     */
    @Override
    public void setColorsAndSelect(List<T> colors, int selectedIndex) {
        // The selection is stored before the new list reaches the base class.
        this.selectedIndex = selectedIndex;
        super.setColors(colors);
    }
}
