/*
 * Fits the text view's line count to its height: each time its size changes, it sets both the line
 * count and the maximum line count to the number of whole lines that fit, so that no line is cut
 * off partway.
 */
package com.renvozo.app.text.video.widght;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 根据控件高度设置行数,避免文字显示被截断
 */
public class TextViewFixCutOff extends AppCompatTextView {

  public TextViewFixCutOff(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TextViewFixCutOff(Context context, AttributeSet attrs,
                           int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    //高度除以行高
    int maxLines = h / getLineHeight();
    //设置行数和最大行数
    if (maxLines > 0) {
      // Integer division drops any partial line, so a height of 100 with a line height of 30 gives
      // 3 lines. A height smaller than one line gives 0, and the previous line settings are kept.
      setLines(maxLines);
      setMaxLines(maxLines);
    }
  }
}
