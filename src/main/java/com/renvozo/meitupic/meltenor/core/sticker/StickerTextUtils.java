/*
 * Lays out and draws the text parts of sticker text bubbles on an Android Canvas. One shared
 * instance, created lazily, holds state that lasts across entities: the last typed text, the
 * pinyin switch and a reusable flip matrix. Setter methods change a piece's text, font, bold,
 * shadow, alpha or color and then lay it out again. When the entity has no background bitmap they
 * go through relayoutPiece and layoutText, which also rebuild the frame; otherwise they call
 * fitTextSize directly. Layout must run before drawing, because draw reads the mDrawTextList,
 * mTextHeight, mTextBaseLine and paint size that layout leaves on each piece. drawEntity,
 * getPieceRects and hitTestPiece all use the same uniform fit of entity space into the view.
 */
package com.renvozo.meitupic.meltenor.core.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.renvozo.library.uxkit.util.codingUtil.MtePatterns;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;

import display.DensityUtils;
import app.font.TypefaceLoader;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import ui.BitmapUtils;

/**
 * 贴纸场景文字相关工具类；
 */
public class StickerTextUtils {
    /**
     * Created on the first getInstance call; because every caller shares this object, pendingText
     * and showPinyin carry over from one entity to the next until reset() is called.
     */
    private static StickerTextUtils instance = null;

    /**
     * Static flag written by every containsChinese call with non-empty content: set to true when
     * that content holds '\n', false otherwise, so it reflects only the most recent check.
     */
    public static boolean hasLineBreak;

    /**
     * Background padding values are converted from dp to pixels once, when the class is loaded.
     * horizontalPadding widens background rects on both sides and shifts left- or right-aligned
     * text inward; verticalPadding trims the top and bottom of each row's background.
     */
    private static final int horizontalPadding = DensityUtils.dpToPxInt(3);
    private static final int verticalPadding = DensityUtils.dpToPxInt(2);
    /**
     * Moves each background rect down by this amount, relative to the line it sits behind.
     */
    private static final int bgInset = DensityUtils.dpToPxInt(0.6f);
    private static final int bgCornerRadius = DensityUtils.dpToPxInt(4);
    /**
     * The shadow radius and offset used when mBgPaint is first created in the draw methods.
     */
    private static final int bgShadowRadius = DensityUtils.dpToPxInt(1.5f);
    private static final int bgShadowOffset = DensityUtils.dpToPxInt(0.1f); //背景的偏移

    // 保存文字输入框的输入结果；
    private String pendingText;

    /**
     * Set by applyTextEntity from the entity and by setPinyinEnabled; layoutText reads it, and a
     * pinyin row is used only when the text is a single line.
     */
    private boolean showPinyin = false;

    /**
     * Reused on each draw that flips the background bitmap, so a new Matrix is not allocated per
     * frame; reset() drops it.
     */
    protected Matrix flipMatrix = null;

    /**
     * Instances come only from getInstance.
     */
    private StickerTextUtils() {

    }

    /**
     * Chooses the text to show, splits it into logical lines and decides whether a pinyin row is
     * needed. If it is, sizing goes to layoutPinyinText. Otherwise it builds a new contentFrame
     * from the scenario's limits, derives the maximum and minimum text heights and lets
     * fitTextSize pick the size and wrap the text. Either way, the entity's width and height end
     * up equal to the piece's frame.
     */
    private void layoutText(TextEntity targetTextEntity, TextEntity.AreaTextEntity textPiece, boolean resetSelectedTextPieceIndex, Context context) {
        // Only a piece with both strings null returns early; empty strings go on and are handled
        // by the fallbacks below.
        if (null == textPiece || textPiece.getDefaultShowText() == null && textPiece.text == null) {
            return;
        }
        String showText;
        // Typed text wins; an empty typed text falls back to the piece's default text.
        if (TextUtils.isEmpty(textPiece.text)) {
            showText = textPiece.getDefaultShowText();
        } else {
            showText = textPiece.text;
        }
        List<String> textLines = new ArrayList<>();
        // Scanner splits on line terminators and does not report a final empty line after a
        // trailing newline, so that line is added back below.
        Scanner sc = new Scanner(showText);
        while (sc.hasNextLine()) {
            String s = sc.nextLine();
            textLines.add(s);
        }
        sc.close();
        // 最后一行是换行符，要增加一个空行；
        if (showText.length() > 0 && showText.charAt(showText.length() - 1) == '\n') {
            // For example, "ab\n" gives ["ab"] from the Scanner, and this adds "" to make two
            // lines.
            textLines.add("");
        }

        // Pinyin applies only with the switch on and exactly one logical line; any multi-line text
        // clears mIsNeedShowPinyin.
        if (showPinyin && textLines.size() == 1) {
            textPiece.mPinyinWords = toPinyin(showText);
            // toPinyin trims and copies non-Han characters unchanged, so a result equal to the
            // trimmed text means no character was converted. "abc" gives "abc" and shows no pinyin
            // row.
            if (TextUtils.isEmpty(textPiece.mPinyinWords) || textPiece.mPinyinWords.equals(showText.trim())) {
                textPiece.mIsNeedShowPinyin = false;
            } else {
                textPiece.mIsNeedShowPinyin = true;
            }
        } else {
            textPiece.mIsNeedShowPinyin = false;
        }

        // Pinyin mode replaces both the frame and the size with those computed in
        // layoutPinyinText.
        if (textPiece.mIsNeedShowPinyin) {
            layoutPinyinText(targetTextEntity, textPiece);
        } else {
            float defaultTextLine;
            // A vertical frame is MAX_BUBBLE_XY tall and scaled down in width by the content
            // ratio; a horizontal frame is the reverse, full width and scaled down in height.
            if (textPiece.isVerticalText) {
                defaultTextLine = targetTextEntity.scenario.getDEFAULT_TEXT_LINE_FOR_VERTICAL();
                textPiece.contentFrame = new RectF(0, 0, targetTextEntity.scenario.getMAX_BUBBLE_XY() * targetTextEntity.scenario.getDEFAULT_CONTENT_RATIO(), targetTextEntity.scenario.getMAX_BUBBLE_XY());
            } else {
                defaultTextLine = targetTextEntity.scenario.getDEFAULT_TEXT_LINE_FOR_HORIZONTAL();
                textPiece.contentFrame = new RectF(0, 0, targetTextEntity.scenario.getMAX_BUBBLE_XY(), targetTextEntity.scenario.getMAX_BUBBLE_XY() * targetTextEntity.scenario.getDEFAULT_CONTENT_RATIO());
            }

            // The maximum text height is the frame height split into the scenario's default line
            // count, and the minimum is half of it. A 300-unit frame with 3 default lines gives
            // max 100 and min 50. For vertical text, fitTextSize later clamps the max to the frame
            // width.
            textPiece.minTextHeight = textPiece.maxTextHeight = textPiece.contentFrame.height() / defaultTextLine;
            textPiece.minTextHeight /= 2.0f;
            // fitTextSize starts at the maximum size and shrinks toward the minimum, filling
            // mDrawTextList as it goes.
            fitTextSize(textPiece);

            float textLineNum = Math.min(defaultTextLine, textPiece.mDrawTextList.size());
            textLineNum = Math.max(1.0f, textLineNum);

            // The entity takes the frame size, so drawEntity's scale fits exactly this frame into
            // the view.
            targetTextEntity.width = textPiece.contentFrame.width();
            targetTextEntity.height = textPiece.contentFrame.height();
        }

    }

    /**
     * Euclidean distance over the components of c1; c2 must have at least as many entries.
     */
    private static double colorDistance(double[] c1, double[] c2) {
        double sum = 0;
        for (int i = 0; i < c1.length; i++) {
            double diff = c1[i] - c2[i];
            sum += diff * diff;
        }

        return Math.sqrt(sum);
    }

    /**
     * Gives the height of a vertical column in which every cell is fontSize tall. Each
     * emoji-pattern match takes one off the char count. For "ab" followed by one two-char emoji,
     * the length is 4 with 1 match, giving 3 × fontSize.
     */
    private float measureTextWidth(String pText, float fontSize) {
        int m = 0;
        int n = 0;
        int nLength = pText.length();
        Matcher mat = MtePatterns.PATTERN_EMOJI_PLUS.matcher(pText);
        while(mat.find()){
            m++;
        }
        // n becomes the number of cells in the column.
        n = nLength - m;
        return  n*fontSize;
    }

    /**
     * Wraps horizontal text to the frame width with the current paint size. If the wrapped lines
     * overflow the frame height, it computes a smaller size and calls itself again. iTime counts
     * the recursion depth so that the shrinking stops, and the caller reads the final size back
     * from the paint.
     */
    private void fitTextSizeByLines(float textPtToPxRatio, TextEntity.AreaTextEntity textPiece, int iTime) {

        if (null == textPiece.mTextPaint) {
            textPiece.mTextPaint = new TextPaint();
        }
        float currentTextSize = textPiece.mTextPaint.getTextSize(); // 像素;
        // textPtToPxRatio is size / (bottom - top) of the font metrics, so this turns the pixel
        // size back into a line height in frame units.
        textPiece.mTextHeight = currentTextSize / textPtToPxRatio;
        // The baseline is placed the metrics' top distance below each line's top.
        textPiece.mTextBaseLine = -textPiece.mTextPaint.getFontMetrics().top;
        // This count is fractional, for example 2.5 when the frame holds two and a half lines.
        float totalLineNum = textPiece.contentFrame.height() / textPiece.mTextHeight;



        if (textPiece.mDrawTextList != null) {
            textPiece.mDrawTextList.clear();
        }
        // If both texts are empty, the method returns with mDrawTextList already cleared, so
        // nothing is drawn for the piece.
        String text = TextUtils.isEmpty(textPiece.text) ? textPiece.getDefaultShowText() : textPiece.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        List<String> textLines = new ArrayList<>();
        Scanner sc = new Scanner(text);
        while (sc.hasNextLine()) {
            String s = sc.nextLine();
            textLines.add(s);
        }
        sc.close();
        // 最后一行是换行符，要增加一个空行；
        if (text.charAt(text.length() - 1) == '\n') {
            // As in layoutText, a trailing newline gets its own empty line here.
            textLines.add("");
        }

        int realTextLines = 0;
        for (String lineText : textLines) {
            // An empty logical line still takes up one draw line, which keeps the blank row when
            // drawing.
            if (TextUtils.isEmpty(lineText)) {
                textPiece.mDrawTextList.add(lineText);
                realTextLines++;
            } else {
                int idx = 0;
                while (idx < lineText.length()) {
                    // breakText counts forward from idx and returns how many chars fit within the
                    // frame width at the current size.
                    int widthCount = textPiece.mTextPaint.breakText(lineText, idx, lineText.length(), true, textPiece.contentFrame.width(), null);
                    textPiece.mDrawTextList.add(lineText.substring(idx, idx + widthCount));
                    idx += widthCount;
                    realTextLines++;

                    // mMaxTextLine comes from fitTextSize and is based on the minimum text height;
                    // wrapped lines beyond it are dropped.
                    if (realTextLines >= textPiece.mMaxTextLine) {
                        break;
                    }
                }
            }


            if (realTextLines >= textPiece.mMaxTextLine) {
                break;
            }


        }
        Logger2.d("gwtest", "textSize:" + currentTextSize + ",textTotalWidth:" + textPiece.mTextPaint.measureText(text) + ",textHeight:" + textPiece.mTextHeight + ",realTextLine:" + realTextLines + ",maxTextLine:" + totalLineNum);
        // The 0.03 tolerance lets a capacity such as 2.98 count as 3 lines. Shrinking happens only
        // when the wrapped count goes past that.
        if (realTextLines > (int) (totalLineNum + 0.03f)) {
            float delta = 0;
            // One extra line shrinks gently (delta 0.1). Larger overflows use diff / 3 in integer
            // math, clamped to between 0.5 and 4. For diff 2, 2/3 is 0, which raises to 0.5; for
            // diff 7 the delta is 2.
            int diff = realTextLines - (int) totalLineNum;
            if (diff > 1) {
                delta = Math.max(Math.min((diff / 3), 4), 0.5f);
            } else {
                delta = 0.1f;
            }

            float newLineNum = totalLineNum + delta;
            // The new size fills the frame with newLineNum lines but never goes below the minimum
            // height. For a 300-high frame with 100-high lines (3 lines) and 5 wrapped lines, the
            // delta is 0.5, so the new line height is 300 / 3.5 ≈ 85.7 units times the ratio.
            float textSize = Math.max(textPiece.contentFrame.height() * 1.0f / newLineNum * textPtToPxRatio, textPiece.minTextHeight * textPtToPxRatio);
            Logger2.d("gwtest", "currentTextSize:" + currentTextSize + "nextTextSize:" + textSize);
            // Recursion ends when the size no longer changes, which happens once the minimum is
            // reached. After 20 rounds it also ends as soon as a round fails to shrink.
            if (textSize == currentTextSize || (iTime >= 20 &&
                    textSize >= currentTextSize)) {
                return;
            } else {
                textPiece.mTextPaint.setTextSize(textSize);
                // Each call wraps the text again from scratch with the new size.
                fitTextSizeByLines(textPtToPxRatio, textPiece, iTime + 1);
            }
        }
    }

    /**
     * Lays vertical text in columns. The text is fit into a grid whose columns are mTextHeight
     * wide and mTextHeight per char tall, shrinking the size if the text needs more cells than the
     * frame holds. It then cuts the text into one string per column in mDrawTextList, up to
     * mMaxTextLine columns.
     */
    private void layoutVerticalText(float textPtToPxRatio, TextEntity.AreaTextEntity textPiece) {
        if (null == textPiece.mTextPaint) {
            textPiece.mTextPaint = new TextPaint();
        }

        float currentTextSize = textPiece.mTextPaint.getTextSize(); // 像素;
        textPiece.mTextHeight = currentTextSize / textPtToPxRatio;
        float contentWidth = textPiece.contentFrame.width();
        float contentHeight = textPiece.contentFrame.height();
        // Grid capacity at the current size: columns across the width, chars down the height, each
        // with the same 0.03 tolerance before truncating.
        int currentXMaxTextLines = (int) (contentWidth / textPiece.mTextHeight + 0.03f);
        int currentYMaxTextLines = (int) (contentHeight / textPiece.mTextHeight + 0.03f);
        if (textPiece.mDrawTextList != null) {
            textPiece.mDrawTextList.clear();
        }
        String text = TextUtils.isEmpty(textPiece.text) ? textPiece.getDefaultShowText() : textPiece.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // countLines gives the number of cells used, including the padding cells left by newlines,
        // for columns of the current length.
        int realTextNum = countLines(text, currentYMaxTextLines);
        if (realTextNum <= 0) {
            return;
        }

        // Shrinking is skipped when the paint is already at the minimum size, since it could go no
        // smaller.
        if (realTextNum > currentXMaxTextLines * currentYMaxTextLines && currentTextSize != (textPiece.minTextHeight * textPtToPxRatio)) {
            // The first guess treats each cell as a square sharing the frame area. A 100 × 300
            // frame needing 60 cells gives sqrt(500) ≈ 22.4 units, converted to pixels with the
            // ratio.
            float textSize = (float) (Math.sqrt(contentWidth * contentHeight / realTextNum) * textPtToPxRatio);
            textSize = Math.max(textSize, textPiece.minTextHeight * textPtToPxRatio);
            while (true) {
                textPiece.mTextHeight = textSize / textPtToPxRatio;
                currentYMaxTextLines = (int) (contentHeight / textPiece.mTextHeight + 0.03f);
                int maxTextLines = (int) (contentWidth / textPiece.mTextHeight + 0.03f);
                // The column length depends on the size, so the cell count is recomputed for each
                // candidate before comparing it to the grid.
                if (countLines(text, currentYMaxTextLines) > maxTextLines * currentYMaxTextLines) {
                    // Steps down by 0.1 px at a time until the text fits or the minimum is
                    // reached.
                    textSize -= 0.1f;
                    if (!(textSize <= textPiece.minTextHeight * textPtToPxRatio)) {
                        continue;
                    }
                    // 已经到了最小字号，不再缩小
                    textSize = textPiece.minTextHeight * textPtToPxRatio;
                }
                // Reached either when the text fits or after clamping to the minimum size.
                textPiece.mTextPaint.setTextSize(textSize);
                break;
            }
        }

        // The baseline is taken after the final size is set, for the draw code to use.
        textPiece.mTextBaseLine = -textPiece.mTextPaint.getFontMetrics().top;

        // Maps each emoji match's start index to its end. get() returns 0 for other indices, and
        // an end index is always above 0.
        SparseIntArray emojiStartPos = new SparseIntArray();
        Matcher mat = MtePatterns.PATTERN_EMOJI_PLUS.matcher(text);
        while (mat.find()) {
            emojiStartPos.put(mat.start(), mat.end());
        }
        int realTextLines = 0;
        int idx = 0;
        int lineTextNum = 0;
        // 当前列可容纳的字符数，emoji占多个字符，需要相应增加；
        int lineCapacity = currentYMaxTextLines;
        while (idx < text.length()) {
            if (text.charAt(idx) == '\n') {
                //如果前面字符不为空，要把当前行加入；
                if (lineTextNum > 0) {
                    // A newline first flushes the chars gathered since the last cut, as one
                    // column.
                    textPiece.mDrawTextList.add(text.substring(idx - lineTextNum, idx));
                    lineTextNum = 0;
                    lineCapacity = currentYMaxTextLines;
                    realTextLines++;
                    if (realTextLines >= textPiece.mMaxTextLine) {
                        break;
                    }
                }

                // These cases match countLines: a newline at the start, at the end, or right after
                // another newline gives an empty column.
                if (idx == 0 || idx == text.length() - 1 || (idx > 0 && text.charAt(idx - 1) == '\n')) {
                    textPiece.mDrawTextList.add("");
                    realTextLines++;
                }
                if (realTextLines >= textPiece.mMaxTextLine) {
                    break;
                }
            } else {
                lineTextNum++;
                // An emoji start raises this column's capacity by one, so its second char does not
                // take a cell. With capacity 3, "a", an emoji and "b" fill one column of 3 cells
                // at idx 3.
                if (emojiStartPos.get(idx) > 0) {
                    lineCapacity++;
                }

                // The column is full. The substring ends at idx inclusive, so with capacity 3,
                // "abcd" cuts "abc" at idx 2.
                if (lineTextNum == lineCapacity) {
                    textPiece.mDrawTextList.add(text.substring(idx - lineTextNum + 1, idx + 1));
                    lineTextNum = 0;
                    lineCapacity = currentYMaxTextLines;
                    realTextLines++;
                    if (realTextLines >= textPiece.mMaxTextLine) {
                        break;
                    }
                }
            }
            idx++;
        }

        // Chars left after the loop form a last column, but only while the column cap has not been
        // reached.
        if (lineTextNum > 0 && textPiece.mDrawTextList.size() < textPiece.mMaxTextLine) {
            textPiece.mDrawTextList.add(text.substring(idx - lineTextNum, idx));
        }
    }

    /**
     * Creates the shared instance on first use; later calls return the same object.
     */
    public static StickerTextUtils getInstance() {
        if (null == instance) {
            instance = new StickerTextUtils();
        }
        return instance;
    }


    /**
     * Converts each character in U+4E00–U+9FA5 to its first listed reading, in lowercase without
     * tone marks, with ü written as the Unicode letter. Readings are separated by single spaces
     * and other characters are copied as they are. "你好a" gives "ni hao a" and "a你" gives "a ni".
     * If any exception occurs, the loop stops and the text built so far is returned.
     */
    public static String toPinyin(String chinese) {
        HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
        pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        // The input is trimmed first, so leading and trailing spaces never appear in the result.
        char[] chineseCharArray = chinese.trim().toCharArray();
        StringBuilder pinyin = new StringBuilder("");
        try {
            for (char chineseChar : chineseCharArray) {
                // Tests one character at a time against the Han range.
                if (Character.toString(chineseChar).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(chineseChar, pinyinFormat);
                    // Adds a space only when the previous output does not already end with one, so
                    // converted characters never get double spaces between them.
                    if (pinyin.length() > 0 && pinyin.charAt(pinyin.length() - 1) != ' ') {
                        pinyin.append(" ");
                    }
                    // Only the first reading of a character with several readings is used.
                    pinyin.append(pinyinArray[0]);
                    pinyin.append(" ");
                } else {
                    pinyin.append(Character.toString(chineseChar));
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops the space left after a final Han character.
        if (pinyin.length() > 0 && pinyin.charAt(pinyin.length() - 1) == ' ') {
            pinyin.deleteCharAt(pinyin.length() - 1);
        }
        return pinyin.toString();
    }

    /**
     * Picks black or white to contrast with a color, using distances in CIE Lab space. Here c1 is
     * the distance to white and c2 the distance to black.
     */
    public static int contrastingColor(int color) {
        double[] b = new double[3];
        ColorUtils.colorToLAB(color, b);

        double[] white = new double[3];
        ColorUtils.colorToLAB(Color.WHITE, white);
        double[] black = new double[3];
        ColorUtils.colorToLAB(Color.BLACK, black);

        double c1 = StickerTextUtils.colorDistance(b, white);
        double c2 = StickerTextUtils.colorDistance(b, black);

        double diff = Math.abs(c2 - c1);

        // Black is returned only when the color is at least as close to white as to black, by a
        // gap whose square is over 1500 (about 38.7 Lab units). White input gives c1 0 and c2
        // about 100, so black. A mid gray with c1 45 and c2 55 gives a gap of 10, so white.
        if (diff * diff > 1500 && !(c2 < c1)) {
            return Color.BLACK;
        }

        return Color.WHITE;
    }

    /**
     * Sets only the left and right of a background rect; callers fill in top and bottom. Left
     * alignment (0) grows from the frame's left edge, right alignment (2) ends at its right edge,
     * and any other value centers the rect.
     */
    private RectF computeBackgroundRect(TextEntity.AreaTextEntity textPiece, RectF contentFrame, float textWidth, float viewWidth) {
        RectF bgRect = new RectF();
        switch (textPiece.align) {
            case 0:
                bgRect.left = contentFrame.left;
                bgRect.right = bgRect.left + textWidth + 2 * horizontalPadding;
                break;
            case 2:
                bgRect.right = contentFrame.right;
                bgRect.left = bgRect.right - horizontalPadding - textWidth - horizontalPadding;
                break;
            default:
                // The centered case measures from x = 0 rather than contentFrame.left. With text
                // width 80, view width 100 and padding 6, the offset is 10 and the rect spans 4 to
                // 96.
                float offset = (viewWidth - textWidth) / 2;
                bgRect.left = offset - horizontalPadding;
                bgRect.right = offset + textWidth + horizontalPadding;
                break;
        }
        return bgRect;
    }

    /**
     * Counts the grid cells that text fills when laid in columns of maxLine chars. Each UTF-16
     * char takes one cell, so a surrogate-pair emoji counts as two. With maxLine 4, "ab\ncd"
     * counts 2, then 2 padding cells, then 2 more, for 6. A null string gives 0.
     */
    private int countLines(String text, int maxLine) {
        if (text == null)
            return 0;

        int lines = 0, column = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline right after a full column adds no padding, since column was already reset
            // to 0.
            if (c == '\n') {
                // Fills the rest of the current partial column with empty cells.
                if (column > 0) {
                    lines += maxLine - column; // 填充空白
                    column = 0;
                }
                // 第一行，最后一行，有两个相邻的\n,都应该计一个空行
                if (i == 0 || i == text.length() - 1 || (i > 0 && text.charAt(i - 1) == '\n')) {
                    lines += maxLine;
                }
            } else {
                column++;
                // Starts a new column after every maxLine chars.
                if (column == maxLine) {
                    column = 0;
                }
                lines++;
            }
        }
        return lines;
    }

    /**
     * Builds the outline paint from a copy of the given paint, so it keeps that paint's size,
     * typeface and alignment. Width and color come from the piece.
     */
    private Paint createStrokePaint(Paint textPaint, boolean compositeMode, TextEntity.AreaTextEntity textPiece) {
        // A new copy is made on every call, so stroke settings never leak into the piece's own
        // paint.
        Paint strokePaint = new TextPaint(textPaint);
        //画空心文字;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((textPiece.textStrokeWidth));
        strokePaint.setColor(textPiece.textStrokeColor);
        // Composite mode, which is the PICTURE_VELNEDOR scenario in the callers, also turns on
        // fake bold for the outline.
        if (compositeMode) {
            strokePaint.setFakeBoldText(true);
        }
        strokePaint.setStrokeJoin(Join.ROUND);
        strokePaint.setStrokeCap(Cap.ROUND);
        // textAlpha is a percentage; 50 gives 127. Setting alpha after the color replaces the
        // stroke color's own alpha.
        int alpha = (int) (textPiece.textAlpha * 1f / 100 * 255);

        strokePaint.setAlpha(alpha);

        // The shadow follows the text size: radius 10% and downward offset 5%.
        if (textPiece.showShadow) {
            final float textSize = strokePaint.getTextSize();
            strokePaint.setShadowLayer(textSize * 0.1f, 0F, textSize * 0.05f, textPiece.shadowColor);
        }
        return strokePaint;
    }

    /**
     * Sizes a single line of characters with a pinyin row under it. The frame is MAX_BUBBLE_XY
     * wide and two default line heights tall. The size is chosen so that whichever is wider, the
     * characters or the pinyin at 0.8 scale, fits that width. The frame's height is then reset to
     * 1.9 line heights at the chosen size.
     */
    private void layoutPinyinText(TextEntity targetTextEntity, TextEntity.AreaTextEntity textPiece) {

        // Without a pinyin string the method returns before changing the frame or the paint.
        if (null == textPiece || TextUtils.isEmpty(textPiece.getDefaultShowText()) && TextUtils.isEmpty(textPiece.text) || TextUtils.isEmpty(textPiece.mPinyinWords)) {
            return;
        }

        float defaultTextLine;
        if (textPiece.isVerticalText) {
            defaultTextLine = targetTextEntity.scenario.getDEFAULT_TEXT_LINE_FOR_VERTICAL();
        } else {
            defaultTextLine = targetTextEntity.scenario.getDEFAULT_TEXT_LINE_FOR_HORIZONTAL();
        }

        // Two default rows tall. This frame holds only until it is replaced at the end with the
        // height for the final size.
        textPiece.contentFrame = new RectF(0, 0, targetTextEntity.scenario.getMAX_BUBBLE_XY(), targetTextEntity.scenario.getMAX_BUBBLE_XY() * (2f / defaultTextLine));
        String text = TextUtils.isEmpty(textPiece.text) ? textPiece.getDefaultShowText() : textPiece.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The starting pixel size is the row height that layoutText's non-pinyin path would use
        // for horizontal text.
        float textHeight = targetTextEntity.scenario.getMAX_BUBBLE_XY() * targetTextEntity.scenario.getDEFAULT_CONTENT_RATIO() / defaultTextLine;

        if (null == textPiece.mTextPaint) {
            textPiece.mTextPaint = new TextPaint();
        }

        textPiece.mTextPaint.setTextSize(textHeight);
        float textSize = textPiece.mTextPaint.getTextSize();
        Paint.FontMetrics fo = textPiece.mTextPaint.getFontMetrics();
        // Pixel size per unit of font line height (bottom - top). Dividing a size by it gives a
        // line height, and multiplying a line height by it gives a size.
        float textPtToPxRatio = textSize / (fo.bottom - fo.top);
        float textTotalWidth = textPiece.mTextPaint.measureText(text);
        float textSizePxToPt = (textSize / textPtToPxRatio);
        float pinyinWidth = textPiece.mTextPaint.measureText(textPiece.mPinyinWords);

        // Widths are normalized to the frame width: 1.0 means exactly MAX_BUBBLE_XY at the
        // starting size.
        textTotalWidth /= targetTextEntity.scenario.getMAX_BUBBLE_XY();
        float textSizeScale = textSizePxToPt / textHeight;

        // textSizeScale is line height over the starting size. The text width is raised to at
        // least this, so very short text does not produce an oversized font.
        if (!(textTotalWidth > textSizeScale)) {
            textTotalWidth = textSizeScale;
        }

        // Measuring at full size and multiplying by 0.8 gives the pinyin width at 0.8 size, since
        // width scales with size.
        pinyinWidth = pinyinWidth * 0.8f / targetTextEntity.scenario.getMAX_BUBBLE_XY();

        float textSizePxToPtPinyin = (textSizePxToPt * 0.8f);
        float pinyinSizeScale = textSizePxToPtPinyin / textHeight;

        // When the pinyin row is the wider one, it limits the size; otherwise the characters do.
        if (textTotalWidth < pinyinWidth || textTotalWidth < pinyinSizeScale) {
            float pinyinScale = pinyinWidth > pinyinSizeScale ? pinyinWidth : pinyinSizeScale;
            // Scales the pinyin line height so its row fills the width. A normalized pinyin width
            // of 1.5 shrinks the line height to two-thirds before converting it to pixels.
            textSize = textSizePxToPtPinyin / pinyinScale * textPtToPxRatio;
            while (true) {
                textPiece.mTextPaint.setTextSize(textSize);
                float len = textPiece.mTextPaint.measureText(textPiece.mPinyinWords);
                if (len > targetTextEntity.scenario.getMAX_BUBBLE_XY()) {
                    textSize -= 0.1f;
                } else {
                    // The size that fits the pinyin row is the pinyin size, so dividing by 0.8
                    // gives the size for the characters above it.
                    textSize /= 0.8f;
                    break;
                }
            }
        } else {
            // Scales the size inversely to the normalized width. Text twice as wide as the frame
            // gets half the line height. The loop below then trims 0.1 px at a time until the
            // measured width fits.
            textSize = textSizePxToPt / textTotalWidth * textPtToPxRatio;
            while (true) {
                textPiece.mTextPaint.setTextSize(textSize);
                float len = textPiece.mTextPaint.measureText(text);
                if (len > targetTextEntity.scenario.getMAX_BUBBLE_XY()) {
                    textSize -= 0.1f;
                } else {
                    break;
                }
            }
        }
        // Paint alignment follows the piece's align code; drawPinyinPiece picks its x position to
        // suit it.
        switch (textPiece.align) {
            case 0:
                textPiece.mTextPaint.setTextAlign(Align.LEFT);
                break;
            case 2:
                textPiece.mTextPaint.setTextAlign(Align.RIGHT);
                break;
            default:
                textPiece.mTextPaint.setTextAlign(Align.CENTER);
                break;
        }
        textPiece.mTextPaint.setTextSize(textSize);
        //设置阴影
        if (textPiece.showShadow) {
            // Shadow radius and offset are 9% and 4% of the final size, the same factors
            // fitTextSize and setPieceAlpha use.
            textPiece.mTextPaint.setShadowLayer(textSize * 0.09f, 0F, textSize * 0.04F, textPiece.shadowColor);
        } else {
            textPiece.mTextPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
        }

        targetTextEntity.width = textPiece.contentFrame.width();
        // The height covers 1.9 line heights at the final size. drawEntity uses it to scale the
        // bubble into the view.
        targetTextEntity.height = textSize / textPtToPxRatio * 1.9f;
        textPiece.contentFrame = new RectF(0, 0, targetTextEntity.scenario.getMAX_BUBBLE_XY(), textSize / textPtToPxRatio * 1.9f);

    }

    /**
     * 是否是需要显示拼音的文字气泡；
     */
    public static boolean needsPinyin(@Nullable TextEntity textEntity) {
        // Only an entity without a background bitmap and with at least one editable piece is
        // checked, and only its first piece's shown text counts.
        if (textEntity != null && textEntity.backgroundBitmap == null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {

            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(0);
            String showText = TextUtils.isEmpty(textPiece.text) ? textPiece.getDefaultShowText() : textPiece.text;
            return containsChinese(showText);
        }
        return false;
    }


    /**
     * Returns true for single-line content with at least one character in U+4E00–U+9FA5. Content
     * that the newline pattern below matches gives false even if it holds Han characters, and it
     * also updates the static hasLineBreak.
     */
    public static boolean containsChinese(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        // Cleared here so the flag describes only this content.
        hasLineBreak = false;

        if (content.contains("\n")) {
            hasLineBreak = true;
        }

        // '.' does not cross line terminators, so this pattern matches content where a single '\n'
        // joins text on both sides.
        if (content.matches(".*[\\n].*")) {
            hasLineBreak = true;
            return false;
        } else if (content.matches(".*[\\u4E00-\\u9FA5].*")) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same guard as needsPinyin, without the text check.
     */
    public static boolean hasEditablePieces(@Nullable TextEntity textEntity) {
        return textEntity != null && textEntity.backgroundBitmap == null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0;
    }

    /**
     * 将TextEntity对应的文本内容以及样式和在编辑文字界面绑定起来；
     *
     * @param dirty 为true时，不把保存的输入内容填入第一个文字片段；
     */
    public boolean applyTextEntity(final TextEntity textEntity, String editText, boolean dirty, boolean force) {

        // Copied before any layout, because relayoutPiece at the end reads it through layoutText.
        showPinyin = textEntity.isUserOptShowPinyin;

        // 保存输入内容，输入为空时只有在外面强制使用时才覆盖；
        if (!TextUtils.isEmpty(editText) || force) {
            // pendingText lives on the shared instance, so text typed for one entity can fill the
            // empty first piece of the next one.
            pendingText = editText;
        }
        if (textEntity.uneditableTextPieces != null) {
            // Each uneditable piece's paint is reset and rebuilt from the piece fields before
            // fitting, so no earlier size, color or shadow carries over.
            for (TextEntity.AreaTextEntity textPiece : textEntity.userOptUneditableTextPieces) {
                if (textPiece.mTextPaint == null) {
                    textPiece.mTextPaint = new TextPaint();
                } else {
                    // reset() also returns the text size to its default, so fitTextSize computes
                    // its ratio from that size.
                    textPiece.mTextPaint.reset();
                }
                //设置编辑文字的paint;
                textPiece.mTextPaint.setAntiAlias(true);
                textPiece.mTextPaint.setDither(false);
                //默认设置为衬线字体
                textPiece.mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                //设置粗体加粗;
                textPiece.mTextPaint.setFakeBoldText(textPiece.isBold);
                //设置文字颜色;
                textPiece.mTextPaint.setColor(textPiece.textColor);
                //设置字体

                if (!TextUtils.isEmpty(textPiece.fontPath)) {
                    // A font file path takes priority over the font name.
                    textPiece.mTextPaint.setTypeface(TypefaceLoader.getTypefaceOrDefault(textPiece.fontPath));
                } else {

                    textPiece.mTextPaint.setTypeface(TypefaceLoader.getTypeface(textPiece.fontName, true));
                }

                // A shadow color of 0 is taken as unset and replaced by the default.
                if (textPiece.shadowColor == 0) {
                    textPiece.shadowColor = TextEntity.AreaTextEntity.DEFAULT_TEXT_SHADOW_COLOR;
                }

                // Fits inside the piece's existing contentFrame; a piece without a frame is
                // skipped by fitTextSize.
                fitTextSize(textPiece);

            }
        }
        //计算断行;
        if (textEntity.editableTextPieces != null) {
            // Editable pieces go through the same paint rebuild, plus a font fallback and alpha
            // handling.
            for (final TextEntity.AreaTextEntity textPiece : textEntity.userOptEditableTextPieces) {
                if (textPiece.shadowColor == 0) {
                    textPiece.shadowColor = TextEntity.AreaTextEntity.DEFAULT_TEXT_SHADOW_COLOR;
                }
                if (textPiece.mTextPaint == null) {
                    textPiece.mTextPaint = new TextPaint();
                } else {
                    textPiece.mTextPaint.reset();
                }
                //设置编辑文字的paint;
                textPiece.mTextPaint.setAntiAlias(true);
                textPiece.mTextPaint.setDither(false);
                //默认设置为衬线字体
                textPiece.mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                //设置粗体加粗;
                textPiece.mTextPaint.setFakeBoldText(textPiece.isBold);
                //设置文字颜色;
                textPiece.mTextPaint.setColor(textPiece.textColor);
                //设置字体
                if (!TextUtils.isEmpty(textPiece.fontPath)) {
                    textPiece.mTextPaint.setTypeface(TypefaceLoader.getTypefaceOrDefault(textPiece.fontPath));
                } else {
                    // If fontName gives no typeface, ttfName is tried with the flag set to true.
                    Typeface typeface = TypefaceLoader.getTypeface(textPiece.fontName, false);
                    if (null == typeface) {
                        textPiece.mTextPaint.setTypeface(TypefaceLoader.getTypeface(textPiece.ttfName, true));
                    } else {
                        textPiece.mTextPaint.setTypeface(typeface);
                    }
                }

                int alpha = textPiece.textAlpha;
                // Only alpha in 0..99 is applied here. Other values keep the alpha that setColor
                // took from textColor.
                if (!(alpha < 0 || alpha >= 100)) {
                    textPiece.mTextPaint.setAlpha((int) (alpha * 1f / 100 * 255));
                    // The shadow alpha scales the same percentage to 0..143 and replaces the top
                    // byte of shadowColor, keeping its RGB. A textAlpha of 50 gives a shadow alpha
                    // of 71.
                    int alphaForShadow = (int) (textPiece.textAlpha * 1f / 100 * 143) << 24;
                    textPiece.shadowColor = alphaForShadow | (textPiece.shadowColor & 0x00ffffff);
                }

                fitTextSize(textPiece);
            }
            //如果第一个文字片段未填写，则使用上一编辑文字的文本内容;
            if (textEntity.userOptEditableTextPieces.size() > 0 && TextUtils.isEmpty(textEntity.userOptEditableTextPieces.get(0).text) && !TextUtils.isEmpty(pendingText) && !dirty) {
                // Runs only when the first piece has no text, a saved text exists and the caller
                // did not pass dirty; the piece is then fitted again with that text.
                textEntity.userOptEditableTextPieces.get(0).text = pendingText;
                fitTextSize(textEntity.userOptEditableTextPieces.get(0));
            }
        }
        //计算断行;
        if (textEntity.backgroundBitmap == null) {
            // Returns false when there is no editable piece to lay out; an entity with a
            // background bitmap returns true without relayout.
            if (textEntity.userOptEditableTextPieces == null || textEntity.userOptEditableTextPieces.size() <= 0) {
                return false;
            }
            // layoutText replaces the first piece's contentFrame with the scenario frame, so the
            // fitting done above for that piece is redone here.
            relayoutPiece(textEntity, textEntity.userOptEditableTextPieces.get(0));
        }
        return true;
    }

    /**
     * 修改TextEntity所对应的文字气泡里的文字；
     */
    public boolean setPieceText(TextEntity textEntity, int pieceIndex, String content) {
        // Returns false for a null entity or an index out of range.
        if (textEntity != null && textEntity.userOptEditableTextPieces != null && pieceIndex >= 0 && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
            // Without a background bitmap, only the first piece can be changed; with one, any
            // index is accepted.
            if (textEntity.backgroundBitmap != null || pieceIndex == 0) {
                if (pieceIndex == 0) {
                    // The first piece's text is also stored as pendingText for applyTextEntity to
                    // reuse.
                    pendingText = content;
                }
                TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
                textPiece.text = content;

                try {
                    if (textEntity.backgroundBitmap == null) {//需要重新断行;
                        relayoutPiece(textEntity, textPiece);
                    } else {
                        fitTextSize(textPiece);
                    }
                } catch (Throwable t) {
                    // Layout errors are logged and the method still returns true, since the text
                    // has already been stored on the piece.
                    Logger2.logThrowable("StickerTextUtils", t);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * 将文字气泡标记为加粗字体；
     */
    public void setPieceBold(TextEntity textEntity, int pieceIndex, boolean isBold) {
        // Pieces without a paint are skipped entirely.
        if (null != textEntity && textEntity.userOptEditableTextPieces != null && pieceIndex >= 0 && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece != null && textPiece.mTextPaint != null) {
                // Only the paint changes, not isBold, so a later applyTextEntity rebuilds the
                // paint from isBold.
                textPiece.mTextPaint.setFakeBoldText(isBold);
                if (textEntity.backgroundBitmap == null) {//需要重新断行;
                    relayoutPiece(textEntity, textPiece);
                } else {
                    fitTextSize(textPiece);
                }
            }
        }
    }

    /**
     * 设置阴影
     */
    public void setPieceShadow(TextEntity textEntity, int pieceIndex, boolean isShow) {
        if (null != textEntity && textEntity.userOptEditableTextPieces != null && pieceIndex >= 0 && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece == null) {
                return;
            }
            // fitTextSize and layoutPinyinText apply the shadow from this flag at the end of
            // layout, which is why layout runs again below.
            textPiece.showShadow = isShow;
            if (textEntity.backgroundBitmap == null) {//需要重新断行;
                relayoutPiece(textEntity, textPiece);
            } else {
                fitTextSize(textPiece);
            }
        }
    }

    /**
     * Changes only the paint's typeface and then lays the piece out again, so the new glyph widths
     * change wrapping and size.
     */
    public void setPieceTypeface(TextEntity textEntity, int pieceIndex, Typeface tf) {
        if (null != textEntity && textEntity.userOptEditableTextPieces != null && pieceIndex >= 0 && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece == null) {
                return;
            }
            if (null != textPiece.mTextPaint) {
                // A piece without a paint still gets laid out; fitTextSize creates a default
                // paint.
                textPiece.mTextPaint.setTypeface(tf);
            }
            if (textEntity.backgroundBitmap == null) {//需要重新断行;
                // getInstance() returns this same shared object.
                getInstance().relayoutPiece(textEntity, textPiece);
            } else {
                getInstance().fitTextSize(textPiece);
            }
        }
    }

    /**
     * Stores the pinyin switch and lays out the first editable piece again.
     */
    public void setPinyinEnabled(TextEntity textEntity, boolean enabled, boolean resetSelectedTextPieceIndex, Context context) {
        if (null == textEntity || textEntity.userOptEditableTextPieces == null || textEntity.userOptEditableTextPieces.size() <= 0) {
            return;
        }

        //计算断行;
        if (null == textEntity || textEntity.backgroundBitmap != null) {
            return;
        }

        showPinyin = enabled;
        TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(0);
        // layoutText reads showPinyin, which was just set, to decide between pinyin and normal
        // layout.
        layoutText(textEntity, textPiece, resetSelectedTextPieceIndex, context);

    }

    /**
     * 设置文字透明度
     */
    public void setPieceAlpha(TextEntity textEntity, int pieceIndex, int alpha) {

        // Applies a percentage alpha to the paint and the shadow color without laying the piece
        // out again; any exception is printed and ignored.
        if (null == textEntity) {
            return;
        }
        try {
            if (textEntity.userOptEditableTextPieces != null && pieceIndex >= 0 && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
                TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);

                if (null == textPiece.mTextPaint) {
                    textPiece.mTextPaint = new TextPaint();
                }
                //设置文字透明度;
                textPiece.mTextPaint.setAlpha((int) (alpha * 1f / 100 * 255));
                // Same scaling as applyTextEntity: alpha 40 gives paint alpha 102 and shadow alpha
                // 57 in the top byte.
                int alphaForShadow = (int) (alpha * 1f / 100 * 143) << 24;
                textPiece.shadowColor = alphaForShadow | (textPiece.shadowColor & 0x00ffffff);
                //如果有阴影，也要设置；
                float textSize = textPiece.mTextPaint.getTextSize();
                // The shadow layer is set again with the current size so that the new shadow alpha
                // takes effect.
                if (textPiece.showShadow) {
                    textPiece.mTextPaint.setShadowLayer(textSize * 0.09f, 0F, textSize * 0.04f, textPiece.shadowColor);
                } else {
                    textPiece.mTextPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置文字颜色
     */
    public void setPieceTextColor(TextEntity textEntity, int pieceIndex, int textColor) {
        // Out-of-range indexes and pieces without a paint are ignored.
        if (null == textEntity || textEntity.userOptEditableTextPieces == null || pieceIndex < 0 || pieceIndex >= textEntity.userOptEditableTextPieces.size()) {
            return;
        }
        TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
        if ((textPiece == null || textPiece.mTextPaint == null)) {
            return;
        }

        // setColor replaces the alpha with the new color's own alpha, so the current paint alpha
        // is saved and restored.
        int newAlpha = textPiece.mTextPaint.getAlpha();
        textPiece.textColor = textColor;
        textPiece.mTextPaint.setColor(textColor);
        textPiece.mTextPaint.setAlpha(newAlpha);

        // An outlined piece gets its outline color recomputed to contrast with the new text color.
        if (textPiece.textStrokeWidth > 0) {//设置轮廓;
            textPiece.textStrokeColor = StickerTextUtils.contrastingColor(textColor);
        }


    }

    /**
     * 根据当前的参数，重新算一遍文字在画板上大小或是固定画板大小后断行的位置;
     */
    public void relayoutPiece(TextEntity textEntity, TextEntity.AreaTextEntity textPiece) {
        // Always re-runs the full layout, which rebuilds the contentFrame and may switch pinyin
        // mode on or off.
        layoutText(textEntity, textPiece, false, null);
    }

    /**
     * 根据TextEntity的布局，在canvas上显示出来；显示的顺序为backgroundBitmap,imagePieces,uneditableTextPieces,editableTextPieces
     *
     * @param canvas     画布
     * @param viewWidth  画布宽度
     * @param viewHeight 画布高度
     */
    public void draw(final TextEntity entity, Canvas canvas, int viewWidth, int viewHeight) {
        // Draws everything, including the background bitmap.
        drawEntity(entity, false, canvas, viewWidth, viewHeight);
    }

    /**
     * Draws one entity fitted into a view of the given size. isGridDraw skips the background
     * bitmap. The canvas is saved and restored, so the caller's transform is left as it was.
     */
    public void drawEntity(final TextEntity entity, boolean isGridDraw, Canvas canvas, int viewWidth, int viewHeight) {
        if (null == entity) {
            return;
        }
        // Saved so that the scale and translate below are undone by restoreToCount.
        int count = canvas.save();
        //按照等比缩放所有的部件到canvas里;
        float scale = Math.min((viewWidth) * 1.0f / entity.width, viewHeight * 1.0f / entity.height);
        // Scales by the smaller ratio so the whole entity fits, about the view center.
        canvas.scale(scale, scale, viewWidth * 1.0f / 2, viewHeight * 1.0f / 2);
        Logger2.d("gwtest", "viewWidth:" + viewWidth + ",viewHeight:" + viewHeight);
        //把中心点设置好;
        float offset_x = (viewWidth - entity.width) * 1.0f / 2;
        // After the scale, this shift moves the entity's center onto the view center. For a 600 ×
        // 400 view and a 300 × 300 entity, the scale is 1.333 and the shift is (150, 50), so
        // entity point (150, 150) lands on (300, 200), the scale center.
        float offset_y = (viewHeight - entity.height) * 1.0f / 2;
        canvas.translate(offset_x, offset_y);

        //画背景图片
        if (!isGridDraw && BitmapUtils.isAvailable(entity.backgroundBitmap)) {
            // A horizontal flip mirrors the bitmap by scale -1 and then moves it back by its own
            // width, so it covers the same area.
            if (entity.isUserOptHorizontalFlip) {
                if (null == flipMatrix) {
                    flipMatrix = new Matrix();
                }
                flipMatrix.reset();
                // setScale replaces whatever the reused matrix held, so reset() before it is not
                // what clears the previous flip.
                flipMatrix.setScale(-1, 1);
                flipMatrix.postTranslate(entity.backgroundBitmap.getWidth(), 0);
                canvas.drawBitmap(entity.backgroundBitmap, flipMatrix, null);
            } else {
                canvas.drawBitmap(entity.backgroundBitmap, 0, 0, null);
            }

        }
        //针对每个片断,画图片和文字；
        drawPieces(entity, canvas);
        // Restores the canvas to the state saved at the start.
        canvas.restoreToCount(count);
    }

    /**
     * Draws in a fixed order: image pieces, then uneditable text, then editable text, so later
     * layers paint over earlier ones. Coordinates are entity units; drawEntity sets up the
     * transform.
     */
    public void drawPieces(final TextEntity entity, Canvas canvas) {
        if (entity.userOptImagePieces != null) {
            for (TextEntity.AreaStickerEntity areaStickerEntity : entity.userOptImagePieces) {
                if (null == areaStickerEntity.stickerBitmap || null == areaStickerEntity.contentFrame) {
                    continue;
                }

                RectF frame = areaStickerEntity.contentFrame;
                // Image frames are mirrored inside the entity width when it is flipped.
                if (entity.isUserOptHorizontalFlip) {
                    frame = flipRect(areaStickerEntity.contentFrame, entity.width);
                }

                //画图像;
                canvas.drawBitmap(areaStickerEntity.stickerBitmap, null, frame, null);
            }
        }

        //文字气泡有与图片不一致的绘制方式;
        if (entity.userOptUneditableTextPieces != null) {
            // Uneditable pieces always use the normal text drawing path.
            for (TextEntity.AreaTextEntity textPiece : entity.userOptUneditableTextPieces) {
                drawTextPiece(canvas, entity, textPiece);
            }
        }
        if (entity.userOptEditableTextPieces != null) {
            for (TextEntity.AreaTextEntity textPiece : entity.userOptEditableTextPieces) {

                // Editable pieces that layout marked for pinyin are drawn as a two-row bubble.
                if (textPiece.mIsNeedShowPinyin) {
                    drawPinyinPiece(canvas, entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, textPiece);
                } else {
                    drawTextPiece(canvas, entity, textPiece);
                }
            }
        }
    }

    /**
     * Draws the single text line in the top row and its pinyin at 0.8 size in the row below.
     * Positions are based on contentFrame as set by layoutPinyinText; the baselines are measured
     * from y = 0, where that method puts the frame's top.
     */
    public void drawPinyinPiece(Canvas canvas, boolean compositeMode, TextEntity.AreaTextEntity textPiece) {
        String text = TextUtils.isEmpty(textPiece.text) ? textPiece.getDefaultShowText() : textPiece.text;
        if (TextUtils.isEmpty(text)) {
            return;
        }
        RectF contentFrame = textPiece.contentFrame;
        if (null == contentFrame) {
            return;
        }
        float left = contentFrame.left;
        float itemWidth = contentFrame.width();
        if (null == textPiece.mTextPaint) {
            textPiece.mTextPaint = new TextPaint();
        }
        float textSize = textPiece.mTextPaint.getTextSize();
        float pinyinSize = textSize * 0.8f;
        Paint.FontMetrics fo = textPiece.mTextPaint.getFontMetrics();
        // size / (size / (bottom - top)) leaves the font line height, so from here textSize holds
        // a row height rather than a pixel size.
        textSize = textSize / (textSize / (fo.bottom - fo.top));

        // Reads the metrics again at the unchanged paint size; only the local value changed above.
        fo = textPiece.mTextPaint.getFontMetrics();
        float top = textPiece.contentFrame.top;
        Paint strokePaint = null;
        if (textPiece.textStrokeWidth > 0) {
            strokePaint = createStrokePaint(textPiece.mTextPaint, compositeMode, textPiece);
        }
        // The text width comes from the outline paint when there is one; computeBackgroundRect
        // uses it.
        final float centerWidth = strokePaint == null ? textPiece.mTextPaint.measureText(text) : strokePaint.measureText(text);
        float strokeOffset = 0;
        if (textPiece.textStrokeWidth > 0) {
            strokeOffset = textPiece.textStrokeWidth / 2;
        }
        float textOffsetX = 0;

        float itemContentLeft = contentFrame.left;
        // Right alignment uses the frame's right edge and centered alignment its middle, matching
        // the paint's alignment. Outlines are moved inward by half the stroke width so they stay
        // inside the frame.
        if (textPiece.align == 2) {
            textOffsetX = contentFrame.right - strokeOffset;
        } else if (textPiece.align == 1) {
            textOffsetX = contentFrame.width() / 2 + left;
        } else {
            textOffsetX = itemContentLeft + strokeOffset;
        }

        // The x position never starts before the frame's left edge.
        if (textOffsetX < left) {
            textOffsetX = left;
        }

        // oldLineHeight is the row height. The characters' baseline sits |bottom| above it, and
        // the pinyin row starts at it.
        final float oldLineHeight = textSize;
        Paint bgTextPaint = null;
        if (textPiece.mDrawBg) {
            //绘制背景
            if (null == textPiece.mBgPaint) {
                textPiece.mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPiece.mBgPaint.setShadowLayer(bgShadowRadius, bgShadowOffset, bgShadowOffset, 0x18000000);  // 阴影
            }
            // The background takes the text color, and the text on it is switched to black on pure
            // white and to white otherwise.
            int textAlpha = textPiece.mTextPaint.getColor();
            textPiece.mBgPaint.setColor(textAlpha);
            RectF backItemDrawArea = computeBackgroundRect(textPiece, textPiece.contentFrame, centerWidth, itemWidth);
            backItemDrawArea.top = top + verticalPadding + bgInset;
            backItemDrawArea.bottom = top + textSize - verticalPadding + bgInset;
            canvas.drawRoundRect(backItemDrawArea, bgCornerRadius, bgCornerRadius, textPiece.mBgPaint);
            //创建反色画笔;
            bgTextPaint = new Paint(textPiece.mTextPaint);
            if (isWhite(textAlpha)) {
                bgTextPaint.setColor(Color.BLACK);
            } else {
                bgTextPaint.setColor(Color.WHITE);
            }
            // Left- and right-aligned text moves inward by the padding so it stays inside its
            // background; centered text keeps its x.
            switch (textPiece.align) {
                case 0:
                    textOffsetX += horizontalPadding;
                    break;
                case 2:
                    textOffsetX -= horizontalPadding;
                    break;
            }
        }

        // With a background, the inverted copy is used for drawing, so the piece's own paint keeps
        // its color.
        Paint drawTextPaint = (bgTextPaint != null ? bgTextPaint : textPiece.mTextPaint);

        //画描边文字;
        if (textPiece.textStrokeWidth > 0) {
            // The outline is drawn first so the fill covers its inner half.
            canvas.drawText(text, textOffsetX, oldLineHeight - Math.abs(fo.bottom), strokePaint);
            if (textPiece.showShadow) {
                // After the outline is drawn, the fill's shadow is replaced with the fixed value
                // also used when shadows are off, so only the outline casts a shadow. When no
                // background paint was made, this changes the piece's own paint until the next
                // layout.
                drawTextPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
            }
        }
        // The fill is drawn at the same position as the outline.
        canvas.drawText(text, textOffsetX, oldLineHeight - Math.abs(fo.bottom), drawTextPaint);
        //画拼音文字气泡;
        TextPaint bgPaint = new TextPaint(bgTextPaint == null ? textPiece.mTextPaint : bgTextPaint);
        // The pinyin paint is a copy at 0.8 of the paint's pixel size, so it keeps the alignment
        // and color of whichever paint drew the characters.
        bgPaint.setTextSize(pinyinSize);
        if (textPiece.mDrawBg) {
            float pinyinWidth = bgPaint.measureText(textPiece.mPinyinWords);
            RectF pinyinDrawArea = textPiece.contentFrame;
            // The pinyin background runs from the end of the first row down to the frame bottom,
            // less the vertical padding.
            float pinyinTop = pinyinDrawArea.top + oldLineHeight;
            RectF pinyinBackArea = computeBackgroundRect(textPiece, pinyinDrawArea, pinyinWidth, itemWidth);
            pinyinBackArea.top = pinyinTop + verticalPadding;
            pinyinBackArea.bottom = textPiece.contentFrame.bottom - verticalPadding;
            canvas.drawRoundRect(pinyinBackArea, bgCornerRadius, bgCornerRadius, textPiece.mBgPaint);
        }

        //设置阴影
        if (textPiece.showShadow) {
            bgPaint.setShadowLayer(pinyinSize * 0.09f, 0F, pinyinSize * 0.04F, textPiece.shadowColor);
        } else {
            bgPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
        }

        //画拼音文本
        Paint.FontMetrics fm2 = bgPaint.getFontMetrics();
        // A null pinyin string is stored back as "" so drawText gets a non-null string.
        if (null == textPiece.mPinyinWords) {
            textPiece.mPinyinWords = "";
        }
        // Placing the baseline |top| below the first row puts the top of the pinyin glyphs at the
        // first row's lower edge.
        canvas.drawText(textPiece.mPinyinWords, textOffsetX, oldLineHeight + Math.abs(fm2.top), bgPaint);
    }

    /**
     * Draws a piece's mDrawTextList inside its contentFrame, mirrored when the entity is flipped.
     * Vertical text is drawn char by char in columns mTextHeight apart; horizontal text is drawn
     * line by line. Pieces without a frame or paint draw nothing.
     */
    public void drawTextPiece(Canvas canvas, final TextEntity entity, TextEntity.AreaTextEntity textPiece) {
        if (null == canvas || null == textPiece || null == textPiece.contentFrame || null == textPiece.mTextPaint) {
            return;
        }

        //画文字气泡;
        RectF contentFrame = textPiece.contentFrame;
        // The flipped frame is a new rect, so the piece's stored frame stays unflipped.
        if (entity.isUserOptHorizontalFlip) {
            contentFrame = flipRect(contentFrame, entity.width);
        }

        float width = contentFrame.width();
        float height = contentFrame.height();
        float left = contentFrame.left;
        float top = contentFrame.top;

        // Columns run left to right, or right to left when isOrientationRTL is set, starting from
        // the x chosen below.
        if (textPiece.isVerticalText) {
            float textOffsetX = left;
            if (textPiece.isOrientationRTL) {
                textOffsetX = left + width;
            }
            // The total width of all columns.
            float allWidth = textPiece.mDrawTextList.size() * textPiece.mTextHeight;

            // In a 300-wide frame with three 50-wide columns, centered (1) gives x 100, 150, 200
            // left to right, or 200, 150, 100 right to left. Left alignment (0) right to left
            // starts at 100; right alignment (2) left to right starts at 200.
            switch (textPiece.align) {
                case 0:
                    if (textPiece.isOrientationRTL) {
                        textOffsetX = allWidth + left - textPiece.mTextHeight;
                    }
                    break;
                case 1:
                    float offset = (width - allWidth) / 2f;

                    if (false == textPiece.isOrientationRTL) {
                        textOffsetX = textOffsetX + (offset + textPiece.mTextHeight / 2);
                    } else {
                        textOffsetX = (allWidth + width) / 2f + left - textPiece.mTextHeight / 2;
                    }
                    break;
                case 2:
                    if (false == textPiece.isOrientationRTL) {
                        offset = width - allWidth;

                        textOffsetX += offset + textPiece.mTextHeight;
                    }
                    break;
            }

            // The first column is kept inside the frame on the side it grows from.
            if (textPiece.isOrientationRTL) {
                if (textOffsetX > left + width) {
                    textOffsetX = left + width;
                }
            } else {
                if (textOffsetX < left) {
                    textOffsetX = left;
                }
            }

            float startHeight = -1f;
            // 底部对齐时每列的底部位置；
            float textOffsetY = -1f;
            // 居中对齐时每列的中心位置；
            float centerOffsetY = -1f;
            // verticalAlign 1 centers each column on this y, 2 bottom-aligns it, and anything else
            // starts it at the frame top. The -1 values mark which of these is active.
            switch (textPiece.verticalAlign) {
                case 1:
                    centerOffsetY = top + height / 2;
                    break;
                case 2:
                    textOffsetY = contentFrame.bottom;
                    break;
            }

            // An outline pushes the first glyph down by half the stroke and lifts the bottom limit
            // by the same amount.
            if (textPiece.textStrokeWidth > 0) {
                startHeight = top + textPiece.textStrokeWidth / 2;

                if (textOffsetY > 0) {
                    textOffsetY -= textPiece.textStrokeWidth / 2;
                }

            } else {
                startHeight = top;
            }

            float currentOffset_x = 0;
            // Each entry of mDrawTextList is one column.
            for (String textLine : textPiece.mDrawTextList) {
                if (null == textLine) {
                    textLine = "";
                }

                // The column's own length, from measureTextWidth, places its start for bottom or
                // center alignment; a start above the frame top is clamped back to the top.
                if (textOffsetY > 0) {
                    startHeight = textOffsetY - measureTextWidth(textLine, textPiece.mTextHeight);
                } else if (centerOffsetY > 0) {
                    startHeight = centerOffsetY - measureTextWidth(textLine, textPiece.mTextHeight) / 2;
                }
                if (startHeight < top) {
                    startHeight = top;
                }
                // realTextNum ends as the number of cells in the column, one less per emoji match;
                // the background rect uses it for its length.
                int realTextNum = textLine.length();
                float currentOffset_y = 0;
                SparseIntArray emojiStartPos = new SparseIntArray();
                Matcher mat = MtePatterns.PATTERN_EMOJI_PLUS.matcher(textLine);
                while (mat.find()) {
                    emojiStartPos.put(mat.start(), mat.end());
                    realTextNum--;
                }


                Paint bgTextPaint = null;
                if (textPiece.mDrawBg) {
                    if (!TextUtils.isEmpty(textLine)) {
                        if (null == textPiece.mBgPaint) {
                            textPiece.mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            textPiece.mBgPaint.setShadowLayer(bgShadowRadius, bgShadowOffset, bgShadowOffset, 0x18000000);  // 阴影
                        }
                        int textAlpha = textPiece.mTextPaint.getColor();
                        textPiece.mBgPaint.setColor(textAlpha);
                        RectF backItemDrawArea = new RectF();
                        // The background is centered on this column's x, inset by the vertical
                        // padding on each side.
                        float columnX = textPiece.isOrientationRTL ? (textOffsetX - currentOffset_x) : (textOffsetX + currentOffset_x);
                        backItemDrawArea.left = columnX - textPiece.mTextHeight / 2 + verticalPadding;
                        backItemDrawArea.right = columnX + textPiece.mTextHeight / 2 - verticalPadding;

                        backItemDrawArea.top = startHeight + bgInset;
                        backItemDrawArea.bottom = startHeight + textPiece.mTextHeight * realTextNum + bgInset;

                        canvas.drawRoundRect(backItemDrawArea, bgCornerRadius, bgCornerRadius, textPiece.mBgPaint);
                        //创建反色画笔;
                        bgTextPaint = new Paint(textPiece.mTextPaint);
                        if (isWhite(textAlpha)) {
                            bgTextPaint.setColor(Color.BLACK);
                        } else {
                            bgTextPaint.setColor(Color.WHITE);
                        }
                    }
                }

                // Each char, or each whole emoji match, is drawn as one glyph and moves y down by
                // one mTextHeight.
                for (int i = 0; i < textLine.length(); i++) {
                    String text = null;
                    // An emoji match is drawn as one string, and i jumps to its last index so the
                    // loop's increment lands just after it.
                    if (emojiStartPos.get(i) > 0) {
                        text = textLine.substring(i, emojiStartPos.get(i));
                        i = emojiStartPos.get(i) - 1;
                    } else {
                        text = String.valueOf(textLine.charAt(i));
                    }
                    Paint drawPaint = (bgTextPaint != null ? bgTextPaint : textPiece.mTextPaint);
                    Paint strokePaint = null;
                    // A new outline paint is built from the paint actually used for this glyph, so
                    // it also carries the inverted color when there is a background.
                    if (textPiece.textStrokeWidth > 0) {
                        strokePaint = createStrokePaint(drawPaint, entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, textPiece);
                        canvas.drawText(text, textPiece.isOrientationRTL ? (textOffsetX - currentOffset_x) : (textOffsetX + currentOffset_x), startHeight + currentOffset_y + textPiece.mTextBaseLine, strokePaint);
                        if (textPiece.showShadow) {
                            // As in drawPinyinPiece, the fill's shadow is replaced after the
                            // outline pass, which can change the piece's own paint.
                            drawPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
                        }
                    }

                    canvas.drawText(text, textPiece.isOrientationRTL ? (textOffsetX - currentOffset_x) : (textOffsetX + currentOffset_x), startHeight + currentOffset_y + textPiece.mTextBaseLine, drawPaint);
                    currentOffset_y += textPiece.mTextHeight;
                }

                // The next column is one text height further in the drawing direction.
                currentOffset_x += textPiece.mTextHeight;
            }
        } else {

            // The block height is cut to a whole number before it is used to align the block
            // vertically.
            float allHeight = (int) (textPiece.mDrawTextList.size() * textPiece.mTextHeight);
            float startHeight = 0;


            // 1 centers the line block, 2 puts it at the bottom, and anything else starts at the
            // top. A block taller than the frame is clamped so it starts at the top.
            switch (textPiece.verticalAlign) {
                case 1:
                    startHeight = top + (height - allHeight) / 2;
                    break;
                case 2:
                    startHeight = top + (height - allHeight);
                    break;
                default:
                    startHeight = top;
                    break;
            }

            if (startHeight < top) {
                startHeight = top;
            }
            // The y offset is kept as an int, so each step drops its fraction. With mTextHeight
            // 33.3, the lines start at 0, 33 and 66.
            int currentOffset_y = 0;
            float textOffsetX = left;
            for (String textLine : textPiece.mDrawTextList) {
                if (null == textLine) {
                    textLine = "";
                }

                Paint strokePaint = null;
                if (textPiece.textStrokeWidth > 0) {

                    strokePaint = createStrokePaint(textPiece.mTextPaint, entity.scenario == StickerEntity.SCENARIO.PICTURE_VELNEDOR, textPiece);
                }

                // The width is measured per line for the background rect; the outline paint
                // includes stroke effects.
                float textWidth = strokePaint == null ? textPiece.mTextPaint.measureText(textLine) : strokePaint.measureText(textLine);

                float strokeOffset = 0;
                if (textPiece.textStrokeWidth > 0) {
                    strokeOffset = textPiece.textStrokeWidth / 2;
                }

                float itemContentLeft = contentFrame.left;
                // The x position is computed again for every line because the background branch
                // shifts it per line.
                if (textPiece.align == 2) {
                    textOffsetX = contentFrame.right - strokeOffset;
                } else if (textPiece.align == 1) {
                    textOffsetX = contentFrame.width() / 2 + left;
                } else {
                    textOffsetX = itemContentLeft + strokeOffset;
                }

                if (textOffsetX < left) {
                    textOffsetX = left;
                }

                // Baseline of this line: block start, plus lines already drawn, plus the baseline
                // offset from layout.
                final float oldLineHeight = startHeight + currentOffset_y + textPiece.mTextBaseLine;
                //画背景;
                Paint bgTextPaint = null;
                if (textPiece.mDrawBg) {
                    if (!TextUtils.isEmpty(textLine)) {
                        if (null == textPiece.mBgPaint) {
                            textPiece.mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            textPiece.mBgPaint.setShadowLayer(bgShadowRadius, bgShadowOffset, bgShadowOffset, 0x18000000);  // 阴影
                        }
                        int textAlpha = textPiece.mTextPaint.getColor();
                        textPiece.mBgPaint.setColor(textAlpha);
                        // Each non-empty line gets its own background sized to its measured width;
                        // empty lines get none.
                        RectF backItemDrawArea = computeBackgroundRect(textPiece, contentFrame, textWidth, width);
                        backItemDrawArea.top = currentOffset_y + startHeight + verticalPadding + bgInset;
                        backItemDrawArea.bottom = currentOffset_y + startHeight + textPiece.mTextHeight - verticalPadding + bgInset;
                        canvas.drawRoundRect(backItemDrawArea, bgCornerRadius, bgCornerRadius, textPiece.mBgPaint);
                        //创建反色画笔;
                        bgTextPaint = new Paint(textPiece.mTextPaint);
                        if (isWhite(textAlpha)) {
                            bgTextPaint.setColor(Color.BLACK);
                        } else {
                            bgTextPaint.setColor(Color.WHITE);
                        }
                        // The same inward shift as drawPinyinPiece, so left- or right-aligned text
                        // stays inside its background.
                        switch (textPiece.align) {
                            case 0:
                                textOffsetX += horizontalPadding;
                                break;
                            case 2:
                                textOffsetX -= horizontalPadding;
                                break;
                        }
                    }
                }

                Paint drawTextPaint = (bgTextPaint != null ? bgTextPaint : textPiece.mTextPaint);

                //画描边文字;
                if (strokePaint != null) {
                    // The outline goes under the fill, which is drawn at the same baseline.
                    canvas.drawText(textLine, textOffsetX, oldLineHeight, strokePaint);
                    if (textPiece.showShadow) {
                        drawTextPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
                    }
                }

                // The fill uses the inverted copy when a background was drawn.
                canvas.drawText(textLine, textOffsetX, oldLineHeight, drawTextPaint);

                // The truncation to int here is what produces the whole-number steps shown above.
                currentOffset_y = (int) (currentOffset_y + textPiece.mTextHeight);
            }
        }
    }

    /**
     * Maps each editable piece's frame from entity units into view pixels, applying the flip,
     * using the same uniform fit as drawEntity. Returns null for invalid input, and returns new
     * rects so the pieces' frames are never changed.
     */
    public RectF[] getPieceRects(TextEntity entity, int viewWidth, int viewHeight) {
        // A zero or negative view size returns null before any division.
        if (null == entity || entity.userOptEditableTextPieces == null || entity.userOptEditableTextPieces.size() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }

        int textNum = entity.userOptEditableTextPieces.size();
        RectF[] pieceRects = new RectF[textNum];
        for (int i = 0; i < textNum; ++i) {
            TextEntity.AreaTextEntity textPiece = entity.userOptEditableTextPieces.get(i);
            // A piece without a frame gets an empty rect at the origin, which is then mapped.
            RectF rect = textPiece.contentFrame;
            if (null == rect) {
                rect = new RectF();
            }
            if (entity.isUserOptHorizontalFlip) {
                rect = flipRect(rect, entity.width);
            } else {
                // Copied so that the scaling below does not change the piece's frame.
                rect = new RectF(rect);
            }
            //把区域投影到ViewSize上;
            float scaleX = viewWidth * 1.0f / entity.width;
            float scaleY = viewHeight * 1.0f / entity.height;
            // The smaller ratio fits the entity; the other axis is centered. A 600 × 400 view with
            // a 300 × 300 entity uses 1.333 and shifts x by 100.
            if (scaleX < scaleY) {
                //按照等比缩放所有的部件到canvas里;
                rect.left *= scaleX;
                rect.top *= scaleX;
                rect.right *= scaleX;
                rect.bottom *= scaleX;
                //偏移上下;
                float offsetY = (viewHeight - entity.height * scaleX) / 2;
                // The leftover vertical space is split evenly above and below.
                rect.offset(0, offsetY);
            } else {
                //按照等比缩放所有的部件到canvas里;
                rect.left *= scaleY;
                rect.top *= scaleY;
                rect.right *= scaleY;
                rect.bottom *= scaleY;
                //偏移左右;
                float offsetX = (viewWidth - entity.width * scaleY) / 2;
                // The leftover horizontal space is split evenly left and right.
                rect.offset(offsetX, 0);
            }

            pieceRects[i] = rect;
        }
        return pieceRects;
    }

    /**
     * Mirrors a rect across the vertical center of a span of totalWidth and returns a new rect.
     * With width 300, left 20 and right 80 become 220 and 280.
     */
    public RectF flipRect(final RectF rect, float totalWidth) {
        float l = totalWidth - rect.right;
        float r = totalWidth - rect.left;
        return new RectF(l, rect.top, r, rect.bottom);
    }

    /**
     * Main sizing entry point. It sets alignment, settles the minimum and maximum text heights
     * against the frame, derives the column or line cap, and starts the paint at the largest
     * allowed size. It then hands off to the vertical or horizontal fitter, which shrinks the size
     * and fills mDrawTextList, and finally sets the shadow for the final size.
     */
    public void fitTextSize(TextEntity.AreaTextEntity textPiece) {
        if (null == textPiece || null == textPiece.contentFrame) {
            return;
        }

        if (null == textPiece.mTextPaint) {
            textPiece.mTextPaint = new TextPaint();
        }
        float width = textPiece.contentFrame.width();
        float height = textPiece.contentFrame.height();

        // A frame with no area leaves the paint and line list unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Align codes other than 0, 1 and 2 leave the paint's alignment as it was.
        switch (textPiece.align) {
            case 0:
                textPiece.mTextPaint.setTextAlign(Align.LEFT);
                break;
            case 1:
                textPiece.mTextPaint.setTextAlign(Align.CENTER);
                break;
            case 2:
                textPiece.mTextPaint.setTextAlign(Align.RIGHT);
                break;
        }

        // 没有最大边框，就拿像素高填一下;
        if (textPiece.maxTextHeight <= 0) {
            // A piece with no maximum is allowed one line filling the frame height.
            textPiece.maxTextHeight = height;
        }

        // 没有最小字高，就用最大字高除2
        if (textPiece.minTextHeight <= 0) {
            // The default minimum is half the maximum.
            textPiece.minTextHeight = textPiece.maxTextHeight / 2.0f;
        }

        float currentTextSize = textPiece.mTextPaint.getTextSize(); // 像素;
        Paint.FontMetrics fo = textPiece.mTextPaint.getFontMetrics();
        // Pixel size per unit of line height, measured at the paint's current size. It converts
        // heights chosen below into text sizes.
        float textPtToPxRatio = currentTextSize / (fo.bottom - fo.top);
        float bigTextMaxHeight = textPiece.maxTextHeight;
        float smallTextMinHeight = textPiece.minTextHeight;
        // The maximum is capped by the frame's width for vertical text and by its height
        // otherwise, and the minimum is scaled by the same factor. With height 200, max 300 and
        // min 150, min becomes 100 and max 200.
        if (textPiece.isVerticalText) {
            if (bigTextMaxHeight > width) {
                textPiece.minTextHeight = smallTextMinHeight * (width / bigTextMaxHeight);
                textPiece.maxTextHeight = width;
            }
        } else {
            if (bigTextMaxHeight > height) {
                textPiece.minTextHeight = smallTextMinHeight * (height / bigTextMaxHeight);
                textPiece.maxTextHeight = height;
            }
        }

        smallTextMinHeight = textPiece.minTextHeight;
        bigTextMaxHeight = textPiece.maxTextHeight;

        // The minimum never ends up larger than the maximum.
        if (smallTextMinHeight > bigTextMaxHeight) {
            textPiece.minTextHeight = smallTextMinHeight = bigTextMaxHeight;
        }
        // 按照最小字高算出最多可以放下的行数;
        if (textPiece.isVerticalText) {
            // The cap is how many columns or lines fit at the minimum size. The example above
            // gives 200 / 100 = 2 lines.
            textPiece.mMaxTextLine = (int) (width / textPiece.minTextHeight + 0.03f);
        } else {
            textPiece.mMaxTextLine = (int) (height / textPiece.minTextHeight + 0.03f);
        }
        // 可能的最大的字号，大于这个，就一定放不下呢;
        textPiece.mTextPaint.setTextSize(bigTextMaxHeight * textPtToPxRatio);


        // The start time is only used for the duration log at the end.
        long t1 = System.currentTimeMillis();
        try {
            if (textPiece.isVerticalText) {
                layoutVerticalText(textPtToPxRatio, textPiece);
            } else {
                fitTextSizeByLines(textPtToPxRatio, textPiece, 0);
            }
        } catch (Exception e) {
            Logger2.logThrowable("gwtest", e);
            return;
        }
        // The shadow is set from the final size, since the fitters may have shrunk it.
        float textSize = textPiece.mTextPaint.getTextSize();
        if (textPiece.showShadow) {
            textPiece.mTextPaint.setShadowLayer(textSize * 0.09f, 0F, textSize * 0.04F, textPiece.shadowColor);
        } else {
            textPiece.mTextPaint.setShadowLayer(3f, 2f, 2f, 0x00FF00FF);
        }
        Logger2.d("gwtest", "total Time:" + (System.currentTimeMillis() - t1));
    }

    /**
     * 判断点击点是否可以计算出对应的文字区域；
     * <p>
     * 仅仅根据手指点击在画板上的点来计算；
     *
     * @return 返回被点中的textPieceIndex；没有点中时返回-1
     */
    public int hitTestPiece(TextEntity entity, MotionEvent event, int viewWidth, int viewHeight) {
        // Returns -1 for a missing event, an empty view or entity, or no editable pieces. This
        // also keeps the divisions below away from zero.
        if (null == event || viewWidth <= 0 || viewHeight <= 0 || null == entity || entity.width <= 0 || entity.height <= 0 || null == entity.userOptEditableTextPieces || entity.userOptEditableTextPieces.size() <= 0) {
            return -1;
        }

        float sx = event.getX();
        float sy = event.getY();
        //按照等比缩放所有的部件到canvas里;
        float scaleX = viewWidth * 1.0f / entity.width;
        float scaleY = viewHeight * 1.0f / entity.height;

        //把点击点换算到画板坐标;
        float srcX = 0;
        float srcY = 0;
        // The inverse of the mapping in getPieceRects: undo the uniform scale, then remove the
        // centering offset on the padded axis.
        if (scaleX < scaleY) {
            srcX = sx / scaleX;
            // For a 600 × 400 view and a 300 × 300 entity the else branch runs: srcX = sx / 1.333
            // - 75, so a touch at (300, 200) maps to (150, 150).
            srcY = sy / scaleX - (viewHeight / scaleX - entity.height) / 2;// 按照宽度等比缩放，需要上下偏移;
        } else {
            srcX = sx / scaleY - (viewWidth / scaleY - entity.width) / 2;
            srcY = sy / scaleY;
        }

        for (int i = 0; i < entity.userOptEditableTextPieces.size(); ++i) {
            StickerEntity.InnerPiece piece = entity.userOptEditableTextPieces.get(i);
            RectF contentFrame = null;
            if (entity.isUserOptHorizontalFlip && piece.contentFrame != null) {
                contentFrame = flipRect(piece.contentFrame, entity.width);
            } else {
                contentFrame = piece.contentFrame;
            }
            if (null == contentFrame) {
                continue;
            }
            //扩展点击矩形框,请注意是在画板上坐标的值;
            float validE = DensityUtils.dpToPx(2.0f);
            // Frames with zero or negative width or height never match. Otherwise the frame is
            // enlarged by 2 dp in entity units on every side, and the first piece in list order
            // that contains the point is returned.
            float left = contentFrame.left;
            float right = contentFrame.right;
            if (left < right) {
                float top = contentFrame.top;
                float bottom = contentFrame.bottom;
                //再判断点击点是否在扩展后的矩形框里;
                if (top < bottom && srcX >= left - validE && srcX < right + validE && srcY >= top - validE && srcY < bottom + validE) {
                    // Overlapping frames go to the lowest index.
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clears the state shared across entities, so a later applyTextEntity no longer fills text
     * from pendingText and pinyin starts off.
     */
    public void reset() {
        pendingText = null;
        showPinyin = false;
        flipMatrix = null;
    }

    /**
     * Gives the switch value last set by applyTextEntity, setPinyinEnabled or reset.
     */
    public boolean isShowPinyin() {
        return showPinyin;
    }

    /**
     * True only when red, green and blue are all 255, whatever the alpha; the int fields are
     * widened to float for the comparison.
     */
    private boolean isWhite(int color){
        return (color & 0x00FF0000) >> 16 == 255F && (color & 0x0000FF00) >> 8 == 255F && (color & 0x000000FF)  == 255F;
    }

}
