/*
 * Shows a vertical picker drawn directly on the canvas, in which a stack of rows scrolls past a
 * fixed highlight band at the view's vertical centre. The top of contentRect is the single scroll
 * position: currentIndex is always derived from it, as the row under the centre, and onDraw paints
 * from it. A tap on a row animates that row to the centre, a tap on the centred row selects it,
 * and a drag scrolls with the finger. Releasing ends in either a selection or a dismissal reported
 * to MenuListener, and the view then hides itself until setItems shows it again.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

import com.renvozo.meitupic.modularembellish.R;

/**
 * 这个列表控件属于一个定制性比较强的特化控件， 有如下特色：
 *
 * <ul>
 *     <li>点击后松手后会平滑滚动到手指停留的位置，带动画；</li>
 *     <li>有一个由调用者指定的默认位置；</li>
 * </ul>
 */
public class ScrollMenu extends View {

    /**
     * SRC_ATOP keeps the text and the band only where the rounded background is already opaque
     * inside the saved layer, so both are clipped to the rounded list shape.
     */
    private static final Xfermode srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private MenuListener listener = null;

    private MenuItem2[] menuItems = new MenuItem2[0];

    private Paint paint;

    private int selectedBgColor;
    private int selectedTextColor;
    private int normalBgColor;
    private int normalTextColor;

    /**
     * Row under the finger at ACTION_DOWN, or -1 when the press fell outside the list.
     */
    private int pressedIndex = -1;
    /**
     * Row lying under the view's vertical centre, recomputed from contentRect.top during drags and
     * animation frames.
     */
    private int currentIndex = 0;

    private float touchStartY = 0, lastY = 0;
    /**
     * Direction of the last move step; a change of direction resets the drag origin.
     */
    private boolean movingUp = true;

    private boolean isDragging = false;
    private int touchSlop = 8;

    /**
     * When set, ACTION_DOWN skips hit-testing, and the first release without a drag only clears
     * this flag instead of selecting or dismissing.
     */
    private boolean touchFromOutside = false;

    private ValueAnimator animator = null;

    private RectF itemRect = new RectF();

    private int itemHeight;
    private int itemWidth;
    private int itemTextSize;

    private RectF contentRect = new RectF();
    /**
     * Value of contentRect.top when the current drag segment began; offsets are measured from it.
     */
    private float dragStartTop;
    private float cornerRadius = 6;

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // A hidden menu stops animating instead of scrolling invisibly.
            if (getVisibility() != View.VISIBLE) {
                animation.cancel();
            } else {
                contentRect.offsetTo(contentRect.left, (Float) animation.getAnimatedValue());
                // Example: height 400, itemHeight 50, top 25 gives (200 - 25) / 50 = 3.5, which
                // truncates to row 3.
                currentIndex = (int) ((getHeight() / 2 - contentRect.top) / itemHeight);
                invalidate();
            }
        }
    };

    private Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animation.removeAllListeners();
            ((ValueAnimator) animation).removeAllUpdateListeners();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            ((ValueAnimator) animation).removeAllUpdateListeners();
            // Acts only if the finished animation is still the one held in animator, so a run that
            // was replaced or nulled by another call cannot select or dismiss.
            if (animator == animation) {
                if (currentIndex > -1 && currentIndex < menuItems.length) {
                    selectItem(currentIndex);
                } else {
                    dismiss();
                }
            }
        }
    };

    public ScrollMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Resources r = context.getResources();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);

        // Each colour and size falls back to a resource or literal default when the attribute is
        // absent.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollMenu);
        selectedBgColor = ta.getColor(R.styleable.ScrollMenu_selectedBackground, 0xFFFFEAEE);
        selectedTextColor = ta.getColor(R.styleable.ScrollMenu_selectedTextColor, r.getColor(R.color.watermelon));
        normalBgColor = ta.getColor(R.styleable.ScrollMenu_normalBackgourd, r.getColor(R.color.white));
        normalTextColor = ta.getColor(R.styleable.ScrollMenu_normalTextColor, r.getColor(R.color.dark_gray));

        itemHeight = ta.getDimensionPixelSize(R.styleable.ScrollMenu_itemHeight,
                r.getDimensionPixelSize(R.dimen.meitu_mosaic__scrollmenu_item_height));
        itemWidth = ta.getDimensionPixelSize(R.styleable.ScrollMenu_itemWidth,
                r.getDimensionPixelSize(R.dimen.meitu_mosaic__scrollmenu_item_width));
        itemTextSize = ta.getDimensionPixelSize(R.styleable.ScrollMenu_itemTextSize,
                r.getDimensionPixelSize(R.dimen.meitu_mosaic__scrollmenu_item_textsize));
        ta.recycle();

        // The corner radius comes only from resources and is not read from the attributes.
        cornerRadius = r.getDimension(R.dimen.meitu_mosaic__scrollmenu_bg_radius);

        // Both rects start at one item's size; positionContent later stretches contentRect to the
        // full list.
        contentRect.right = itemWidth;
        contentRect.bottom = itemHeight;
        itemRect.right = itemWidth;
        itemRect.bottom = itemHeight;

        paint.setTextSize(itemTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 隐藏菜单
     */
    private void dismiss() {
        // The listener is notified while the view is still visible, and only then is it hidden and
        // any scroll animation stopped.
        if (listener != null) {
            listener.onMenuHidden();
        }
        setVisibility(View.INVISIBLE);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void selectItem(int index) {
        // Callers check that index lies within menuItems before calling; the listener receives
        // both the index and the original Labeled.
        if (listener != null) {
            listener.onItemSelected(index, menuItems[index].item);
        }
        setVisibility(View.INVISIBLE);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void positionContent(int width, int height) {
        // Centres the list horizontally and places row currentIndex at the vertical centre.
        // Example: height 400, itemHeight 50, currentIndex 2 gives top = 175 - 100 = 75, so row 2
        // spans 175 to 225. A negative index is treated as 0.
        contentRect.offsetTo((width - itemWidth) / 2,
                (height - itemHeight) / 2 - itemHeight * (currentIndex < 0 ? 0 : currentIndex));

        contentRect.bottom = contentRect.top + itemHeight * menuItems.length;
    }

    private void animateToIndex(int index) {
        if (animator != null) {
            animator.cancel();
        }
        // The target is the same top that positionContent would compute for index, so the
        // animation ends with that row centred. Each frame updates currentIndex, and the end
        // listener then selects or dismisses.
        animator = ValueAnimator.ofFloat(contentRect.top, (getHeight() - itemHeight) / 2 - itemHeight
                * (index < 0 ? 0 : index));
        animator.addUpdateListener(updateListener);
        animator.addListener(animatorListener);
        animator.setDuration(600);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setItems(Labeled[] items, int initialIndex) {
        // Null or empty input becomes an empty array, and each MenuItem2 measures its text with
        // the current paint.
        if (items != null && items.length != 0) {
            menuItems = new MenuItem2[items.length];
            for (int i = 0; i < items.length; i++) {
                menuItems[i] = new MenuItem2(items[i], paint);
            }
        } else {
            menuItems = new MenuItem2[0];
        }
        // Clamps the start row. With 3 items, 5 becomes 2. With no items, the value first becomes
        // 0 and then -1 because length - 1 is -1.
        if (initialIndex < 0) {
            initialIndex = 0;
        } else if (initialIndex >= menuItems.length) {
            initialIndex = menuItems.length - 1;
        }

        pressedIndex = -1;
        currentIndex = initialIndex;
        // Before the first layout, width and height are 0; onLayout positions the list again once
        // the size changes.
        positionContent(getWidth(), getHeight());
        if (getVisibility() == View.VISIBLE) {
            invalidate();
        } else {
            setVisibility(View.VISIBLE);
        }

        // Setting new items abandons any scroll still in progress.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode() || menuItems == null || menuItems.length == 0 || getHeight() == 0) {
            return;
        }

        // The layer is bounded to contentRect so the SRC_ATOP composites below blend only against
        // the rounded background drawn into it.
        final int saveLayerCount = canvas.saveLayer(contentRect, null, Canvas.ALL_SAVE_FLAG);

        paint.setColor(normalBgColor);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint);

        paint.setXfermode(srcAtopXfermode);

        final float textWidth = contentRect.width();
        itemRect.offsetTo(contentRect.left, contentRect.top);
        itemRect.bottom = itemRect.top + itemHeight;
        paint.setColor(normalTextColor);
        // Draws every row except currentIndex in its own slot; that slot is skipped because its
        // text is drawn later inside the centre band.
        for (int i = 0; i < menuItems.length; i++) {
            if (i == currentIndex) {
                itemRect.top += itemHeight;
                itemRect.bottom += itemHeight;
                continue;
            }

            // The pressed row is tinted only before a drag starts; the colour is restored right
            // after so later rows stay normal.
            if (!isDragging && pressedIndex == i) {
                paint.setColor(selectedTextColor);
            }
            canvas.drawText(menuItems[i].text,
                    itemRect.left + (textWidth - menuItems[i].textWidth) / 2,
                    itemRect.top + (itemHeight - menuItems[i].textHeight) / 2 - paint.ascent(), paint);
            if (!isDragging && pressedIndex == i) {
                paint.setColor(normalTextColor);
            }
            itemRect.top += itemHeight;
            itemRect.bottom += itemHeight;
        }

        // The band sits at a fixed position in the view, independent of scroll. Under SRC_ATOP it
        // is invisible wherever the list's background does not reach.
        itemRect.offsetTo(contentRect.left, (getHeight() - itemHeight) / 2);
        paint.setColor(selectedBgColor);
        canvas.drawRect(itemRect, paint);

        paint.setColor(selectedTextColor);
        // The current row's text is drawn at the band, not at its scrolled slot, so it stays fixed
        // at the centre while the other rows move.
        if (currentIndex > -1 && currentIndex < menuItems.length) { // 在范围内
            itemRect.offsetTo(contentRect.left, (getHeight() - itemHeight) / 2);
            canvas.drawText(menuItems[currentIndex].text,
                    itemRect.left + (textWidth - menuItems[currentIndex].textWidth) / 2,
                    itemRect.top + (itemHeight - menuItems[currentIndex].textHeight) / 2 - paint.ascent(), paint);
        }

        // The paint is shared with measurement and later draws, so the transfer mode must not
        // persist.
        paint.setXfermode(null);

        canvas.restoreToCount(saveLayerCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Skipping unchanged layouts keeps a scrolled or animated position from being reset to
        // currentIndex.
        if (!changed) {
            return;
        }

        final int width = right - left;
        final int height = bottom - top;
        positionContent(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running scroll, and the drag starts from wherever the list
                // currently is.
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                touchStartY = event.getY();
                lastY = touchStartY;
                movingUp = true;
                dragStartTop = contentRect.top;
                isDragging = false;

                if (!touchFromOutside) { // 在内部直接进行，触摸点判断
                    float x = event.getX(), y = event.getY();
                    if (contentRect.contains(x, y)) { // 确定触摸到我们的区域
                        float top = contentRect.top;
                        for (int i = 0; i < menuItems.length; i++) {
                            // Walks down the rows to find the one containing y; when the touch
                            // came from outside, this step is skipped and pressedIndex keeps its
                            // previous value.
                            if (y > top && y < top + itemHeight) {
                                pressedIndex = i;
                                break;
                            }
                            top += itemHeight;
                        }
                    } else {
                        pressedIndex = -1;
                    }
                }
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // A tap that began outside the view is absorbed once, so the menu stays open.
                if (touchFromOutside && !isDragging) {
                    touchFromOutside = false;
                } else if (!isDragging) { // 非拖动状态，点到选项则选中或平移，没有点到才消失
                    if (pressedIndex > -1 && pressedIndex < menuItems.length) { // 在范围内
                        if (pressedIndex == currentIndex) { // 不移位直接选中
                            selectItem(currentIndex);
                        } else { // 平移到点中的位置
                            animateToIndex(pressedIndex);
                        }
                    } else {
                        dismiss();
                    }
                } else { // 处于拖动状态
                    // After a drag, the row currently under the centre is selected without any
                    // settling animation.
                    if (currentIndex > -1 && currentIndex < menuItems.length) { // 在范围内
                        selectItem(currentIndex);
                    } else {
                        dismiss();
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Consumes the move event without scrolling when there is nothing to scroll.
                if (menuItems == null || menuItems.length == 0) {
                    return true;
                }

                float y = event.getY();

                boolean tempMoveDir = movingUp;
                if (y <= lastY) {
                    movingUp = true;
                } else {
                    movingUp = false;
                }
                // 方向改变时以当前位置重新作为拖动起点
                if (movingUp != tempMoveDir) {
                    touchStartY = lastY;
                    dragStartTop = contentRect.top;
                }

                // Half an item and half the view height, both computed in integer division before
                // conversion to float.
                float items = itemHeight / 2;
                float height = getHeight() / 2;

                float tempY = y - touchStartY;
                // Once the slop is exceeded, isDragging stays true until the next ACTION_DOWN.
                isDragging |= Math.abs(tempY) > touchSlop;
                if (isDragging) {
                    // Clamps scrolling so the last row cannot rise past the centre and the first
                    // row cannot drop below it. Example: centre 200, half item 25, 4 rows of 50
                    // gives a top range of 25 to 175.
                    if (tempY + dragStartTop + contentRect.height() < height + items) {
                        contentRect.offsetTo(contentRect.left, height + items - contentRect.height());
                        currentIndex = menuItems.length - 1;
                    } else if (tempY + dragStartTop > height - items) {
                        contentRect.offsetTo(contentRect.left, height - items);
                        currentIndex = 0;
                    } else {
                        contentRect.offsetTo(contentRect.left, dragStartTop + tempY);
                        // Example: centre 200, top 100, itemHeight 50 gives (200 - 100) / 50 = row
                        // 2.
                        currentIndex = (int) ((height - (contentRect.top)) / itemHeight);
                    }
                }

                lastY = y;
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            // Cancel and every other unhandled action, including a second pointer going down,
            // reset the touch state and dismiss the menu.
            default:
                isDragging = false;
                touchFromOutside = false;
                dismiss();
                break;
        }
        return true;
    }

    public void setIsTouchEventFromOutside(boolean flag) {
        this.touchFromOutside = flag;
        // In outside mode, currentIndex is kept non-negative so a later drag or draw starts at row
        // 0.
        if (touchFromOutside && currentIndex < 0) {
            currentIndex = 0;
        }
    }

    public void setMenuListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Holds a Labeled together with its display text and metrics, computed once with the paint's
     * text size at construction time.
     */
    private static class MenuItem2 {
        private Labeled item;
        private String text;
        private float textWidth;
        private float textHeight;

        /**
         * @param item 菜单项，需实现getText()方法提供显示的字符串
         * @param paint paint
         */
        public MenuItem2(Labeled item, Paint paint) {
            this.item = item;

            this.text = item.getText();
            // A null label is shown as an empty string so that measuring and drawing do not fail.
            if (text == null) {
                text = "";
            }

            textWidth = paint.measureText(this.text);
            // The text size stands in for the row's text height when centring the text vertically.
            textHeight = paint.getTextSize();
        }
    }

    public interface Labeled {
        /**
         * @return 所要显示的字符串
         */
        String getText();
    }

    /**
     * Both callbacks fire while the view is still visible, just before it hides itself.
     */
    public interface MenuListener {
        /**
         * 某项被选中
         */
        void onItemSelected(int which, Labeled item);

        /**
         * 列表视图消失
         */
        void onMenuHidden();
    }
}
