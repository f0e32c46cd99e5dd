/*
 * Draws a row of equal-width color swatches from a TypedArray and lets the user pick one by touch.
 * onSizeChanged derives the swatch width, left offset and strip position from the view size.
 * onTouchEvent maps the touch x to an index, updateThumbPosition stores that index and places the
 * thumb, and onDraw paints the swatches and the thumb. In mode 2 onDraw also paints an enlarged
 * selected swatch. In mode 1 a popup shows the picked color above the finger and is closed through
 * PickerHandler after release, while ColorPickerListener hears each index change during a drag and
 * the final index on release.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.renvozo.framework.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

import java.lang.ref.WeakReference;

import display.DensityUtils;
import com.renvozo.debug.Logger;

/**
 * 水平方向颜色选择控件。
 */
public class HorizontalColorPicker extends View {
    private static final String TAG = "HorizontalColorPicker";

    /**
     * Holds the picker only weakly so a queued message does not keep a detached view alive;
     * message 1 closes the preview popup and clears the touch state.
     */
    private static class PickerHandler extends Handler {
        private WeakReference<HorizontalColorPicker> pickerRef;

        PickerHandler(HorizontalColorPicker picker) {
            pickerRef = new WeakReference<>(picker);
        }

        @Override
        public void handleMessage(Message msg) {
            final HorizontalColorPicker picker = pickerRef.get();
            if (picker == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    picker.dismissPreview();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Callbacks fired from onTouchEvent: onColorChanged on each index change during a move and
     * once more on release, followed by onDragFinished.
     */
    public interface ColorPickerListener {
        void onColorChanged(HorizontalColorPicker picker, int colorIndex);

        void onDragFinished();
    }

    // 默认选中色宽
    public static final int DEFAULT_ITEM_WIDTH;
    // 默认选中色高
    private static final int DEFAULT_ITEM_HEIGHT;

    static {
        // Pixel sizes computed once when the class loads; onSizeChanged falls back to
        // DEFAULT_ITEM_HEIGHT when no height was set.
        DEFAULT_ITEM_WIDTH = DensityUtils.dpToPx(30);
        DEFAULT_ITEM_HEIGHT = DensityUtils.dpToPx(7);
    }

    // 预览模式：1 为悬浮预览框，2 为放大选中色块
    private int colorPreviewMode = 1;
    /**
     * Extra height added above and below the strip for the magnified swatch in mode 2; zero keeps
     * it the same height as the strip.
     */
    private int colorItemMagnifyHeight = 0;

    /**
     * The view owns this array and recycles it when setColorArray replaces it.
     */
    private TypedArray colorArray = null;

    /**
     * -1 means nothing is selected, so the first touch on any swatch counts as a change. Width,
     * height and x offset also use -1 as "not set", so onSizeChanged fills in only the values that
     * no setter provided.
     */
    private int colorIndex = -1;
    private int colorItemWidth = -1;
    private int colorItemHeight = -1;
    private Paint paint;

    /**
     * Holds the full strip bounds from onSizeChanged, which are also the thumb drawable's bounds.
     * onDraw then reuses it for each middle swatch, rewriting left and right while keeping top and
     * bottom.
     */
    private final Rect stripRect = new Rect(0, 0, 0, 0);

    /**
     * Bounds of the first and last swatches; onSizeChanged sets its bottom and onDraw sets its
     * top.
     */
    private final RectF highlightRect = new RectF(stripRect);

    /**
     * Enlarged bounds of the selected swatch in mode 2; its top and bottom extend past the strip
     * by colorItemMagnifyHeight.
     */
    private final RectF magnifyRect = new RectF(stripRect);

    private final int cornerRadius = DensityUtils.dpToPx(0f);

    /**
     * Created by the first showPreview and reused for every later preview.
     */
    private PopupWindow previewPopup = null; // 取色预览框
    private View previewColorView = null;

    private final int previewWidth = DensityUtils.dpToPx(30f);
    private final int previewHeight = DensityUtils.dpToPx(36f);

    /**
     * Fixed y at which onDraw paints the thumb bitmap during a touch in mode 1.
     */
    private final int thumbOffsetY = DensityUtils.dpToPx(5.5f);
    private ColorPickerListener listener = null;
    private NinePatchDrawable thumbDrawable = null;

    /**
     * Left edge of the first swatch in pixels.
     */
    private int colorItemXOffset = -1;

    /**
     * Top of the strip, chosen so the strip is centred vertically in the view.
     */
    private int stripTop = 0;

    private Bitmap thumbBitmap = null;

    private final Paint bitmapPaint = new Paint();

    /**
     * Also used as the popup's x offset; thumbY is negative so the popup opens above the view.
     */
    private float thumbX = 0;

    private float thumbY = 0;

    private ImageView hoverImageView;
    private boolean touching = false;

    /**
     * Read only when the popup is first built, so it takes effect only if set before the first
     * touch.
     */
    private boolean whiteBgEdition = false;

    private final RectF tempRect = new RectF();

    private View whitePreviewBgView;

    private final Handler handler = new PickerHandler(this);

    public HorizontalColorPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setColor(0xFFFF0000);
        paint.setAntiAlias(true);

        bitmapPaint.setAntiAlias(true);  //设置画笔的锯齿效果
        bitmapPaint.setFilterBitmap(false);

        // Decoded once; onSizeChanged and updateThumbPosition read its width and height, so it
        // must be non-null before layout.
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
    }

    private boolean isIndexChanged(final int currentIndex) {
        return currentIndex != colorIndex;
    }

    private void showPreview(final int index) {
        // Built lazily on the first preview; the white-background layout also supplies a hover
        // image and a tinted backdrop view.
        if (previewPopup == null) {
            View contentView;
            if (whiteBgEdition) {
                contentView = View.inflate(getContext(), R.layout.img_text_color_preview_white_bg, null);
                hoverImageView = (ImageView) contentView.findViewById(R.id.preview_hover);
                whitePreviewBgView = contentView.findViewById(R.id.view_preview_color_bg);
            } else {
                contentView = View.inflate(getContext(), R.layout.img_text_color_preview, null);
            }
            previewColorView = contentView.findViewById(R.id.view_preview_color);

            previewPopup = new SecurePopupWindow(contentView, previewWidth, previewHeight);
        }

        final GradientDrawable previewColorDrawable = (GradientDrawable) previewColorView.getBackground();
        final int color = getColorAt(index);
        previewColorDrawable.setColor(color);
        // On the white layout the backdrop is the picked color at alpha 0x4D. Pure opaque white
        // would vanish against the white background, so it gets a fixed light grey instead.
        if (whiteBgEdition) {
            hoverImageView.setImageResource(R.drawable.show_color_bg_transparent);
            final GradientDrawable drawable = (GradientDrawable) whitePreviewBgView.getBackground();
            if (color != 0xFFFFFFFF) {
                final int r = Color.red(color);
                final int g = Color.green(color);
                final int b = Color.blue(color);
                final int color2 = Color.argb(0x4D, r, g, b);
                drawable.setColor(color2);
            } else {
                drawable.setColor(Color.rgb(0xE3, 0xE3, 0xE3));
            }
            whitePreviewBgView.setBackgroundDrawable(drawable);
        }
        previewColorView.setBackgroundDrawable(previewColorDrawable);

        // A popup that is already visible is moved in place, 2.5dp further right than its first
        // placement, rather than being shown again.
        if (previewPopup.isShowing()) {
            previewPopup.update(HorizontalColorPicker.this, (int) (thumbX + DensityUtils.dpToPxFloat(2.5F)), (int) (thumbY), previewWidth, previewHeight);
        } else {
            previewPopup.showAsDropDown(HorizontalColorPicker.this, (int) thumbX, (int) thumbY);
        }
    }

    /**
     * Returns false when there is no array, when the index is outside 0 to length-1, or when x is
     * left of the first swatch. The index is stored before the x check, so a false result from
     * that check can still change colorIndex. Example with offset 48px, width 99px, 1dp taken as
     * 3px and x 300: distance is 300-48-3 = 249, and adding half a swatch (49) gives thumbX 298.
     */
    private boolean updateThumbPosition(final int currentIndex, final int x, final int y) {
        if (colorArray == null) {
            return false;
        }
        final int colorCount = colorArray.length();
        if (currentIndex >= colorCount || currentIndex < 0) {
            return false;
        }
        if (isIndexChanged(currentIndex)) {
            Logger.debug(TAG, "update current color index: " + currentIndex);
            colorIndex = currentIndex;
        }

        int distance = x - colorItemXOffset - DensityUtils.dpToPx(1f);
        if (distance < 0) {
            return false;
        }

        distance += (colorItemWidth >> 1);
        // Negative, which lifts the popup, anchored below the view, above the strip by the swatch
        // height, preview height, strip top and a third of the thumb height.
        thumbY = -(colorItemHeight + previewHeight + stripTop + (thumbBitmap.getHeight() / 3));
        thumbX = distance;
        return true;
    }

    /**
     * Run by PickerHandler after a touch ends; clearing touching hides the thumb bitmap on the
     * next draw.
     */
    public void dismissPreview() {
        if (previewPopup != null) {
            previewPopup.dismiss();
        }
        touching = false;
        invalidate();
    }

    /**
     * Returns 0 when no array is set or the index is out of range, which includes the unselected
     * -1.
     */
    public int getColorAt(final int index) {
        if (colorArray != null && index > -1 && index < colorArray.length()) {
            return colorArray.getColor(index, 0);
        }
        return 0;
    }

    public int getColorCount() {
        if (colorArray != null) {
            return colorArray.length();
        }
        return 0;
    }

    public int getCurrentColor() {
        return getColorAt(colorIndex);
    }

    public ColorPickerListener getListener() {
        return listener;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Without colors the whole view is filled grey and nothing else is drawn.
        if (colorArray == null) {
            canvas.drawColor(0xFF888888);
            return;
        }

        // 绘制第一个颜色
        highlightRect.left = colorItemXOffset;
        highlightRect.top = stripTop;
        highlightRect.right = highlightRect.left + colorItemWidth + cornerRadius;

        // A 0 entry leaves the paint with whatever color it last held.
        int color = colorArray.getColor(0, 0);
        if (color != 0) {
            paint.setColor(color);
        }
        // In mode 2 a selected first swatch is drawn 4dp wider to the right and stretched
        // vertically through magnifyRect.
        if (colorIndex == 0 && colorPreviewMode == 2) {
            magnifyRect.left = highlightRect.left;
            magnifyRect.right = magnifyRect.left + colorItemWidth + DensityUtils.dpToPx(4);
            canvas.drawRoundRect(magnifyRect, 4, 4, paint);
        } else {
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, paint);
        }

        // 绘制中间
        final int count = colorArray.length() - 1;
        stripRect.left = (int) highlightRect.left;
        // Each pass moves stripRect one width to the right before drawing, so swatch i starts i
        // widths after the first swatch.
        for (int i = 1; i < count; i++) {
            stripRect.left += colorItemWidth;
            stripRect.right = stripRect.left + colorItemWidth;

            color = colorArray.getColor(i, 0);
            paint.setColor(color);
            // A selected middle swatch in mode 2 grows 4dp on each side and gets a thin border
            // drawn over it.
            if (i == colorIndex && colorPreviewMode == 2) {
                magnifyRect.left = stripRect.left - DensityUtils.dpToPx(4);
                magnifyRect.right = stripRect.right + DensityUtils.dpToPx(4);
                canvas.drawRoundRect(magnifyRect, 4, 4, paint);
                // This stroke pass outlines the same rect. The style goes back to FILL afterwards
                // because the same paint draws the remaining swatches.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color & 0x1A000000); // 增加一个10%的黑边框
                paint.setStrokeWidth(DensityUtils.dpToPx(0.8f));
                canvas.drawRoundRect(magnifyRect, 4, 4, paint);
                paint.setStyle(Paint.Style.FILL);
            } else if (i == (colorIndex + 1) && colorPreviewMode == 2) {
                tempRect.left = stripRect.left + DensityUtils.dpToPx(4);
                tempRect.top = stripRect.top;
                tempRect.right = stripRect.right;
                tempRect.bottom = stripRect.bottom;
                canvas.drawRect(tempRect, paint);
            } else {
                canvas.drawRect(stripRect, paint);
            }
        }

        // 绘制最后一个色
        color = colorArray.getColor(count, 0);
        paint.setColor(color);
        // The last swatch follows stripRect's right edge left by the loop. When the last swatch is
        // magnified it grows 4dp to the left only, ending where a normal last swatch would end.
        if (colorIndex == count && colorPreviewMode == 2) {
            magnifyRect.left = stripRect.right - DensityUtils.dpToPx(4);
            magnifyRect.right = magnifyRect.left + colorItemWidth + DensityUtils.dpToPx(4);
            canvas.drawRoundRect(magnifyRect, 4, 4, paint);
        } else if (colorIndex == count - 1 && colorPreviewMode == 2) {
            // When the item before the last is magnified in mode 2, the last item also starts 4dp
            // further right.
            highlightRect.left = stripRect.right - cornerRadius + DensityUtils.dpToPx(4);
            highlightRect.right = highlightRect.left + colorItemWidth + cornerRadius;
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, paint);
        } else {
            highlightRect.left = stripRect.right - cornerRadius;
            highlightRect.right = highlightRect.left + colorItemWidth + cornerRadius;
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, paint);
        }

        if (thumbDrawable != null) {
            thumbDrawable.draw(canvas);
        }

        // The thumb bitmap appears only during a touch and only in mode 1.
        if (touching) {
            if (colorPreviewMode == 1 && thumbBitmap != null) {
                canvas.drawBitmap(thumbBitmap, thumbX, thumbOffsetY, bitmapPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Returns before any sizing when no colors are set, so the array must be set before layout
        // or the item sizes stay at -1.
        if (colorArray == null) {
            return;
        }
        final int colorCount = colorArray.length();

        // Widths leave room for previewWidth. Example: w 1080, previewWidth 90px and 10 colors
        // give a width of (1080-90)/10 = 99, and an offset of ((1080-990)>>1) = 45px plus 1dp.
        if (colorItemWidth == -1) {
            colorItemWidth = (w - previewWidth) / colorCount;
        }
        if (colorItemHeight == -1) {
            colorItemHeight = DEFAULT_ITEM_HEIGHT;
        }
        if (colorItemXOffset == -1) {
            colorItemXOffset = ((w - (colorItemWidth * colorCount)) >> 1) + DensityUtils.dpToPx(1);
        }
        // Recomputed on every size change, unlike the values above, which are filled only once.
        stripTop = (h - colorItemHeight) >> 1;
        stripRect.left = colorItemXOffset;
        stripRect.right = stripRect.left + (colorCount * colorItemWidth) + DensityUtils.dpToPx(2);
        stripRect.top = stripTop;
        stripRect.bottom = stripTop + colorItemHeight;

        magnifyRect.top = stripTop - colorItemMagnifyHeight;
        magnifyRect.bottom = stripTop + colorItemHeight + colorItemMagnifyHeight;
        highlightRect.bottom = stripTop + colorItemHeight;

        if (thumbDrawable != null) {
            thumbDrawable.setBounds(stripRect);
            thumbDrawable.setDither(true);
        }
        // Starts the thumb half its width left of the first swatch.
        thumbX = colorItemXOffset - (thumbBitmap.getWidth() >> 1);
    }

    /**
     * Every event is consumed, so the parent never receives this gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Down measures x from half the preview width, while move measures it from
                // colorItemXOffset. The int cast truncates toward zero, so x 300 with width 99 and
                // previewWidth 90 gives (300-45)/99 = 2.
                final int index = (int) ((event.getX() - (previewWidth >> 1)) / colorItemWidth);
                // The change flag is read before updateThumbPosition overwrites colorIndex.
                boolean indexChanged = isIndexChanged(index);
                if (updateThumbPosition(index, (int) event.getX(), (int) event.getY())) {
                    // Down shows the preview but does not notify the listener; only move and
                    // release do.
                    if (indexChanged && colorPreviewMode == 1) {
                        showPreview(index);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                final int index2 = (int) ((event.getX() - (colorItemXOffset)) / colorItemWidth);
                indexChanged = isIndexChanged(index2);
                if (updateThumbPosition(index2, (int) event.getX(), (int) event.getY())) {
                    if (indexChanged) {
                        // Notifies only when the stored index differs from the one before this
                        // move.
                        if (listener != null && colorIndex > -1) {
                            listener.onColorChanged(HorizontalColorPicker.this, colorIndex);
                        }
                        if (colorPreviewMode == 1) {
                            showPreview(index2);
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Dismissal goes through the handler, so the popup closes after this event has
                // been handled.
                if (previewPopup != null) {
                    handler.sendEmptyMessage(1);
                }

                // The final index is reported again even if the last move already reported it.
                if (listener != null && colorIndex > -1) {
                    listener.onColorChanged(HorizontalColorPicker.this, colorIndex);
                    listener.onDragFinished();
                }
                invalidate();
                touching = false;
                break;
        }
        return true;
    }

    /**
     * Takes ownership of the array: the previous one is recycled, so callers must not use it
     * afterwards. Sizes already derived from the old array are kept.
     */
    public void setColorArray(final TypedArray colorArray) {
        if (this.colorArray != null) {
            this.colorArray.recycle();
        }
        this.colorArray = colorArray;
    }

    /**
     * No redraw or listener call; the new index appears on the next draw.
     */
    public void setColorIndex(final int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public void setColorItemHeight(final int colorItemHeight) {
        this.colorItemHeight = colorItemHeight;
    }

    public void setColorItemMagnifyHeight(final int colorItemMagnifyHeight) {
        this.colorItemMagnifyHeight = colorItemMagnifyHeight;
    }

    /**
     * Setting this before layout overrides the width that onSizeChanged would derive from the view
     * size.
     */
    public void setColorItemWidth(final int colorItemWidth) {
        this.colorItemWidth = colorItemWidth;
    }

    public void setColorItemXOffset(final int colorItemXOffset) {
        this.colorItemXOffset = colorItemXOffset;
    }

    /**
     * Other values are ignored and the current mode stays.
     */
    public void setColorPreviewMode(final int mode) {
        if (mode == 1 || mode == 2) {
            colorPreviewMode = mode;
        }
    }

    public void setListener(final ColorPickerListener listener) {
        this.listener = listener;
    }

    public void setWhiteBgEdition(final boolean whiteBgEdition) {
        this.whiteBgEdition = whiteBgEdition;
    }
}
