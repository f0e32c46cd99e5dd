/*
 * Renders a string into an ARGB_8888 bitmap with Android's StaticLayout and hands its pixels to
 * native code. createTextBitmapShadowStroke builds a paint through newPaint, lays out the text,
 * sizes the bitmap from the requested or measured dimensions, draws the stroke passes and then the
 * fill, and finally calls initNativeObject. initNativeObject copies the pixels into a byte array
 * for nativeInitBitmapDC. setContext supplies the context that newPaint passes to GLXTypefaces for
 * .ttf font names.
 */
package com.renvozo.flymedia.glx.graphics.freetype;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Keep
public class GLXBitmap {
    /**
     * Codes read from the align argument: its low four bits give the horizontal alignment and the
     * next four bits the vertical one, so 0x32 means right horizontally and centred vertically.
     */
    private static final int HORIZONTAL_ALIGN_CENTER = 3;
    private static final int HORIZONTAL_ALIGN_LEFT = 1;
    private static final int HORIZONTAL_ALIGN_RIGHT = 2;
    private static final int VERTICAL_ALIGN_BOTTOM = 2;
    private static final int VERTICAL_ALIGN_CENTER = 3;
    private static final int VERTICAL_ALIGN_TOP = 1;
    /**
     * Static and shared by every call; newPaint reads it when loading .ttf fonts.
     */
    private static Context sContext;

    /**
     * Returns false for null or empty text, or when the final width or height is 0; otherwise it
     * draws the text, hands the pixels to native code and returns true.
     */
    public static boolean createTextBitmapShadowStroke(byte[] textBytes, String fontName, int fontSize, int fontTintR, int fontTintG, int fontTintB, int fontTintA, int align, int width, int height, boolean shadow, float shadowDX, float shadowDY, float shadowBlur, float shadowOpacity, boolean fill, boolean stroke, int strokeR, int strokeG, int strokeB, int strokeA, float strokeSize, int outlineR, int outlineG, int outlineB, int outlineA, float outlineSize) {
        int offsetX;
        if (textBytes == null || textBytes.length == 0) {
            return false;
        }
        // Decoded with the platform default charset, which on Android is UTF-8.
        String text = new String(textBytes);
        int desiredWidth;
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // Horizontal code 2 aligns the lines right and 3 centres them; any other value keeps them
        // left aligned.
        int horizontalAlign = align & 15;
        if (horizontalAlign == 2) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (horizontalAlign == 3) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        TextPaint newPaint = newPaint(fontName, fontSize);
        // Style and stroke width are set before measuring, so getDesiredWidth and StaticLayout
        // both work with the stroking paint.
        if (stroke) {
            newPaint.setStyle(Paint.Style.STROKE);
            newPaint.setStrokeWidth(strokeSize);
        }
        // A width of 0 or less asks for the text's own unwrapped width, rounded up, for example
        // 40.3 pixels to 41.
        if (width <= 0) {
            desiredWidth = (int) Math.ceil((double) Layout.getDesiredWidth(text, newPaint));
        } else {
            desiredWidth = width;
        }
        // Wraps the text at desiredWidth with a line spacing multiplier of 1, no extra spacing and
        // no font padding.
        StaticLayout staticLayout = new StaticLayout(text, newPaint, desiredWidth, alignment, 1.0f, 0.0f, false);
        int layoutWidth = staticLayout.getWidth();
        // From here desiredWidth holds the text height, the top of the line after the last one.
        desiredWidth = staticLayout.getLineTop(staticLayout.getLineCount());
        width = Math.max(layoutWidth, width);
        // A height of 0 or less makes the bitmap exactly as tall as the text.
        if (height <= 0) {
            height = desiredWidth;
        }
        if (width == 0 || height == 0) {
            return false;
        }
        if (horizontalAlign == 3) {
            offsetX = (width - layoutWidth) / 2;
        } else if (horizontalAlign == 2) {
            offsetX = width - layoutWidth;
        } else {
            offsetX = 0;
        }
        // The upper nibble now picks the vertical offset, reusing align: with height 100 and text
        // height 60, bottom (2) gives 40, centre (3) gives 20, and any other value gives 0.
        align = (align >> 4) & 15;
        if (align == 2) {
            align = height - desiredWidth;
        } else if (align == 3) {
            align = (height - desiredWidth) / 2;
        } else {
            align = 0;
        }
        // ARGB_8888 uses four bytes per pixel, which getPixels relies on when sizing its array.
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        canvas.translate((float) offsetX, (float) align);
        // The stroke pass and then the outline pass are drawn in STROKE style, and the fill pass
        // afterwards paints over both.
        if (stroke) {
            if (strokeSize > 0.0f) {
                newPaint.setStrokeWidth(strokeSize);
                newPaint.setARGB(strokeA, strokeR, strokeG, strokeB);
                staticLayout.draw(canvas);
            }
            if (outlineSize > 0.0f) {
                newPaint.setStrokeWidth(outlineSize);
                newPaint.setARGB(outlineA, outlineR, outlineG, outlineB);
                staticLayout.draw(canvas);
            }
        }
        // Text starting with an "other symbol" character is always filled
        if (Character.getType(text.codePointAt(0)) == 28 ? true : fill) {
            // The style is reset to FILL because the stroke passes left it as STROKE.
            newPaint.setStyle(Paint.Style.FILL);
            newPaint.setARGB(fontTintA, fontTintR, fontTintG, fontTintB);
            staticLayout.draw(canvas);
        }
        initNativeObject(createBitmap);
        return true;
    }

    private static int getFontSizeAccordingHeight(int height) {
        TextPaint textPaint = new TextPaint();
        Rect rect = new Rect();
        textPaint.setTypeface(Typeface.DEFAULT);
        int size = 1;
        int done = 0;
        while (done == 0) {
            textPaint.setTextSize((float) size);
            textPaint.getTextBounds("SghMNy", 0, 6, rect);
            size++;
            done = height - rect.height() <= 2 ? 1 : 0;
        }
        return size;
    }

    /**
     * Allocates width × height × 4 bytes, so 10 × 5 pixels give 200, and copies the bitmap's
     * pixels into it.
     */
    private static byte[] getPixels(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        byte[] pixels = new byte[((bitmap.getWidth() * bitmap.getHeight()) * 4)];
        ByteBuffer wrap = ByteBuffer.wrap(pixels);
        wrap.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(wrap);
        return pixels;
    }

    private static String getStringWithEllipsis(String text, float maxWidth, float fontSize) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(fontSize);
        return TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
    }

    private static void initNativeObject(Bitmap bitmap) {
        byte[] pixels = getPixels(bitmap);
        if (pixels == null) {
            return;
        }
        nativeInitBitmapDC(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /**
     * Receives the bitmap's size and its raw pixel bytes.
     */
    private static native void nativeInitBitmapDC(int width, int height, byte[] pixels);

    private static TextPaint newPaint(String fontName, int fontSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize((float) fontSize);
        textPaint.setAntiAlias(true);
        // Names ending in .ttf are loaded through GLXTypefaces with sContext. If that throws, the
        // name is tried as a system family.
        if (fontName.endsWith(".ttf")) {
            try {
                textPaint.setTypeface(GLXTypefaces.get(sContext, fontName));
            } catch (Exception e) {
                Log.e("Cocos2dxBitmap", "error to create ttf type face: " + fontName);
                textPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            }
        } else {
            textPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        return textPaint;
    }

    /**
     * Stores the context in the static field used by later .ttf lookups.
     */
    public static void setContext(Context context) {
        sContext = context;
    }
}
