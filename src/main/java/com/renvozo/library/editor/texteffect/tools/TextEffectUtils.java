/*
 * Renders strings into bitmaps, measures their drawn width and writes such renders to PNG files.
 * Every rendering path ends in renderTextBitmapWithSpacing and every measuring path ends in the
 * four-argument getSizeWithText; both build a Paint from the size and typeface, and rendering then
 * draws line by line onto an ARGB_8888 canvas. Overloads that take no Context use the static
 * appContext, so whether their font sizes are read as dp or as pixels depends on whether
 * setAppContext has run first. Font names become Typeface objects through TypefaceLoader with that
 * same context.
 */
package com.renvozo.library.editor.texteffect.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ui.util.DisplayUtils;
import app.ui.util.TypefaceLoader;

public class TextEffectUtils {

    /**
     * Set by setAppContext and never cleared; while it is null, sizes given to the context-less
     * overloads stay in pixels and TypefaceLoader receives null.
     */
    private static Context appContext = null;

    /**
     * 创建文字bitmap
     *
     * @param context     应用上下文，为null时不对textSize进行dp转换，
     *                    不为null时会将textSize由dp转换为像素。{@link DisplayUtils#dpToPx}
     * @param text        文字内容
     * @param textSize    文字大小(如果传入了context，textSize会进行dp到像素的转换)
     * @param textColor   文字颜色
     * @param bgColor     背景颜色
     * @param typeface    文字字体
     * @param lineSpacing 文字行间距
     * @param align       文字对齐(1居中，2右对齐，其他左对齐)
     * @return 文字bitmap
     */
    @Nullable
    public static Bitmap renderTextBitmap(final Context context, final String text, final int textSize, final int textColor,
                                          final int bgColor, final Typeface typeface, final float lineSpacing, final int align) {
        // Same as the spacing variant with zero padding and zero offsets.
        return renderTextBitmapWithSpacing(context, text, textSize, textColor, bgColor, typeface, lineSpacing, align, 0, 0, 0, 0);
    }

    // paddingExW：添加到宽度上的间距
    // paddingExH：添加到高度上的间距
    // offsetX： 文字渲染区域偏移
    // offsetY： 文字渲染区域偏移
    public static Bitmap renderTextBitmapWithSpacing(final Context context, final String text, final int textSize,
                                                     final int textColor, final int bgColor, final Typeface typeface, final float lineSpacing, final int align,
                                                     final int paddingExW, final int paddingExH, final int offsetX, final int offsetY) {
        // Empty or null text gives null rather than a blank bitmap.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // With a context the size is converted from dp and truncated to whole pixels; without one
        // it is used as pixels unchanged.
        int tmpTextSize = textSize;
        if (context != null) {
            tmpTextSize = (int) DisplayUtils.dpToPx(context, textSize);
        }
        Paint paint = new TextPaint();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextSize(tmpTextSize);
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // split drops trailing empty strings, so "a\n" is one row and text made only of line
        // breaks gives no rows, while empty lines in the middle still count as rows for the
        // height.
        final String[] lines = text.split("\n");
        int width = 0;
        // Width is the widest non-empty line, taking for each line the larger of its advance and
        // its ink bounds, rounded up.
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            Rect rect = new Rect();
            paint.getTextBounds(line, 0, line.length(), rect);
            float w = paint.measureText(line);
            if (w <= rect.width()) {
                w = rect.width();
            }
            if (width < w) {
                width = (int) Math.ceil(w);
            }
        }

        // Padding is added before the anchor is chosen, so centring and right alignment use the
        // padded width; for example a 100 px line with paddingExW 20 centres on x = 60.
        width += paddingExW;
        int startX = 0;
        Paint.Align align1 = Paint.Align.LEFT;
        switch (align) {
            case 0:
            default:
                break;
            case 1:
                startX = width / 2;
                align1 = Paint.Align.CENTER;
                break;
            case 2:
                startX = width;
                align1 = Paint.Align.RIGHT;
                break;

        }
        // offsetX moves the anchor after alignment, shifting every row by the same amount.
        startX += offsetX;
        paint.setTextAlign(align1);

        // 设置一行文字的高度
        final int fontTopTrim = (int) (tmpTextSize * 0.1f) * 2; // 字号之外额外留出的高度
        // At 30 px, fontTopTrim is 3 * 2 = 6, so each row is 36 px tall.
        final int oneRowHeight = tmpTextSize + fontTopTrim;

        final int rowNumber = lines.length;
        // 行与行之间共 rowNumber - 1 个行间距
        final int lineSpacingHeight = (int) Math.ceil((rowNumber - 1) * lineSpacing);
        // Two rows at 30 px with lineSpacing 4.5 give 36 * 2 + ceil(4.5) + paddingExH = 77 +
        // paddingExH.
        int height = oneRowHeight * rowNumber + lineSpacingHeight + paddingExH;

        Bitmap textBmp = null;
        // Bitmap.createBitmap rejects a zero size, so text of only line breaks with no padding
        // returns null here.
        if (width != 0 && height != 0) {
            textBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The colour is split into alpha, red, green and blue for drawARGB; a colour such as
            // Color.WHITE & 0xFFFFFF has alpha 0, so the new bitmap stays transparent.
            final Canvas canvas = new Canvas(textBmp);
            // 设置bgColor为画布背景色
            canvas.drawARGB((bgColor & 0xFF000000) >>> 24, (bgColor & 0xFF0000) >> 16,
                    (bgColor & 0xFF00) >> 8, (bgColor & 0xFF));

            for (int i = 0; i < rowNumber; i++) { // 按行写字
                // Each row starts at ceil(i * (rowHeight + lineSpacing)) and its baseline sits
                // textSize below that; in the two-row example row 0 draws at y = 30 and row 1 at
                // ceil(40.5) + 30 = 71, plus offsetY.
                final int oneRowY = (int) Math.ceil(i * (oneRowHeight + lineSpacing));
                int y = oneRowY + oneRowHeight - fontTopTrim + offsetY;
                canvas.drawText(lines[i], startX, y, paint);
            }
        }
        return textBmp;
    }

    /**
     * 创建文字的bitmap.
     *
     * @param text        文字内容
     * @param textSize    文字像素大小
     * @param textColor   文字颜色
     * @param bgColor     背景颜色
     * @param typeface    文字字体
     */
    public static Bitmap createTextBitmap(final String text, final int textSize, final int textColor,
                                          final int bgColor, final Typeface typeface) {
        // Because appContext is passed along, the size is converted from dp whenever setAppContext
        // has already run and is used as pixels otherwise; spacing is 0 and alignment left.
        return createTextBitmapWithContext(
                text, textSize, textColor, bgColor, typeface, 0f, 0);
    }

    /**
     * 创建一个白色矩形图片，用于填充背景。
     *
     * @param width  期望宽度
     * @param height 期望高度
     */
    @Keep
    public static Bitmap createWhiteLineBitmap(int width, int height) {
        // Width and height must be positive, since Bitmap.createBitmap throws otherwise.
        Bitmap textBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBmp);
        canvas.drawARGB(255, 255, 255, 255);
        return textBmp;
    }

    /**
     * Bridges the context-less API to renderTextBitmap by supplying the stored appContext.
     */
    @Nullable
    public static Bitmap createTextBitmapWithContext(final String text,
                                                     final int textSize, final int textColor, final int bgColor,
                                                     final Typeface typeface,
                                                     final float lineSpacing, final int align) {
        return renderTextBitmap(appContext, text, textSize,
                textColor, bgColor, typeface, lineSpacing, align);
    }

    /**
     * 保存应用上下文(取ApplicationContext)，已设置过时不再覆盖
     *
     * @param context 任意上下文
     */
    public static void setAppContext(@NonNull Context context){

        if(appContext != null){
            return;
        }
        // Holding the application context means a passed Activity is not kept referenced by this
        // static field.
        appContext = context.getApplicationContext();
    }

    /**
     * 通用渲染接口，将文字渲染为PNG并写入文件
     *
     * @param path      输出文件路径
     * @param text      文字内容
     * @param fontSize  文字尺寸
     * @param textColor 文字颜色
     * @param bgColor   背景颜色
     * @param typeface  文字字体
     * @return 写入成功返回true
     */
    @Keep
    public static boolean generateImageByText(String path, String text, int fontSize, int textColor, int bgColor, Typeface typeface) {
        // A null or recycled render means nothing is written.
        Bitmap bitmap = createTextBitmap(text, fontSize, textColor, bgColor, typeface);
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(path);
        try {
            // The boolean result is ignored; an existing file is not an error, and the stream
            // below truncates it.
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return false;
        }

        // PNG is lossless, so the quality argument has no effect; a flush failure still returns
        // false after the stream is closed in finally.
        boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return written;
    }

    /**
     * 获取当前手机的屏幕密度
     */
    @Keep
    public static float getDensityValue() {
        // Passes the stored appContext, which is null until setAppContext runs.
        return DisplayUtils.getDensity(appContext);
    }

    /**
     * @param text     文本内容
     * @param fontSize 文字尺寸
     * @param typeface 文字字体
     * @return 文字的长度
     */
    @Keep
    public static float getSizeWithText(String text, int fontSize, Typeface typeface) {
        return getSizeWithText(appContext, text, fontSize, typeface);
    }

    @Keep
    public static Bitmap imageWithText(String text, String fontName, int fontSize) {
        // Zero line spacing and left alignment.
        return imageWithText(text, fontName, fontSize, 0, 0);
    }

    @Keep
    public static float sizeWithText(String text, String fontName, int fontSize) {
        // Loads the font by name with appContext, then measures under the same dp rule as the
        // other context-less calls.
        Typeface typeface = TypefaceLoader.loadTypeface(appContext, fontName);
        return getSizeWithText(text, fontSize, typeface);
    }


    /**
     * 获取一个文字在相应尺寸下面的长度
     *
     * @param context     应用上下文，为null时不对fontSize进行dp转换，
     *                    不为null时会将fontSize由dp转换为像素。{@link DisplayUtils#dpToPx}
     * @param text        文本内容
     * @param fontSize    文字的具体尺寸
     * @param typeface    文字的字体
     * @return 返回的是该文字的长度
     */
    @Keep
    public static float getSizeWithText(Context context, String text, int fontSize, Typeface typeface) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        // Same conversion, paint settings and rounding as renderTextBitmapWithSpacing, so a single
        // line measures as wide as its unpadded render.
        int tmpTextSize = fontSize;
        if (context != null) {
            tmpTextSize = (int) DisplayUtils.dpToPx(context, fontSize);
        }

        Paint paint = new Paint();
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextSize(tmpTextSize);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // The wider of the advance and the ink bounds is rounded up, so the result is always a
        // whole number of pixels.
        float width = paint.measureText(text);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        if (width <= rect.width()) {
            width = rect.width();
        }
        return (float) Math.ceil(width);
    }

    /**
     * 创建白色文字、透明背景的bitmap
     *
     * @param text     文字内容
     * @param fontName 字体名称
     * @param fontSize 文字尺寸
     * @return bitmap
     */
    @Keep
    public static Bitmap imageWithText(final String text, final String fontName,
                                       final int fontSize, final float lineSpacing, final int align) {

        // White glyphs over Color.WHITE & 0xFFFFFF, which has alpha 0, so only the text is
        // visible.
        Typeface typeface = TypefaceLoader.loadTypeface(appContext, fontName);
        return createTextBitmapWithContext(text, fontSize,
                Color.WHITE, Color.WHITE & 0xFFFFFF,
                typeface, lineSpacing, align);
    }

    @Keep
    public static Bitmap imageWithText(String text, String typefaceName, final int fontSize,
                                       final float lineSpacing, final int align, final int paddingExW, final int paddingExH, final int offsetX, final int offsetY) {
        // Skips createTextBitmapWithContext and calls the spacing renderer directly so padding and
        // offsets reach it; sizes still follow the appContext dp rule.
        Typeface typeface = TypefaceLoader.loadTypeface(appContext, typefaceName);
        return renderTextBitmapWithSpacing(appContext, text, fontSize,
                Color.WHITE, Color.WHITE & 0xFFFFFF,
                typeface, lineSpacing, align, paddingExW, paddingExH, offsetX, offsetY);
    }
}
