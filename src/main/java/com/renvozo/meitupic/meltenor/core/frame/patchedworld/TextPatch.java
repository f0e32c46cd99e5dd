/*
 * Models a text element on a canvas: its content, font, colour, alignment, case rule, size limits
 * and shadow, which it turns into a prepared TextPaint plus a list of wrapped lines or vertical
 * columns held in a TextPaintCache. The builder's build method and setText both lead into
 * resolveDrawEssential. That method derives a font size from the configured heights and caps the
 * line count, then hands off to the horizontal or vertical resolver, which may shrink the paint
 * until the text fits the content box. For types other than COMMON, parseLocationInfoAndSetText
 * fills the text from a date pattern or from weather and place data, falling back to the cached
 * weather when the given object lacks a value, and splices the result into the {@} placeholder of
 * the original text. Case conversion applies only when the language is en_US, and originalText
 * stays as the template while the displayed text changes.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.EssenceEvaluable;
import com.renvozo.library.uxkit.util.codingUtil.FieldDimensions;
import com.renvozo.library.uxkit.util.weather.Weather;

import app.weather.WeatherLoader;
import com.renvozo.pug.core.PugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * 定义画布上的文字图元
 *
 */
@EssenceEvaluable(dimensions = "content")
public class TextPatch extends VisualPatch {

    //region fields&declarations

    private final static String TAG = "TextPatch";

    /**
     * 默认最大文本数
     */
    public final static int DEFAULT_TEXT_MAX_COUNT = 10000;

    /**
     * 提供文本全部大写、全部小写、首字"大写"的功能
     */
    public enum CaseString {

        /**
         * 不做任何转换
         */
        KEEP(0),

        /**
         * 全部大写
         */
        CAPS(1),

        /**
         * 全部小写
         */
        LOWER(2),

        /**
         * 首字大写
         */
        FIRST_CAP(3);

        /**
         * Numeric code that enumOf matches when mapping a stored int back to a constant.
         */
        final int caseInt;

        CaseString(int caseInt) {
            this.caseInt = caseInt;
        }

        /**
         * Linear search over the constants; any unmatched code, such as 7 or -1, yields KEEP
         * rather than failing.
         */
        public static CaseString enumOf(int intPatchType) {
            for (CaseString item : CaseString.values()) {
                if (item.caseInt == intPatchType) {
                    return item;
                }
            }
            return KEEP;
        }
    }

    /**
     * Placeholder in textFormat that parseGeoText replaces with the country text from getAreaText;
     * c2, c3 and c4 below map to province, area and city in the same way.
     */
    private final static String FORMAT_COUNTRY = "c1";

    private final static String FORMAT_PROVINCE = "c2";

    private final static String FORMAT_AREA = "c3";

    private final static String FORMAT_CITY = "c4";

    /**
     * Regex form of the literal {@}: braces are quantifier syntax for String.replaceAll, so they
     * are escaped here, while the contains check in parseLocationInfoToText uses the plain text.
     */
    private final static String REPLACEMENT_TAG = "\\{@\\}";


    /**
     * 水平方向对齐方式
     */
    public enum HorizontalAlign {
        LEFT(0), CENTER(1), RIGHT(2);

        HorizontalAlign(int alignInt) {
            this.alignInt = alignInt;
        }

        final int alignInt;

        /**
         * Unmatched codes fall back to LEFT, the same value the fields use by default.
         */
        public static HorizontalAlign enumOf(int align) {
            for (HorizontalAlign enumItem : HorizontalAlign.values()) {
                if (enumItem.alignInt == align) {
                    return enumItem;
                }
            }
            return LEFT;
        }
    }

    /**
     * 垂直方向对齐方式
     */
    public enum VerticalAlign {
        TOP(0), CENTER(1), BOTTOM(2);

        VerticalAlign(int alignInt) {
            this.alignInt = alignInt;
        }

        final int alignInt;

        /**
         * Unmatched codes fall back to TOP, although the fields default to CENTER.
         */
        public static VerticalAlign enumOf(int align) {
            for (VerticalAlign enumItem : VerticalAlign.values()) {
                if (enumItem.alignInt == align) {
                    return enumItem;
                }
            }
            return TOP;
        }


    }

    /**
     * 文字图元的类型
     */
    public enum TextType {
        COMMON(0),

        DATE(1),

        QTH(2),

        WEATHER(3),

        TEMPERATURE(4);

        TextType(int typeInt) {
            this.typeInt = typeInt;
        }

        final int typeInt;

        /**
         * Unmatched codes fall back to COMMON, which parseLocationInfoToText treats as plain text
         * with nothing to fill in.
         */
        public static TextType enumOf(int intPatchType) {
            for (TextType item : TextType.values()) {
                if (item.typeInt == intPatchType) {
                    return item;
                }
            }
            return COMMON;
        }
    }

    /**
     * Only this exact string turns on case conversion, the English place and weather getters and
     * the English date locale.
     */
    protected final static String LANGUAGE_EN_US = "en_US";

    /**
     * 该模板主要用于 UI 直接显示
     */
    @FieldDimensions(dimensions = "content")
    private String text;

    /**
     * 翻译后的文字
     */
    private String mTranslatedText;

    /**
     * 提供定位（实时根据当前位置）的文字内容的格式。
     * c1->国、c2->省、c3->市（区）、c4->城市（市）
     */
    private String textFormat;


    /**
     * 待更新位置前的原始文本
     * 作用：
     * 1.作为文本更新的基本模板，以输入文本为基准做替换操作
     * 2."textType"为DATE类型时，该特性尤其需要。
     */
    private String originalText;

    /**
     * 文本的语言，为"en_US"时按英文处理
     */
    private String language;

    /**
     * 文本类型
     */
    private TextType textType = TextType.COMMON;

    /**
     * 水平对齐方式，默认水平居左。
     */
    private HorizontalAlign horizontalAlign = HorizontalAlign.LEFT;

    /**
     * 垂直对齐方式，默认居中。
     */
    private VerticalAlign verticalAlign = VerticalAlign.CENTER;

    /**
     * 竖排的标志位
     */
    private boolean isVertical = false;

    /**
     * 是否需要对文本的case做转换
     */
    private CaseString caseString = CaseString.KEEP;

    /**
     * 文字是否可编辑
     */
    private boolean editable = false;

    /**
     * 使用字体的类型
     */
    @FieldDimensions(dimensions = "content")
    private String fontType;

    /**
     * 最大文本高度
     */
    private float maxTextHeight = 0;

    /**
     * 参照{@link TextPatch#maxTextHeight}描述
     */
    private float maxFontSize = 0;

    /**
     * 最小文本高度
     */
    private float minTextHeight = 0;

    /**
     * 参照{@link TextPatch#minTextHeight}描述
     */
    private float minFontSize = 0;

    /**
     * 是否具备阴影效果
     */
    private boolean hasShadow = false;

    /**
     * 阴影偏移，为空时按字号计算默认阴影
     */
    private PointF shadowOffset;

    /**
     * 阴影颜色
     */
    private int shadowColor = Color.TRANSPARENT;

    /**
     * 文字的颜色
     */
    @FieldDimensions(dimensions = "content")
    private int textColor = Color.BLACK;

    /**
     * 文字最大数量，超出需要截断
     */
    private int textMaxCount = DEFAULT_TEXT_MAX_COUNT;

    /**
     * 最大文本行数，必须要根据最小文字尺寸算出来
     */
    public int maxTextLine;


    /**
     * 是否需要加粗
     */
    private boolean fakeBold = false;

    /**
     * 缓存的绘制必要数据
     */
    private TextPaintCache drawTextEssential;

    /**
     * 文本是否经过编辑
     */
    private boolean hasEdit = false;

    /**
     * 文字方向是否从右到左，默认为true
     */
    private boolean isOrientationRTL = true;

    /**
     * Resolves the horizontal text lines, shrinking the text size when the lines
     * exceed the content height.
     */
    private void resolveTextLinesAndSize(TextPaint basePaint, float rateBetweenBaseAndFont, TextPaintCache cachedEssentialData) {
        // Returns without touching the cached lines when there is no paint.
        if (basePaint == null) {
            return;
        }
        float baseTextSize = basePaint.getTextSize();
        // rateBetweenBaseAndFont is font size divided by full line height, so dividing the size by
        // it gives the line pitch in pixels, kept in marginX; marginY is the distance from the
        // line top to the baseline. Example: size 80 at rate 0.8 gives a pitch of 100.
        cachedEssentialData.marginX = baseTextSize / rateBetweenBaseAndFont;
        float originalWidth = getContentWidth();
        float originalHeight = getContentHeight();
        cachedEssentialData.marginY = -basePaint.getFontMetrics().top;

        int workingLines = 0;
        // Number of lines at the current pitch that fit the content height, never below 1, so a
        // box shorter than one line still counts one. Example: height 250 with pitch 100 gives
        // 2.5.
        float maxLines = originalHeight / cachedEssentialData.marginX < 1.0F ? 1.0F : originalHeight / cachedEssentialData.marginX;
        if (cachedEssentialData.lines != null) {
            cachedEssentialData.lines.clear();
        }
        // The cached lines were cleared just above, so empty text leaves nothing to draw.
        String text = this.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }

        List<String> parsedLines = new ArrayList<>();
        // Scanner yields no final empty token after a trailing newline, so one is added below:
        // text "ab" followed by a newline becomes the lines "ab" and "".
        Scanner scanner = new Scanner(text);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            parsedLines.add(line);
        }
        scanner.close();
        if (text.charAt(text.length() - 1) == '\n') {
            parsedLines.add("");
        }

        for (String line : parsedLines) {
            if (!TextUtils.isEmpty(line)) {
                int start = 0;
                int length = line.length();
                do {
                    // breakText measures forward from start to the end of the line and returns how
                    // many chars fit the content width; each chunk is stored with a trailing
                    // space, and wrapping stops once maxTextLine lines exist, even in the middle
                    // of a paragraph.
                    int breakLength = basePaint.breakText(line, start, length, true, originalWidth, null);
                    workingLines++;
                    cachedEssentialData.lines.add(line.substring(start, start + breakLength).concat(" "));
                    start += breakLength;
                } while (start < length && workingLines < maxTextLine);
            } else {
                //Empty line exactly occupy a line.
                workingLines++;
                cachedEssentialData.lines.add(line);
            }

            // Remaining paragraphs are dropped once the line cap computed in resolveDrawEssential
            // is reached.
            if (workingLines >= maxTextLine) {
                break;
            }
        }

        // Shrinks only when the wrapped lines exceed the fitting count; the 0.03 lets a fit such
        // as 2.98 count as 3 lines.
        if (workingLines > (int) (maxLines + 0.03f)) {
            int extraLines = workingLines - (int) maxLines;
            float sizeFactor;
            float drawLines = maxLines;
            if (extraLines > 1) {
                // Headroom beyond the current fit, using integer division: 2 extra lines give 2/3
                // = 0, raised to 0.5; 7 give 2; 20 give 6, capped at 4. A single extra line gives
                // 0.1.
                sizeFactor = Math.max(Math.min(extraLines / 3, 4), 0.5f);
            } else {
                sizeFactor = 0.1f;
            }
            // Target pitch is the height shared by the old fit count plus the headroom, turned
            // back into a font size. Example: height 300, pitch 100 (fit 3), 5 lines, factor 0.5:
            // 300 / 3.5 = 85.7, times rate 0.8 gives 68.6.
            float expectedBaseTextSize = originalHeight / (drawLines + sizeFactor) * rateBetweenBaseAndFont;
            // The lower bound is the smaller of minFontSize and minTextHeight as a font size, so
            // with minFontSize left at 0 the bound is 0.
            expectedBaseTextSize = Math.max(expectedBaseTextSize, Math.min(minFontSize, minTextHeight * rateBetweenBaseAndFont));

            // Re-wraps at the new size; no further pass happens once the computed size equals the
            // current one or the lines fit.
            if (expectedBaseTextSize != baseTextSize) {
                basePaint.setTextSize(expectedBaseTextSize);
                resolveTextLinesAndSize(basePaint, rateBetweenBaseAndFont, cachedEssentialData);
            }
        }
    }

    /**
     * Resolves the vertical text columns one char at a time, shrinking the text size
     * until the text fits the content area or the minimum text height is reached.
     */
    private void resolveVerticalTextLinesAndSize(TextPaint basePaint, float rateBetweenBaseAndFont, TextPaintCache cachedEssentialData) {
        // Column width and character height share the one pitch in marginX, so the text is laid
        // out on a grid of square cells.
        if (basePaint == null) {
            return;
        }
        float baseTextSize = basePaint.getTextSize();
        float originalTextHeight = baseTextSize;
        cachedEssentialData.marginX = originalTextHeight / rateBetweenBaseAndFont;
        float originalWidth = getContentWidth();
        float originalHeight = getContentHeight();

        // maxCol columns across the width and maxRow characters down each column, truncated after
        // a 0.03 tolerance. Example: 200 wide by 300 high at pitch 50 gives 4 columns of 6.
        float limitCol = originalWidth / cachedEssentialData.marginX + 0.03f;
        float limitRow = originalHeight / cachedEssentialData.marginX + 0.03f;

        int maxCol = (int) limitCol;
        int maxRow = (int) limitRow;
        if (cachedEssentialData.lines != null) {
            cachedEssentialData.lines.clear();
        }
        String text = this.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int length = text.length();
        // Cells the text needs, with partial columns padded to full height, so the figure compares
        // directly with maxCol times maxRow.
        int count = getTextCount(text, maxRow);
        if (count <= 0) {
            return;
        }
        // Skipped when the size already equals the minimum as a font size; text that still
        // overflows is then cut off by the column loop instead.
        if (count > maxCol * maxRow && originalTextHeight != minTextHeight * rateBetweenBaseAndFont) {
            // Starting guess is the square cell of which count copies fill the area exactly,
            // turned into a font size and floored. Example: 200 by 300 with 24 cells gives
            // sqrt(2500) = 50, times rate 0.8 gives 40.
            originalTextHeight = Math.max((float) (Math.sqrt(originalHeight * originalWidth / count) * rateBetweenBaseAndFont),
                    Math.max(minFontSize, minTextHeight * rateBetweenBaseAndFont));
            // Steps the size down by 0.1 and rebuilds the grid until the text fits; once it
            // reaches minTextHeight as a font size it is clamped there and the loop ends.
            while (true) {
                cachedEssentialData.marginX = originalTextHeight / rateBetweenBaseAndFont;
                limitCol = originalWidth / cachedEssentialData.marginX + 0.03f;
                limitRow = originalHeight / cachedEssentialData.marginX + 0.03f;
                maxCol = (int) limitCol;
                maxRow = (int) limitRow;
                if (getTextCount(text, maxRow) > maxCol * maxRow) {
                    originalTextHeight -= 0.1f;
                    if (!(originalTextHeight <= minTextHeight * rateBetweenBaseAndFont)) {
                        continue;
                    }
                    originalTextHeight = minTextHeight * rateBetweenBaseAndFont;
                }
                break;
            }

            // Only this branch changes the paint size; marginY is read after it so the baseline
            // offset matches the final size.
            basePaint.setTextSize(originalTextHeight);
        }

        cachedEssentialData.marginY = -basePaint.getFontMetrics().top;
        int workingRdt = 0;
        int i;
        // Each non-newline char fills the current column, a column is stored when it holds maxRow
        // chars, and layout stops once maxCol columns exist.
        for (i = 0; i < length; ++i) {
            char atomicChar = text.charAt(i);
            if (atomicChar != '\n') {
                ++workingRdt;
                if (workingRdt == maxRow) {
                    cachedEssentialData.lines.add(text.substring(i + 1 - workingRdt, i + 1));
                    workingRdt = 0;
                    if (cachedEssentialData.lines.size() >= maxCol) {
                        break;
                    }
                }
            } else {
                // A newline ends a partial column early, but a newline right after a full column
                // adds nothing: with maxRow 2, ab, a newline, then cd gives the columns ab and cd.
                if (workingRdt > 0) {
                    cachedEssentialData.lines.add(text.substring(i - workingRdt, i));
                    workingRdt = 0;
                    if (cachedEssentialData.lines.size() >= maxCol) {
                        break;
                    }
                }

                // A newline at the start, at the end or after another newline gives an empty
                // column, matching the maxRow cells getTextCount charges for it.
                if (i == 0 || i == length - 1 || i > 0 && text.charAt(i - 1) == '\n') {
                    //Empty line exactly occupy a line.
                    cachedEssentialData.lines.add("");
                    if (cachedEssentialData.lines.size() < maxCol) {
                        continue;
                    }
                    break;
                }
            }
        }
        // Flushes the last partial column when room remains; every break above leaves workingRdt
        // at 0, so this adds a column only after the loop reaches the end of the text.
        if (workingRdt > 0 && cachedEssentialData.lines.size() < maxCol) {
            cachedEssentialData.lines.add(text.substring(i - workingRdt, i));
        }
    }


    /**
     * Counts grid cells with the same column rules as resolveVerticalTextLinesAndSize, and null
     * text counts 0. Example with maxRow 2: abc, a newline, then d gives a and b (2), c (3), the
     * newline pads c's column (4), then d (5); a trailing partial column is not padded.
     */
    private static int getTextCount(String text, int maxRow) {
        int textCount = 0;
        int workingRdt;
        int index;
        if (text != null) {
            workingRdt = 0;

            index = 0;

            for (int len = text.length(); index < len; ++index) {
                char atomicChar = text.charAt(index);
                if (atomicChar != '\n') {
                    ++workingRdt;
                    if (workingRdt == maxRow) {
                        workingRdt = 0;
                    }

                    ++textCount;
                } else {
                    if (workingRdt > 0) {
                        // Pads the open partial column up to maxRow cells.
                        textCount += maxRow - workingRdt;
                        workingRdt = 0;
                    }

                    if (index == 0 || index == len - 1 || index > 0 && text.charAt(index - 1) == '\n') {
                        //Empty line exactly occupy a line.
                        textCount += maxRow;
                    }
                }
            }
        }
        return textCount;
    }

    //endregion

    //region Constructor

    /**
     * 此 Builder 非线程安全
     */
    public static class TextPatchBuilder extends VisualPatch.VisualPatchBuilder {

        private String text;

        private String textFormat;

        private String language;

        private TextType textType = TextType.COMMON;

        private HorizontalAlign horizontalAlign = HorizontalAlign.LEFT;

        private VerticalAlign verticalAlign = VerticalAlign.CENTER;

        private boolean isVertical = false;

        private CaseString caseString = CaseString.KEEP;

        private boolean editable;

        private String fontType;

        private float maxTextHeight = 0;

        private float maxFontSize = 0;

        private float minTextHeight = 0;

        private float minFontSize = 0;

        private boolean hasShadow = false;

        /**
         * Defaults to a zero offset rather than null, so built patches take the fixed-radius
         * shadow branch of resolveDrawEssential unless null is passed to setShadowOffset.
         */
        private PointF shadowOffset = new PointF(0, 0);

        private int shadowColor = Color.TRANSPARENT;

        private int textColor = Color.BLACK;

        /**
         * No setter in this builder assigns it, so it keeps the default cap unless changed from
         * elsewhere.
         */
        private int textMaxCount = DEFAULT_TEXT_MAX_COUNT;


        /**
         * The position and size arguments go unchanged to the parent builder.
         */
        public TextPatchBuilder(int xCenterFromLeft, int yCenterFromTop, int width, int height) {
            super(xCenterFromLeft, yCenterFromTop, width, height);
        }

        public TextPatchBuilder(int originCanvasWidth, int originCanvasHeight) {
            super(originCanvasWidth, originCanvasHeight);
        }

        public TextPatchBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public TextPatchBuilder setTextType(TextType textType) {
            this.textType = textType;
            return this;
        }

        public TextPatchBuilder setTextFormat(String textFormat) {
            this.textFormat = textFormat;
            return this;
        }

        public TextPatchBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public TextPatchBuilder setHorizontalAlign(HorizontalAlign horizontalAlign) {
            this.horizontalAlign = horizontalAlign;
            return this;
        }

        public TextPatchBuilder setVerticalAlign(VerticalAlign verticalAlign) {
            this.verticalAlign = verticalAlign;
            return this;
        }

        public TextPatchBuilder setVertical(boolean vertical) {
            isVertical = vertical;
            return this;
        }

        public boolean isVertical2() {
            return this.isVertical;
        }

        public TextPatchBuilder setCaseString(CaseString caseString) {
            this.caseString = caseString;
            return this;
        }

        public TextPatchBuilder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public TextPatchBuilder setFontType(String fontType) {
            this.fontType = fontType;
            return this;
        }

        public TextPatchBuilder setMaxTextHeight(float maxTextHeight) {
            this.maxTextHeight = maxTextHeight;
            return this;
        }

        public TextPatchBuilder setMaxFontSize(float maxFontSize) {
            this.maxFontSize = maxFontSize;
            return this;
        }

        public TextPatchBuilder setMinTextHeight(float minTextHeight) {
            this.minTextHeight = minTextHeight;
            return this;
        }

        public TextPatchBuilder setMinFontSize(float minFontSize) {
            this.minFontSize = minFontSize;
            return this;
        }

        public float getMinFontSize() {
            return this.minFontSize;
        }

        public TextPatchBuilder setHasShadow2(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }

        public TextPatchBuilder setShadowOffset(PointF shadowOffset) {
            this.shadowOffset = shadowOffset;
            return this;
        }

        public TextPatchBuilder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public TextPatchBuilder setTextColor2(int textColor) {
            this.textColor = textColor;
            return this;
        }


        /**
         * Layout runs here so the returned patch already has its paint and lines cached; a zero or
         * negative content size leaves them unresolved.
         */
        @Override
        public TextPatch build() {
            TextPatch patch = new TextPatch(this);
            patch.resolveDrawEssential();
            return patch;
        }
    }

    /**
     * This constructor sets none of the fields declared in this class, so they keep their initial
     * values and the paint cache stays null until resolveDrawEssential runs.
     */
    protected TextPatch(Parcel in) {
        super(in);
    }

    /**
     * As with the parcel constructor, the text fields keep their initial values.
     */
    public TextPatch(VisualPatch visualPatch) {
        super(visualPatch);
    }

    public TextPatch(TextPatchBuilder builder) {
        super(builder);
        // Both take the raw builder text, so neither case conversion nor the textMaxCount cut
        // applies here; originalText keeps this value as the template for {@} replacement.
        this.text = this.originalText = builder.text;
        this.textType = builder.textType;
        this.textFormat = builder.textFormat;

        this.language = builder.language;
        this.horizontalAlign = builder.horizontalAlign;
        this.verticalAlign = builder.verticalAlign;
        this.isVertical = builder.isVertical;
        this.caseString = builder.caseString;
        this.editable = builder.editable;
        this.fontType = builder.fontType;
        this.maxTextHeight = builder.maxTextHeight;
        this.maxFontSize = builder.maxFontSize;
        this.minTextHeight = builder.minTextHeight;
        this.minFontSize = builder.minFontSize;
        this.hasShadow = builder.hasShadow;
        this.shadowOffset = builder.shadowOffset;
        this.shadowColor = builder.shadowColor;
        this.textColor = builder.textColor;
        this.textMaxCount = builder.textMaxCount;
    }

    //endregion

    //region set&get

    public CaseString getCaseString() {
        return caseString;
    }

    /**
     * Returns the text unchanged unless it is non-empty and the language is en_US. FIRST_CAP
     * upper-cases only the first character of the whole string, so hello world becomes Hello
     * world.
     */
    protected String getCaseStringIfNeed(String text) {
        if (!TextUtils.isEmpty(text) && isEnglishText(getLanguage())) {
            if (!caseString.equals(CaseString.KEEP)) {
                switch (caseString) {
                    case CAPS:
                        text = text.toUpperCase();
                        break;
                    case LOWER:
                        text = text.toLowerCase();
                        break;
                    case FIRST_CAP:
                        if (text.length() > 0) {
                            text = text.substring(0, 1).toUpperCase() + text.substring(1);
                        }
                        break;
                    default:
                        //do nothing
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Null until resolveDrawEssential has run at least once.
     */
    public TextPaintCache getDrawTextEssential() {
        return drawTextEssential;
    }

    public String getFontType() {
        return fontType;
    }

    public HorizontalAlign getHorizontalAlign() {
        return horizontalAlign;
    }

    public String getLanguage() {
        return language;
    }

    public float getMaxFontSize() {
        return maxFontSize;
    }

    public float getMaxTextHeight() {
        return maxTextHeight;
    }

    public float getMinTextHeight() {
        return minTextHeight;
    }

    protected String getOriginalText() {
        return originalText;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public PointF getShadowOffset() {
        return shadowOffset;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTextFormat() {
        return textFormat;
    }

    public int getTextMaxCount() {
        return textMaxCount;
    }

    public TextType getTextType() {
        return textType;
    }

    public String getTranslatedText() {
        return mTranslatedText;
    }

    public VerticalAlign getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Set through setHasEdit; when true, parseLocationInfoAndSetText leaves the text alone.
     */
    public boolean hasEdit() {
        return hasEdit;
    }

    public boolean hasShadow() {
        return hasShadow;
    }

    public boolean isEditable() {
        return editable;
    }

    protected boolean isEnglishText(String language) {
        return LANGUAGE_EN_US.equals(language);
    }

    public boolean isFakeBold() {
        return fakeBold;
    }

    public boolean isOrientationRTL() {
        return isOrientationRTL;
    }

    /**
     * True for every type except COMMON, DATE included.
     */
    public boolean isTextMayContainsLocationInfo() {
        return !(this.textType == TextType.COMMON);
    }

    public boolean isVertical() {
        return isVertical;
    }

    public TextPatch setFakeBold(boolean fakeBold) {
        this.fakeBold = fakeBold;
        return this;
    }

    public TextPatch setHasEdit(boolean hasEdit) {
        this.hasEdit = hasEdit;
        return this;
    }

    /**
     * Only the flag changes; the cached paint keeps its previous shadow until resolveDrawEssential
     * runs again.
     */
    public TextPatch setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        return this;
    }

    /**
     * Changing the template changes what later {@} substitutions are built on.
     */
    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    /**
     * Null or empty input stores an empty string. Other text is case-converted first, then cut to
     * textMaxCount when that is positive: a cap of 5 turns abcdefg into abcde. originalText is
     * left as it was, and the layout is rebuilt on every call.
     */
    public TextPatch setText(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = getCaseStringIfNeed(text);
            if (this.textMaxCount > 0 && text.length() > this.textMaxCount) {
                text = text.substring(0, this.textMaxCount);
            }
            this.text = text;
        } else {
            this.text = "";
        }
        resolveDrawEssential();
        return this;
    }

    /**
     * Only the field changes; the cached paint keeps its old colour until resolveDrawEssential
     * runs again.
     */
    public TextPatch setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public void setTranslatedText(String translatedText) {
        mTranslatedText = translatedText;
    }

    //endregion

    //region Transformer

    protected String parseGeoText(Context context, @Nullable Weather weather, boolean enUS) {
        // Builds from textFormat rather than the current text, and returns it as it stands when
        // empty.
        String text = textFormat;
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        // Each code is replaced at every occurrence by the case-converted place text; c4 is
        // handled before c3.
        if (text.contains(FORMAT_COUNTRY)) {
            text = text.replaceAll(FORMAT_COUNTRY, getCaseStringIfNeed(getAreaText(context, weather, FORMAT_COUNTRY, enUS)));
        }
        if (text.contains(FORMAT_PROVINCE)) {
            text = text.replaceAll(FORMAT_PROVINCE, getCaseStringIfNeed(getAreaText(context, weather, FORMAT_PROVINCE, enUS)));
        }
        if (text.contains(FORMAT_CITY)) {
            text = text.replaceAll(FORMAT_CITY, getCaseStringIfNeed(getAreaText(context, weather, FORMAT_CITY, enUS)));
        }
        if (text.contains(FORMAT_AREA)) {
            text = text.replaceAll(FORMAT_AREA, getCaseStringIfNeed(getAreaText(context, weather, FORMAT_AREA, enUS)));
        }

        // Any result containing the earth in any letter case is replaced whole by The Earth.
        if (!TextUtils.isEmpty(text) && text.toLowerCase().contains("the earth")) {
            text = "The Earth";
        }
        return text;
    }

    /**
     * For each code the value from the given weather wins; a null weather or an empty value falls
     * back to WeatherLoader's cached weather, with the _en getters used when isUS is true. Any
     * other code returns null.
     */
    private String getAreaText(Context context, @Nullable Weather weather, String format, boolean isUS) {
        String text = null;
        if (FORMAT_COUNTRY.equals(format)) {
            if (isUS) {
                if (weather != null) {
                    text = weather.getContury_en();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getContury_en();
                }
            } else {
                if (weather != null) {
                    text = weather.getContury();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getContury();
                }
            }
        } else if (FORMAT_PROVINCE.equals(format)) {
            if (isUS) {
                if (weather != null) {
                    text = weather.getProvince_en();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getProvince_en();
                }
            } else {
                if (weather != null) {
                    text = weather.getProvince();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getProvince();
                }
            }
        } else if (FORMAT_AREA.equals(format)) {
            if (isUS) {
                if (weather != null) {
                    text = weather.getArea_en();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getArea_en();
                }
            } else {
                if (weather != null) {
                    text = weather.getArea();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getArea();
                }
            }
        } else if (FORMAT_CITY.equals(format)) {
            if (isUS) {
                if (weather != null) {
                    text = weather.getCity_en();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getCity_en();
                }
            } else {
                if (weather != null) {
                    text = weather.getCity();
                }
                if (TextUtils.isEmpty(text)) {
                    text = WeatherLoader.getCachedWeather(context).getCity();
                }
            }
        }
        return text;
    }

    /**
     * Skips text the user has edited, and skips when no weather is given unless the type is DATE,
     * which needs only the clock. An empty result leaves the current text in place.
     */
    public void parseLocationInfoAndSetText(Context context, @Nullable Weather weather) {
        if (hasEdit) {
            return;
        }
        if (weather == null && !textType.equals(TextType.DATE)) {
            return;
        }

        String text = parseLocationInfoToText(context, weather);
        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }
    }

    protected String parseLocationInfoToText(Context context, @Nullable Weather weather) {
        String text = null;
        boolean isEnglishText = isEnglishText(getLanguage());
        // COMMON leaves the result null, so the caller keeps the existing text.
        switch (textType) {
            case COMMON:
                //Do nothing. Because no parse text place location info.
                break;
            case QTH:
                text = parseGeoText(context, weather, isEnglishText);
                break;
            case DATE:
                text = parseDateTime(weather, isEnglishText);
                break;
            case WEATHER:
                text = parseWeatherText(context, weather, isEnglishText);
                break;
            case TEMPERATURE:
                text = parseTemperatureText(context, weather);
                break;
        }

        if (!TextUtils.isEmpty(text)) {
            String originalText = getOriginalText();
            // When the original text holds {@}, the parsed value is put in at each occurrence, so
            // a template Now {@} with value 21 gives Now 21; without {@} the value replaces the
            // whole text.
            if (!TextUtils.isEmpty(originalText) && originalText.contains("{@}")) {
                text = originalText.replaceAll(REPLACEMENT_TAG, text);
            }
        }
        return text;
    }

    /**
     * textFormat is used as a SimpleDateFormat pattern on the current time, with the English
     * locale for en_US and Chinese otherwise. An invalid pattern throws in the constructor, is
     * logged, and yields null, which the caller treats as no update.
     */
    private String parseDateTime(@Nullable Weather weather, boolean isEnglishText) {
        if (!TextUtils.isEmpty(textFormat)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(textFormat, isEnglishText ? Locale.ENGLISH : Locale.CHINESE);
                return simpleDateFormat.format(new Date());
            } catch (Exception exception) {
                PugLog.recordThrowable(TAG, exception);
            }
        }
        return null;
    }

    /**
     * The given weather's temperature first; the cached weather when the weather is null or its
     * value is empty.
     */
    private String parseTemperatureText(Context context, @Nullable Weather weather) {
        String text = null;
        if (weather != null) {
            text = weather.getTemp();
        }
        if (TextUtils.isEmpty(text)) {
            text = WeatherLoader.getCachedWeather(context).getTemp();
        }
        return text;
    }

    /**
     * Same fallback order as the temperature, picking the English getters when isEnglishText is
     * true.
     */
    private String parseWeatherText(Context context, @Nullable Weather weather, boolean isEnglishText) {
        String text = null;
        if (isEnglishText) {
            if (weather != null) {
                text = weather.getWeather_en();
            }
            if (TextUtils.isEmpty(text)) {
                text = WeatherLoader.getCachedWeather(context).getWeather_en();
            }
        } else {
            if (weather != null) {
                text = weather.getWeather();
            }
            if (TextUtils.isEmpty(text)) {
                text = WeatherLoader.getCachedWeather(context).getWeather();
            }
        }
        return text;
    }

    /**
     * Rebuilds the paint and line cache from the current fields. It also writes back
     * maxTextHeight, minTextHeight and maxTextLine, so repeated calls start from the adjusted
     * values.
     */
    public void resolveDrawEssential() {
        if (drawTextEssential == null) {
            drawTextEssential = new TextPaintCache();
        }
        TextPaint textPaint = drawTextEssential.getBasePaint();
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        // Wipes the size, typeface, alignment and any shadow layer left by an earlier pass on a
        // reused paint.
        textPaint.reset();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setColor(this.textColor);

        // An explicit maxFontSize takes precedence; otherwise maxTextHeight gives the first size.
        float useTextSize = maxFontSize == 0 ? maxTextHeight : maxFontSize;

        textPaint.setTextSize(useTextSize);
        textPaint.setTypeface(FontLoader.getTypeface(BaseApplication.getApplication(), this.fontType));
        float outerWidth = getContentWidth();
        float outerHeight = getContentHeight();

        // A zero or negative content size ends the pass here, before lines are built or a newly
        // made paint is stored in the cache.
        if (outerWidth <= 0 || outerHeight <= 0) {
            return;
        }

        //horizontalAlign
        switch (horizontalAlign) {
            case LEFT:
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case RIGHT:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            case CENTER:
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
        }

        // A missing maximum height becomes the full content height and stays in the field for
        // later passes.
        if (maxTextHeight <= 0) {
            maxTextHeight = outerHeight;
            if (maxFontSize == 0) {
                textPaint.setTextSize(maxTextHeight);
            }
        }

        //firstFontSize & originalScaleRate
        float firstFontSize = textPaint.getTextSize();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Ratio of font size to full line height (bottom minus top of the font metrics), used
        // below to convert between the two. Example: size 100 with top -100 and bottom 25 gives
        // 0.8.
        float originalScaleRate = firstFontSize / (fontMetrics.bottom - fontMetrics.top);


        //maxTextHeight & minTextHeight
        if (isVertical) {
            // The max height may not exceed the box across the lines: width for vertical text,
            // height otherwise. The min height scales by the same factor, so max 200 and min 40 in
            // a box 100 high become 100 and 20.
            if (maxTextHeight > outerWidth) {
                minTextHeight *= (outerWidth / maxTextHeight);
                maxTextHeight = outerWidth;
            }
        } else {
            if (maxTextHeight > outerHeight) {
                minTextHeight *= (outerHeight / maxTextHeight);
                maxTextHeight = outerHeight;
            }
        }

        if (minTextHeight > maxTextHeight) {
            minTextHeight = maxTextHeight;
        }

        //maxTextLine
        if (isVertical) {
            // Line cap from the smallest allowed height, with 0.03 tolerance so 2.99 counts as 3.
            // With minTextHeight 0 the division is infinite and the int cast gives
            // Integer.MAX_VALUE.
            maxTextLine = (int) (outerWidth / minTextHeight + 0.03f);
        } else {
            maxTextLine = (int) (outerHeight / minTextHeight + 0.03f);
        }


        //set font size
        if (maxFontSize == 0) {
            // Turns the max line height into a font size: height 100 at rate 0.8 gives 80.
            textPaint.setTextSize(maxTextHeight * originalScaleRate);
        }

        try {
            if (isVertical) {
                resolveVerticalTextLinesAndSize(textPaint, originalScaleRate, drawTextEssential);
            } else {
                resolveTextLinesAndSize(textPaint, originalScaleRate, drawTextEssential);
            }
        } catch (Exception exception) {
            //解析文本行时可能抛出异常，此时不更新画笔直接返回
            return;
        }

        // Read after the resolvers run, because they may have shrunk the text.
        float secondFontSize = textPaint.getTextSize();

        if (hasShadow) {
            // An explicit offset uses a fixed blur radius of 3; without one the shadow scales with
            // the size, so size 50 gives radius 4.5 and a downward offset of 2.
            if (shadowOffset != null) {
                textPaint.setShadowLayer(3, shadowOffset.x, shadowOffset.y, shadowColor);
            } else {
                float shadowRadio = 0.09f * secondFontSize;
                textPaint.setShadowLayer(shadowRadio, 0, 0.04f * secondFontSize, shadowColor);
            }
        }

        // Storing the paint matters when it was created above rather than taken from the cache.
        drawTextEssential.setBasePaint(textPaint);

    }


    //endregion


    public interface TextPatchPredicate {
        /**
         * Test used to pick out text patches; callers must not pass null.
         */
        boolean matches(@NonNull TextPatch textPatch);
    }
}
