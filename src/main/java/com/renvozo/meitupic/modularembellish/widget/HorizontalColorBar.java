/*
 * Shows a horizontally scrolling row of square color swatches built as radio buttons in one
 * RadioGroup, so at most one is checked. The swatches are created in the constructor from
 * getColors, which falls back to a color array resource when the list is empty; each button's id
 * is its list index and its tag is its color int. Checking a swatch tells the listener its color,
 * scrolls it into view if needed and enlarges it, while the swatch that loses the check shrinks
 * back. Selection is set by id or by color and read back through the group's checked id.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.ViewCompat;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;

/**
 * 横向可滚动的颜色button条,目前支持获取颜色列表、默认选中颜色设置和选色监听。
 */
public class HorizontalColorBar extends HorizontalScrollView {

    public HorizontalColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorButtons();
    }

    public HorizontalColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColorButtons();
    }

    private RadioGroup mColorGroup;
    private List<AbsColorBean> mColors = new ArrayList<>();
    private OnColorSelectListener mColorBarListener;

    /**
     * One shared listener for every swatch; it fires both for the newly checked button and for the
     * one that loses the check.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedListener = this::onColorChecked;

    private void onColorChecked(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            if (mColorBarListener != null) {
                Integer color = (Integer) button.getTag();
                mColorBarListener.onColorSelected(button, color);
            }

            //判断是否可见，如当前已处于可见区域中,则无需滚动
            int scrollX = getScrollX();
            int screenWidth = DensityUtils.getScreenWidth();
            int checkedX = (int) button.getX();
            // Visibility is judged against the screen width rather than this view's width, using
            // the button's x inside the scrolled row.
            boolean isVisible = scrollX <= checkedX && checkedX < scrollX + screenWidth;
            if (!isVisible) {
                //防止滚动到屏幕边缘时，减去屏幕宽度的一半
                checkedX = checkedX > screenWidth / 2 ? checkedX - screenWidth / 2 : checkedX;
                // With a 1080 px screen, scrollX 0 and a button at x 1500, the button counts as
                // hidden and the scroll target is 1500 - 540 = 960.
                smoothScrollTo(checkedX, (int) button.getY());
            }
            // The checked swatch grows to 1.3x with higher elevation; clipping is turned off on
            // the bar and the group so the enlarged square can draw past its slot.
            ViewCompat.animate(button)
                    .scaleX(1.3f)
                    .scaleY(1.3f)
                    .translationZ(2f)
                    .setDuration(100)
                    .start();
        } else {
            ViewCompat.animate(button)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(1f)
                    .setDuration(100)
                    .start();
        }
    }

    @SuppressLint("ResourceType")
    protected void initColorButtons() {
        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);

        mColorGroup = new RadioGroup(getContext());
        mColorGroup.setClipChildren(false);
        mColorGroup.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams groupLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addView(mColorGroup, groupLayout);

        List<AbsColorBean> list = getColors();
        for (int i = 0; i < list.size(); i++) {
            int color = list.get(i).getColor();
            RadioButton radioButton = new RadioButton(getContext());
            //去除左边小圆圈
            radioButton.setButtonDrawable(null);
            // Ids start at 0 and equal list positions, which getSelectedColor uses to index the
            // color list.
            radioButton.setId(i);
            radioButton.setTag(color);
            //盒子效果
            radioButton.setBackgroundColor(color);
            int height = DensityUtils.dipToPx(30);
            radioButton.setOnCheckedChangeListener(mCheckedListener);
            mColorGroup.addView(radioButton, i, new LinearLayout.LayoutParams(height, height));
        }
    }

    public void selectColorPosition(int color) {
        View view = mColorGroup.findViewWithTag(color);
        // Looks the swatch up by its color tag; a color with no matching swatch falls back to id
        // 0, the first swatch.
        int checkedId = view == null ? 0 : view.getId();
        checkColorById(checkedId);
    }

    public void checkColorById(int id) {
        mColorGroup.check(id);
    }

    public RadioGroup getColorGroup() {
        return mColorGroup;
    }

    public List<AbsColorBean> getColors() {
        // A null or empty list is replaced by the defaults, so the result is empty only when the
        // resource array is.
        if (mColors == null || mColors.size() == 0) {
            mColors = getDefaultColors();
        }
        return mColors;
    }

    protected List<AbsColorBean> getDefaultColors() {
        TypedArray colorsArray = BaseApplication.getApplication().getResources().obtainTypedArray(R.array.img_select_text_colors);
        List<AbsColorBean> list = new ArrayList<>();
        for (int i = 0; i < colorsArray.length(); i++) {
            // An undefined entry becomes 0; each color is kept as red, green and blue floats, and
            // its alpha is dropped.
            int color = colorsArray.getColor(i, 0);
            list.add(new AbsColorBean(new float[]{Color.red(color), Color.green(color), Color.blue(color)}));
        }
        colorsArray.recycle();
        return list;
    }

    /**
     * 获取当前被选中的颜色值
     *
     * @return 颜色值
     */
    public int getSelectedColor() {
        List<AbsColorBean> list = getColors();
        int selectedId = mColorGroup.getCheckedRadioButtonId();
        // Nothing checked gives -1, and that or any id at or past the list size falls back to
        // index 0, the first color.
        if (selectedId <= 0 || selectedId >= list.size()) {
            selectedId = 0;
        }
        return list.get(selectedId).getColor();
    }

    /**
     * 获取当前被选中的颜色下标
     *
     * @return 选中的颜色下标
     */
    public int getSelectedColorPosition() {
        // Returns -1 while no swatch is checked.
        return mColorGroup.getCheckedRadioButtonId();
    }

    public void setColorBarListener(OnColorSelectListener colorBarListener) {
        this.mColorBarListener = colorBarListener;
    }

    public interface OnColorSelectListener {

        void onColorSelected(CompoundButton radioButton, int color);
    }
}
