/*
 * Adapts the text builder for a lock-screen layout. Elements span the container width minus a
 * right margin, get a shadow, and are registered on the MtbBaseLayout either as lock text
 * (asset_type 4) or as a title. For description text the string is rebuilt so that at most two
 * lines fit the available width, followed by a link label that LockTextSpan draws smaller and
 * translucent with a stroked arrow. An ellipsis replaces text that does not fit.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.business.ads.core.bean.AdDataBean;

import java.util.Arrays;

import display.DensityUtils;
import layout.AdLayoutParams;
import logging.Logger2;

/**
 *  文本锁屏 构建类
 */
public class LockAdTextViewBuilder extends TextViewBuilder {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Label appended to every description; its length also fixes the range the span covers.
     */
    private static final String LOCK_SCREEN_TEXT_VIEW_LINK_NAME = "\u67e5\u770b\u8be6\u60c5";

    @Override
    protected FrameLayout.LayoutParams getLayoutParams(AdDataBean adDataBean, AdDataBean.ElementsBean elementsBean) {
        // Keeps the parsed x and y margins, then overrides the width; descriptions also drop the
        // parsed height and wrap their content.
        FrameLayout.LayoutParams layoutParams = super.getLayoutParams(adDataBean, elementsBean);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (elementsBean.asset_type == 4) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // 在原有基础上加右边距
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, DensityUtils.dip2px(20.0F)
                , 0);
        return layoutParams;
    }

    @Override
    protected void initData(final TextView textView, final BuilderArgs args) {
        // The base call sets text, size, colors, line limit and ellipsize first; this method then
        // overrides gravity and, for descriptions, replaces the text.
        super.initData(textView, args);

        AdDataBean.ElementsBean elementsBean = args.getElement();
        if (DEBUG) {
            Logger2.d("LockAdTextViewBuilder", "initData() called with elementsBean = [" + elementsBean + "]");
        }

        // With empty text the base setup stays, but the view is not registered on the layout.
        if (elementsBean == null || TextUtils.isEmpty(elementsBean.text)) {
            if (DEBUG) {
                Logger2.d("LockAdTextViewBuilder", "elementsBean is null");
            }
            return;
        }

        textView.setGravity(Gravity.TOP);

        // 为标题和描述统一加上黑色的阴影
        textView.setShadowLayer(10, DensityUtils.dip2pxFloat(2), DensityUtils.dip2pxFloat(2), Color.parseColor(
                "#33000000"));

        if (elementsBean.asset_type == 4) {
            // 设置描述文本
            args.getLayout().setLockText(textView);

            // The available width repeats the layout rule: screen width minus x minus the 20dp
            // right margin. Example: a 1080px screen, x of 40 and 20dp of 60px give 980px.
            AdLayoutParams adLayoutParams = AdLayoutParams.parse(elementsBean.position);
            TextPaint textPaint = textView.getPaint();

            // 设置最大宽度
            int textWidth = DensityUtils.getScreenWidth() - adLayoutParams.getX() - DensityUtils.dip2px(20.0F);
            int fontSize = elementsBean.font_size;
            String rawText = elementsBean.text;
            String strSuffix = "";

            // Carriage returns are stripped so CRLF and LF text split alike; only the first two
            // lines are used below.
            String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");
            final String strEllipsis = "...";

            StringBuilder sbNewText = new StringBuilder();

            TextPaint viewDetailsPaint = new TextPaint(textPaint);
            // The label is measured 2 units smaller than the body. The reserved label space adds
            // up the 17dp gap, the ellipsis, the label width and an arrow allowance that grows
            // with font size.
            viewDetailsPaint.setTextSize(fontSize - 2);
            // "查看详情"与text之间的空隙 + 省略号 width + "查看详情" width + "查看详情"箭头 width
            float viewDetailsLength = DensityUtils.dip2px(17.0F) + textPaint.measureText(strEllipsis) +
                    viewDetailsPaint.measureText(LOCK_SCREEN_TEXT_VIEW_LINK_NAME) +
                    DensityUtils.dip2px(4.6f * (fontSize - 2));

            if (DEBUG) {
                Logger2.d("LockAdTextViewBuilder", " textWidth = " + textWidth
                        + "\n fontSize = " + fontSize
                        + "\n rawTextLines = " + Arrays.toString(rawTextLines)
                        + "\n viewDetailsLength = " + viewDetailsLength
                        + "\n elementsBean = " + elementsBean);
            }

            // 最多处理两行
            for (int i = 0; i < rawTextLines.length && i != 2; i++) {
                String rawLineString = rawTextLines[i];
                float lineWidth = textWidth;
                float lineWidthWithoutViewDetails = lineWidth - viewDetailsLength;
                // 当前这一行的文本不超出预留范围，直接添加即可
                if (textPaint.measureText(rawLineString) <= lineWidthWithoutViewDetails) {
                    // A line that fits with the label space left over is kept whole; a newline
                    // follows only the first of several lines.
                    sbNewText.append(rawLineString);
                    if (rawTextLines.length > 1 && i == 0) {
                        sbNewText.append("\n");
                    }
                } else {
                    // The running width is shared by both character loops below and starts at zero
                    // for each raw line.
                    float widthCumulative = 0.0F;
                    // The first line is wider than a full line, so it is wrapped character by
                    // character into two visual lines; the break after the loop ends all
                    // processing, so a second raw line is dropped.
                    if (!(textPaint.measureText(rawLineString) <= lineWidth) && i != 1) {
                        // 第一行超出整行宽度，折成两行绘制，放不下的部分用省略号代替
                        boolean isNeedNextLine = false;
                        for (int j = 0; j < rawLineString.length(); j++) {
                            char charOfLineText = rawLineString.charAt(j);
                            widthCumulative += textPaint.measureText(String.valueOf(charOfLineText));
                            // Characters stay on the first visual line while there is still room
                            // left for a hyphen.
                            if (widthCumulative <= lineWidth - textPaint.measureText("-")) {
                                sbNewText.append(charOfLineText);
                            } else {
                                // Beyond two lines minus the label space the rest is cut and an
                                // ellipsis is added. Example: textWidth 980 and label space 200
                                // stop at a running width above 1760.
                                if (!(widthCumulative <= textWidth * 2 - viewDetailsLength)) {
                                    strSuffix = strEllipsis;
                                    break;
                                }
                                // The line break is inserted once, at the first character that
                                // overflows; it gets a hyphen only when it falls between two Latin
                                // letters.
                                if (!isNeedNextLine) {
                                    if (isLatinLetter(charOfLineText)
                                            && isLatinLetter(rawLineString.charAt(j - 1))) {
                                        // 拉丁字母加短横线
                                        widthCumulative += textPaint.measureText("-");
                                        sbNewText.append("-\n");
                                    } else {
                                        // 不需要加短横线
                                        sbNewText.append("\n");
                                    }
                                    isNeedNextLine = true;
                                }
                                sbNewText.append(charOfLineText);
                            }
                        }
                        break;
                    }
                    // This is the first of several lines, too wide for the label space but within
                    // a full line, so it is kept whole and the label goes after the second line.
                    if (rawTextLines.length != 1 && i != 1) {
                        sbNewText.append(rawLineString);
                        sbNewText.append("\n");
                    } else {
                        // 需要给"查看详情"预留位置，超出部分用省略号代替
                        for (int j = 0; j < rawLineString.length(); j++) {
                            // This is the last handled line or the only line: it keeps only the
                            // characters that fit before the label space, then always ends with an
                            // ellipsis.
                            char charOfLineText = rawLineString.charAt(j);
                            widthCumulative += textPaint.measureText(String.valueOf(charOfLineText));
                            if (widthCumulative <= lineWidthWithoutViewDetails) {
                                sbNewText.append(charOfLineText);
                            }
                        }
                        strSuffix = strEllipsis;
                    }
                }
            }

            // The suffix and the label are always appended, so the text always ends with the
            // label.
            sbNewText.append(strSuffix);
            sbNewText.append(LOCK_SCREEN_TEXT_VIEW_LINK_NAME);
            if (DEBUG) {
                Logger2.d("LockAdTextViewBuilder", "sbNewText = " + sbNewText.toString());
            }
            // The span covers the last label-length characters, which are exactly the label, so
            // only it is drawn by LockTextSpan.
            SpannableString spannableString = new SpannableString(sbNewText.toString());
            // 为"查看详情"添加自定义样式
            spannableString.setSpan(new LockTextSpan(DensityUtils.dip2px(fontSize - 2), textView, elementsBean.text_color),
                    sbNewText.length() - LOCK_SCREEN_TEXT_VIEW_LINK_NAME.length(), sbNewText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Adds 3dp between lines, matching the layout's wrapped-content height.
            textView.setLineSpacing(DensityUtils.dip2pxFloat(3.0F), 1.0F);
            textView.setText(spannableString);
        } else {
            // 设置标题
            args.getLayout().setLockTitle(textView);
        }
    }

    /**
     * Only ASCII letters count, so accented or other scripts never get a hyphen at a break.
     */
    private boolean isLatinLetter(char charOfLineText) {
        if ((charOfLineText >= 'a' && charOfLineText <= 'z')
                || (charOfLineText >= 'A' && charOfLineText <= 'Z')) {
            return true;
        }

        return false;
    }

    /**
     * 自定义span,实现"查看详情"按钮 以及 描边的效果（"查看详情"后面的箭头图标无法通过普通的ForegroundColorSpan设置）
     */
    public static class LockTextSpan extends ReplacementSpan {

        /**
         * Text size in pixels, used for the label and to scale the arrow.
         */
        private int textSize;

        private String color;

        /**
         * @param textSize px
         * @param textView
         * @param color    颜色字符串
         */
        public LockTextSpan(int textSize, View textView, String color) {
            this.textSize = textSize;
            // Expects "#RRGGBB"; any other form falls back to the default. A valid color keeps its
            // RGB under a fixed alpha, e.g. "#FF8800" becomes "#9DFF8800".
            if (TextUtils.isEmpty(color) || color.length() != 7) {
                this.color = "#99ffffff";
            } else {
                // 加上透明度
                this.color = "#9D" + color.substring(1, color.length());
            }

            // 关闭硬件加速
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {

            // The label is drawn 17dp to the right of x, matching the gap reserved when the lines
            // were measured.
            CharSequence subSequence = text.subSequence(start, end);

            Paint newPaint = new Paint(paint);
            newPaint.setTextSize(textSize);
            newPaint.setColor(Color.parseColor(color));

            //设置 subSequence 居中的纵坐标
            Paint.FontMetricsInt fontMetricsInt = newPaint.getFontMetricsInt();
            float drawX = x + DensityUtils.dip2px(17.0F);
            // Recenters the text vertically: newST1 is the middle of the glyphs around baseline y
            // and newST2 the middle of the line box. Example: y 100, ascent -30, descent 8 give
            // 89; top 60 and bottom 110 give 85; the baseline moves to 96.
            int newST1 = (y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2;
            int newST2 = (top + bottom) / 2;
            canvas.drawText(subSequence.toString(), drawX, y - (newST1 - newST2), newPaint);

            // 绘制箭头
            float arrawTop = newST2 - textSize * 0.35f - DensityUtils.dip2px(0.3f);
            float width = textSize * 0.3f;
            float height = textSize * 0.35f;

            // 箭头的起始点x在文字起点后4.3个字号处
            float arrawStart = drawX + textSize * 4.3f;

            Path path = new Path();
            // 左上角的点
            path.moveTo(arrawStart, arrawTop);
            // 箭头的最右侧的点
            path.lineTo(arrawStart + width, arrawTop + height);
            // 左下角的点
            path.lineTo(arrawStart, arrawTop + textSize * 0.7f);

            // The stroke style is set after the text is drawn, so only the arrow is stroked.
            newPaint.setStrokeWidth(DensityUtils.dip2pxFloat(1));
            newPaint.setStyle(Paint.Style.STROKE);
            newPaint.setAntiAlias(true);
            newPaint.setShadowLayer(10, DensityUtils.dip2pxFloat(8f / 3), DensityUtils.dip2pxFloat(8f / 3), Color.parseColor(
                    "#33000000"));

            canvas.drawPath(path, newPaint);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            CharSequence subSequence = text.subSequence(start, end);
            Paint newPaint = new TextPaint(paint);
            newPaint.setTextSize(textSize);
            int width = (int) newPaint.measureText(subSequence.toString());
            return width;
        }
    }
}
