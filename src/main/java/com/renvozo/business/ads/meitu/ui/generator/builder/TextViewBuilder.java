/*
 * Builds a TextView with font padding removed, then fills it from the element: text, size in dp,
 * colors, and a line limit chosen by asset type. Type 3 gets one vertically centered line and
 * every other type two, with overflow ellipsized at the end. There is no validation override, so
 * the base accepts any args.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.renvozo.business.ads.core.bean.AdDataBean;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;

/**
 * TextView 构建类
 */
public class TextViewBuilder extends BaseBuilder<TextView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    protected TextView createView(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("TextViewBuilder", "createView() called with: args = [" + args + "]");
        }
        TextView textView = new TextView(args.getContainer()
                .getContext());
        // Without font padding the text height follows the font metrics, so it lines up with the
        // height parsed from position.
        textView.setIncludeFontPadding(false);
        return textView;
    }

    @Override
    protected void initData(TextView textView, BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("TextViewBuilder", "initData() called with: textView = [" + textView +
                    "], args = [" + args + "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        // A null element returns here, leaving an empty TextView that is still added to the
        // container.
        if (elementsBean == null) {
            if (DEBUG) {
                Logger2.d("TextViewBuilder", "currGenerateElementBean is null");
            }
            return;
        }

        String text = elementsBean.text;
        final int fontSize = elementsBean.font_size;
        final int textColor = ActivityUtils.parseColor(elementsBean.text_color);
        final int backgroundColor = ActivityUtils.parseColor(elementsBean.background_color);

        textView.setPadding(0, 0, 0, 0);

        if (DEBUG) {
            Logger2.i("TextViewBuilder", "LineSpacingMultiplier : " +
                    textView.getLineSpacingMultiplier() + "\ngetLineSpacingExtra : " + textView
                    .getLineSpacingExtra());
        }

        if (elementsBean.asset_type == 3) {
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            textView.setMaxLines(2);
        }

        // Applies to both the single-line and the two-line case.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        // Uses dp explicitly, unlike ButtonBuilder, whose setTextSize(float) uses sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // -4352 表示未配置颜色
        if (textColor != -4352) {
            textView.setTextColor(textColor);
        }
        if (backgroundColor != -4352) {
            textView.setBackgroundColor(backgroundColor);
        }
    }
}
