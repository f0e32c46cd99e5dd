/*
 * An EditText that, on each text change, measures its content with CharCountUtils against a budget
 * of twice maxLength and reports half the count, with the view's width, to an optional
 * CharEditListener. When needCut is set, overflowing text is trimmed to the longest prefix that
 * fits, the cursor is moved to the end and onOverflow is signalled. New settings take effect on
 * the next edit, not on text already shown.
 */
package com.renvozo.mtcommunity.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renvozo.library.uxkit.util.codingUtil.CharCountUtils;

public class CharEditText extends EditText {
    private int maxLength = 10;
    private CharEditListener listener;

    private boolean needCut = true;

    public CharEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit. The setText call inside applyLengthLimit fires this watcher
                // again with text that already fits.
                applyLengthLimit(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    //判断字数限制
    private void applyLengthLimit(String content) {
        // A maxLength of zero or below turns off both the count callback and trimming.
        if (maxLength <= 0) {
            return;
        }
        int maxCharCount = maxLength * 2;
        String text = content;
        int count = CharCountUtils.getCharCount(text, false);

        if (listener != null) {
            // Halves the raw count, rounding up, so a count of 7 reports 4. Width is 0 until the
            // view has been laid out.
            int realCount = (int) Math.ceil(count / 2f);
            listener.onCountChanged(realCount, getWidth());
        }
        // With needCut false the count is still reported, but overlong text is kept as typed.
        if (!needCut || count - maxCharCount <= 0) {
            return;
        }

        // Drops characters from the end, wherever the cursor is, keeping the longest prefix
        // that fits.
        int low = 0;
        // low always names a prefix that fits, the empty one at first. high starts one short of
        // the full length because the whole text is known to overflow. Rounding mid up makes low =
        // mid always progress, and the search relies on a prefix's count never falling as the
        // prefix grows.
        int high = text.length() - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (CharCountUtils.getCharCount(text.substring(0, mid), false) <= maxCharCount) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        text = text.substring(0, low);

        // During a cut the listener gets onCountChanged twice: first with the overflowing count,
        // then, from the re-entrant call, with the trimmed one. onOverflow comes last.
        setText(text);
        setSelection(getText().length());
        if (listener != null) {
            listener.onOverflow();
        }

    }

    /**
     * 设置 字数改变监听
     *
     * @param listener
     */
    public void setCharEditListener(CharEditListener listener) {
        this.listener = listener;
    }

    /**
     * 设置最大长度
     *
     * @param maxLength 最大长度
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * 是否切割内容
     *
     * @param needCut
     */
    public void setNeedCut(boolean needCut) {
        this.needCut = needCut;
    }

    /**
     * 字数限制监听
     */
    public interface CharEditListener {
        /**
         * 超出大小
         */
        public void onOverflow();

        /**
         * 字数改变时候调用
         *
         * @param count 当前字符个数
         * @param width CharEditText的宽度
         */
        public void onCountChanged(int count, int width);
    }
}
