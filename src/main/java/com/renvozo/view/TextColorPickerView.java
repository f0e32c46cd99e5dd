/*
 * Draws a horizontal bar of colour swatches from a TypedArray and lets the user pick one by touch.
 * onSizeChanged derives swatch width and offsets from the view size, and onDraw paints the bar
 * from those values. onTouchEvent maps a touch x to an index and stores it in selectedIndex; in
 * normal preview mode it also shows a popup in that colour and a thumb marker. The listener hears
 * of index changes during a drag and again when the touch ends, and the popup is closed through a
 * Handler message. A colour array must be set before layout, because onSizeChanged leaves the
 * geometry unset without one.
 */
package com.renvozo.view;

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

import logging.Logger2;
import display.DensityUtils;

public class TextColorPickerView extends View {

    /** 普通模式，透明背景 */
    private static final int COLOR_PREVIEW_MODE_NORMAL = 1;

    /** 白色背景模式 */
    private static final int COLOR_PREVIEW_MODE_WHITEBG = 2;

    /**
     * Bar height in pixels, used by onSizeChanged while itemHeight is still unset.
     */
    private static final int DEFAULT_HEIGHT = DensityUtils.dp2px(7.0f);

    /** 预览图模式 */
    private int previewMode = COLOR_PREVIEW_MODE_NORMAL;

    /** 被选中项颜色块放大高度 */
    private int magnifyHeight = 0;

    private ImageView previewHover;
    private View previewBgView;

    private TypedArray colors = null;
    /**
     * -1 means nothing picked; the listener is only called for values above -1.
     */
    private int selectedIndex = -1;

    /**
     * -1 marks a width not yet set; onSizeChanged derives one only while it is still -1, so a
     * width given by setColorItemWidth before layout is kept.
     */
    private int itemWidth = -1;

    private int itemHeight = -1;

    /** 每个item的绘制矩形块 */
    private Rect itemRect = new Rect(0, 0, 0, 0);

    /** 绘制条形背景的矩形块 */
    private RectF boundsRect = new RectF(itemRect);

    /** 选中状态下，被选中色块的放大矩形区域, 主要是纵坐标, 需要根据 {@link #magnifyHeight}计算区域大小 */
    private final RectF selectionRect = new RectF(itemRect);

    /** 颜色条两端的圆角半径 */
    private final int cornerRadius = DensityUtils.dp2px(3.0f);

    private Paint paint;

    /** 半透明的矩形背景图片 poplayout */
    private PopupWindow previewPopup = null;

    /** 预览弹窗中显示颜色的view */
    private View previewColorView = null;

    private final int previewWidth = DensityUtils.dp2px(30.0f);
    private final int previewHeight = DensityUtils.dp2px(36.0f);
    private final int thumbTop = DensityUtils.dp2px(5.5f);

    /** 颜色变化时的回调 */
    private ColorPickerListener listener = null;

    /** 条的独立背景 */
    private NinePatchDrawable background = null;

    /** 距离左边界的偏移量 */
    private int xOffset = -1;
    /** 距离上边界的偏移量 */
    private int yOffset = 0;

    /**
     * 可滚动的小三角图标
     */
    private Bitmap thumbBitmap = null;

    /**
     * 控件是否可以滑动
     */
    private boolean touchable = true;

    private final Paint bitmapPaint = new Paint();
    /**
     * Thumb x and popup offsets; updatePreviewPosition rewrites both on each accepted touch.
     */
    private float thumbX = 0;
    private float thumbY = 0;

    private boolean pressed = false;

    /**
     * Read only when the popup is first built, so it must be set before the first preview appears.
     */
    private boolean whiteBg = false;

    public TextColorPickerView(Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        paint = new Paint();
        paint.setColor(0xFFFF0000);
        paint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(false);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
        Logger2.debug("Alex", "Bitmap w:" + thumbBitmap.getWidth() + " h:" + thumbBitmap.getHeight());
        // isInEditMode skips loading inside layout tools, leaving colors null so onDraw paints a
        // plain grey fill.
        if (colors == null && !isInEditMode()) {
            colors = this.getContext().getResources().obtainTypedArray(R.array.img_text_colors);
        }
    }

    /**
     * 是否是新的index
     */
    private boolean isNewIndex(int newIndex) {
        return newIndex != selectedIndex;
    }

    /**
     * The popup and its views are built once and reused; later calls only recolour and move it.
     */
    private void showPreview(int index) {
        if (previewPopup == null) {
            View tv = null;
            if (whiteBg) {
                tv = View.inflate(getContext(), R.layout.img_text_color_preview_white_bg, null);
                previewHover = (ImageView) tv.findViewById(R.id.preview_hover);
                previewBgView = tv.findViewById(R.id.view_preview_color_bg);
            } else {
                tv = View.inflate(getContext(), R.layout.img_text_color_preview, null);
            }
            previewColorView = tv.findViewById(R.id.view_preview_color);
            previewPopup = new SecurePopupWindow(tv, previewWidth, previewHeight);
        }
        GradientDrawable gradientDrawable = (GradientDrawable) previewColorView.getBackground();
        final int color = colorAt(index);
        gradientDrawable.setColor(color);
        if (whiteBg) {
            previewHover.setImageResource(R.drawable.show_color_bg_transparent);
            GradientDrawable bgDrawable = (GradientDrawable) previewBgView.getBackground();
            // Tints the backing with the chosen colour at alpha 77 of 255; opaque white gets light
            // grey instead, because a white tint would not stand out on a white backing.
            bgDrawable
                    .setColor(color != 0xFFFFFFFF ? Color.argb(77, Color.red(color), Color.green(color), Color.blue(color))
                            : Color.rgb(227, 227, 227));
            previewBgView.setBackgroundDrawable(bgDrawable);
        }
        previewColorView.setBackgroundDrawable(gradientDrawable);

        // A popup already showing is moved in place, 2.5 dp further right than where it first
        // appears.
        if (previewPopup.isShowing()) {
            previewPopup.update(this, (int) (thumbX + DensityUtils.dp2fpx(2.5f)), (int) thumbY, previewWidth, previewHeight);
        } else {
            previewPopup.showAsDropDown(this, (int) thumbX, (int) thumbY);
        }
    }

    /** 根据触摸位置计算预览图的位置, 位置无效时返回false */
    private boolean updatePreviewPosition(int index, int evX, int evY) {
        // Rejects a missing array and indices outside it. The index is stored before the x check,
        // so a touch rejected for its x can still change selectedIndex.
        if (colors == null) {
            return false;
        }
        if (index >= colors.length() || index < 0) {
            return false;
        }
        if (isNewIndex(index)) {
            selectedIndex = index;
        }
        // Example: touch x 60 with xOffset 48 and 1 dp = 3 px gives 9, then half of a 21 px swatch
        // is added for thumbX = 19.
        int startX = evX - xOffset - DensityUtils.dp2px(1.0f);

        if (startX < 0) {
            return false;
        }
        startX += itemWidth >> 1;
        // The touch y is discarded; the popup offset is negative so showAsDropDown, which hangs
        // the popup below the view, lifts it up by the bar offset and height, the popup height and
        // a third of the thumb height.
        evY = -(itemHeight + previewHeight + yOffset + thumbBitmap.getHeight() / 3);
        thumbX = startX;
        thumbY = evY;
        return true;
    }

    /**
     * 点击别处时，关闭预览图
     */
    public void dismissPreview() {
        if (previewPopup != null)
            previewPopup.dismiss();
        // Clearing pressed and redrawing hides the thumb marker as well.
        pressed = false;
        invalidate();
    }

    /**
     * Returns 0 when no array is set or the index is out of range, which callers cannot tell apart
     * from a stored 0 colour.
     */
    public int colorAt(int index) {
        if (colors == null) {
            return 0;
        }
        if (index > -1 && index < colors.length()) {
            return colors.getColor(index, 0);
        }
        return 0;
    }

    public ColorPickerListener getListener() {
        return listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colors == null) {
            canvas.drawColor(0xFF888888);
            return;
        }

        // 画纯色长条起始颜色
        boundsRect.left = xOffset;
        boundsRect.top = yOffset;
        // The first swatch is drawn cornerRadius wider so its right round corners lie under the
        // second swatch, which is painted afterwards as a plain rect; only the bar's left end
        // stays round.
        boundsRect.right = boundsRect.left + itemWidth + cornerRadius;
        int color = colors.getColor(0, 0);
        paint.setColor(color);
        // In white-background mode the selected swatch uses selectionRect, which reaches
        // magnifyHeight above and below the bar.
        if (selectedIndex == 0 && previewMode == COLOR_PREVIEW_MODE_WHITEBG) {
            selectionRect.left = boundsRect.left;
            selectionRect.right = selectionRect.left + itemWidth;
            canvas.drawRoundRect(selectionRect, 4, 4, paint);
        } else {
            canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, paint);
        }

        final int lastIndex = colors.length() - 1;
        // 画中间颜色
        itemRect.left = (int) boundsRect.left;
        // Indices 1 to lastIndex - 1 step right by one itemWidth each from the bar's left edge.
        for (int i = 1; i < lastIndex; i++) {
            itemRect.left = itemRect.left + itemWidth;
            itemRect.right = itemRect.left + itemWidth;
            color = colors.getColor(i, 0);
            paint.setColor(color);
            if (i == selectedIndex && previewMode == COLOR_PREVIEW_MODE_WHITEBG) {
                selectionRect.left = itemRect.left;
                selectionRect.right = itemRect.right;
                canvas.drawRoundRect(selectionRect, 4, 4, paint);
            } else {
                canvas.drawRect(itemRect, paint);
            }
        }

        // 绘制尾部颜色
        canvas.save();
        color = colors.getColor(lastIndex, 0);
        paint.setColor(color);
        if (selectedIndex == lastIndex && previewMode == COLOR_PREVIEW_MODE_WHITEBG) {
            selectionRect.left = itemRect.right;
            selectionRect.right = selectionRect.left + itemWidth;
            canvas.drawRoundRect(selectionRect, 4, 4, paint);
        } else {
            // Clips to the last cell and draws a rounded rect starting cornerRadius to its left,
            // so the left round corners fall outside the clip and only the right end shows round;
            // save and restore keep the clip off later drawing.
            boundsRect.left = itemRect.right;
            boundsRect.right = boundsRect.left + itemWidth;
            canvas.clipRect(boundsRect);
            boundsRect.left = itemRect.right - cornerRadius;
            boundsRect.right = boundsRect.left + itemWidth + cornerRadius;
            canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, paint);
        }
        canvas.restore();

        // The background, when present, is drawn over the swatches within the bounds set in
        // onSizeChanged.
        if (background != null) {
            background.draw(canvas);
        }
        // 如果按压时，绘制那个倒三角形
        if (pressed && previewMode == COLOR_PREVIEW_MODE_NORMAL) {
            // The thumb is drawn at a fixed top and only in normal mode, so only its x follows the
            // finger.
            if (thumbBitmap != null) {
                canvas.drawBitmap(thumbBitmap, thumbX, thumbTop, bitmapPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (colors == null) {
            return;
        }
        final int colorCount = colors.length();

        // 居中
        if (itemWidth == -1) {
            // Leaves previewWidth of room and splits the rest evenly: w = 300, previewWidth = 90
            // px and 10 colours give 21 px swatches.
            itemWidth = (w - previewWidth) / colorCount;
        }
        if (itemHeight == -1) {
            itemHeight = DEFAULT_HEIGHT;
        }
        if (xOffset == -1) {
            // The shift binds looser than the minus, so this is half the unused width plus 1 dp:
            // (300 - 210) >> 1 = 45, plus 3 px at 3x density gives 48.
            xOffset = (w - itemWidth * colorCount >> 1) + DensityUtils.dp2px(1.0f);
        }
        yOffset = h - itemHeight >> 1;

        itemRect.left = xOffset;
        itemRect.right = itemRect.left + itemWidth * colorCount + DensityUtils.dp2px(2.0f);
        itemRect.top = yOffset;
        itemRect.bottom = yOffset + itemHeight;

        // selectionRect spans the bar height plus magnifyHeight on both sides; onDraw sets its
        // left and right for each swatch.
        selectionRect.top = yOffset - magnifyHeight;
        selectionRect.bottom = yOffset + itemHeight + magnifyHeight;

        boundsRect.bottom = yOffset + itemHeight;

        if (background != null) {
            background.setBounds(itemRect);
            background.setDither(true);
        }

        thumbX = xOffset - (thumbBitmap.getWidth() >> 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!touchable)
                    return false;
                pressed = true;
                // 触摸点水平转换成区域中的位置
                int pos = (int) ((event.getX() - xOffset) / itemWidth);
                // Also true while the popup is closed, so pressing the same colour again reopens
                // the preview.
                boolean isNew = isNewIndex(pos) || previewPopup == null || !previewPopup.isShowing();
                if (updatePreviewPosition(pos, (int) event.getX(), (int) event.getY())) {
                    if (isNew && previewMode == COLOR_PREVIEW_MODE_NORMAL) {
                        // 预览图展示
                        showPreview(pos);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (previewPopup != null) {
                    // Dismissal is queued as a message and runs after this event is handled, not
                    // inside it.
                    handler.sendEmptyMessage(1);
                }
                // Reports the final index even if it did not change, then signals the end of the
                // gesture.
                if (listener != null && selectedIndex > -1) {
                    listener.onColorChanged(this, selectedIndex);
                    listener.onTouchEnd();
                }
                invalidate();
                pressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                int pos2 = (int) ((event.getX() - xOffset) / itemWidth);
                // Moves report a change only in normal mode; in white-background mode the listener
                // hears of the new index only at touch end.
                boolean isNew2 = isNewIndex(pos2);
                if (updatePreviewPosition(pos2, (int) event.getX(), (int) event.getY())) {
                    if (isNew2 && previewMode == COLOR_PREVIEW_MODE_NORMAL) {
                        // 颜色改变, 回调
                        if (listener != null && selectedIndex > -1) {
                            listener.onColorChanged(this, selectedIndex);
                        }
                        // 预览图
                        showPreview(pos2);
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A Handler built without a looper binds to the constructing thread's looper; message 1 closes
     * the preview.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    dismissPreview();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Takes ownership: the previous array is recycled, so it must not be used elsewhere
     * afterwards. Swatch width and offset already computed are kept.
     */
    public void setColorArray(TypedArray array) {
        if (colors != null) {
            colors.recycle();
        }
        colors = array;
    }

    public void setColorIndex(int index) {
        selectedIndex = index;
    }

    public void setColorItemMagnifyHeight(int height) {
        magnifyHeight = height;
    }

    public void setColorItemWidth(int width) {
        itemWidth = width;
    }

    /** 设定距离左边界的偏移 */
    public void setColorItemXOffset(int offset) {
        xOffset = offset;
    }

    /** 设定预览图模式 */
    public void setColorPreviewMode(int mode) {
        // Any other value is ignored; the mode constants are private, so outside callers pass 1 or
        // 2.
        if (mode == COLOR_PREVIEW_MODE_NORMAL || mode == COLOR_PREVIEW_MODE_WHITEBG) {
            previewMode = mode;
        }
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    /**
     * 设置控件是否可以滑动
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setWhiteBgEdition(boolean whiteBg) {
        this.whiteBg = whiteBg;
    }

    /**
     * 颜色选择监听器
     */
    public interface ColorPickerListener {
        public void onColorChanged(TextColorPickerView picker, int index);

        public void onTouchEnd();
    }
}
