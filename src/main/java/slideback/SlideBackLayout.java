package slideback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The first child of a page's decor view that closes the page when the user drags from its left
 * edge over a third of its width. A horizontal list inside turns the gesture off while it scrolls.
 */
public class SlideBackLayout extends FrameLayout {

    private final int edgeSize;
    private final int touchSlop;
    private boolean enableGesture = true;
    private boolean dragging;
    private float downX;

    public SlideBackLayout(Context context) {
        super(context);
        edgeSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enableGesture) {
        this.enableGesture = enableGesture;
    }

    // A drag that starts at the left edge and has moved right past the touch slop.
    private boolean isEdgeDrag(MotionEvent event) {
        return downX <= edgeSize && event.getX() - downX > touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture) {
            dragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = isEdgeDrag(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!dragging) {
            if (enableGesture && action == MotionEvent.ACTION_MOVE) {
                dragging = isEdgeDrag(event);
            }
            if (!dragging) {
                boolean handled = super.onTouchEvent(event);
                return handled || (enableGesture && action == MotionEvent.ACTION_DOWN && downX <= edgeSize);
            }
        }
        float offset = Math.max(0, event.getX() - downX);
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationX(offset);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (action == MotionEvent.ACTION_UP && offset > getWidth() / 3f && getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).setTranslationX(0);
                }
            }
        }
        return true;
    }
}
