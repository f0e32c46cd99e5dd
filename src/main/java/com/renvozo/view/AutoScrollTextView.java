/*
 * Shows a list of strings one line at a time in a TextSwitcher, sliding each new line up from
 * below while the old one slides out the top. Size, padding, interval, animation length and color
 * come from XML attributes, and makeView builds the TextViews the switcher alternates between.
 * startScrolling drops any pending step and calls showNextText, which, for lists of two or more,
 * shows the next entry and reposts itself after scrollDuration; a one-entry list is shown once
 * without sliding in, and an empty list shows nothing. The setters only change stored values:
 * color and size reach the incoming view at the next step, and a new list takes effect from its
 * first entry.
 */
package com.renvozo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renvozo.framework.R;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;

/**
 * 本地自动上下滚动的TextView
 *
 */
public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {
    /**
     * 用户设置从一个TextView滚动到下一个TextView的间隔
     */
    private int scrollDuration;
    /**
     * 设置TextView滚动动画持续时间
     */
    private int animDuration;
    /**
     * Held in pixels: the XML value is read as a dimension, the 12 fallback is used as raw pixels,
     * and setTextSize converts dp to pixels.
     */
    private float textSize;
    private int textPadding;
    private int textColor;
    private List<String> textList;
    /**
     * Starts at -1 so the first pre-increment in showNextText selects index 0.
     */
    private int currentIndex = -1;
    private Context context;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollTextView);
        textSize = typedArray.getDimension(R.styleable.AutoScrollTextView_textSize, 12);
        textPadding = (int) typedArray.getDimension(R.styleable.AutoScrollTextView_padding, 20);
        scrollDuration = typedArray.getInteger(R.styleable.AutoScrollTextView_scrollDuration, 1500);
        animDuration = typedArray.getInteger(R.styleable.AutoScrollTextView_animDuration, 150);
        textColor = typedArray.getColor(R.styleable.AutoScrollTextView_textColor, Color.BLACK);
        typedArray.recycle();
        textList = new ArrayList<>();

        this.setFactory(this);
        // The incoming line starts 1.5 text heights below its resting place, e.g. 18 px down for a
        // 12 px size, and the outgoing line moves the same distance up.
        Animation in = new TranslateAnimation(0, 0, textSize * 1.5f, 0);
        in.setDuration(animDuration);
        in.setInterpolator(new AccelerateInterpolator());
        Animation out = new TranslateAnimation(0, 0, 0, -textSize * 1.5f);
        out.setDuration(animDuration);
        out.setInterpolator(new AccelerateInterpolator());
        this.setInAnimation(in);
        this.setOutAnimation(out);
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * view.
     */
    private Handler handler = new Handler();
    private Runnable scrollRunnable = () -> showNextText();
    private void showNextText() {
        // A color of 0 is treated as unset and left off the incoming view.
        if (this.textColor != 0) {
            ((TextView) this.getNextView()).setTextColor(textColor);
        }
        if (this.textSize > 0) {
            ((TextView) this.getNextView()).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textList.size() > 1) {
            // The index keeps growing and the modulo wraps it: with 3 entries the indices 0, 1, 2,
            // 3 show entries 0, 1, 2, 0.
            this.setText(textList.get(++currentIndex % textList.size()));
            // Each step schedules the next one, so scrolling runs until stopScrolling removes the
            // pending post.
            handler.postDelayed(scrollRunnable, scrollDuration);
        } else if (textList.size() == 1) {
            // Clearing the in-animation makes a lone entry appear in place instead of sliding in.
            this.setInAnimation(null);
            this.setText(textList.get(0));
        }
    }

    /**
     * 开始滚动
     */
    public void startScrolling() {
        // Removing all pending posts first keeps repeated calls from running two scroll chains at
        // once.
        handler.removeCallbacksAndMessages(null);
        showNextText();
    }

    /**
     * 停止滚动
     */
    public void stopScrolling() {
        // Only cancels the next scheduled step; the line currently shown stays.
        handler.removeCallbacks(scrollRunnable);
    }

    /**
     * 用代码动态生成一个TextView
     *
     * @return 动态生成的TextView
     */
    @Override
    public View makeView() {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(textPadding, textPadding, textPadding, textPadding);
        tv.setTextColor(textColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return tv;
    }

    /**
     * 设置文字颜色
     *
     * @param textColor 文字颜色
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * 设置List
     *
     * @param textList 需要滚动的List
     */
    public void setTextList(List<String> textList) {
        // Keeps the caller's list itself rather than a copy, and does not start scrolling on its
        // own.
        this.textList = textList;
        currentIndex = -1;
    }

    /**
     * 设置字体大小（尺寸单位：dp）
     *
     * @param textSize 字体尺寸
     */
    public void setTextSize(float textSize) {
        // The dp value becomes pixels here because the rest of the class applies textSize with
        // COMPLEX_UNIT_PX.
        this.textSize = DensityUtils.dp2px(textSize);
    }
}
