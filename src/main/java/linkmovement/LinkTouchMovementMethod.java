/*
 * Tracks the single link a finger holds down and turns lifting the finger on that same link into a
 * tap. findSpan maps a touch point to the LinkClickSpan under it, and setPressed moves the pressed
 * flag and redraws. onTouchEvent decides what happens for DOWN, MOVE and UP. Because getInstance
 * hands out one shared object, pressedSpan is shared by every text view that uses it.
 */
package linkmovement;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;

import link.LinkClickSpan;

/**
 * Lets the links of a text be pressed and tapped: the pressed link draws its pressed look until
 * the finger lifts (a tap) or leaves it (no tap). Touches that miss every link are not consumed.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    private static LinkTouchMovementMethod instance;

    @Nullable
    private LinkClickSpan pressedSpan;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    @Nullable
    public LinkClickSpan getPressedSpan() {
        return pressedSpan;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        LinkClickSpan touched = findSpan(widget, buffer, event);
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(widget, touched);
            // Returning false when no link is under the finger leaves the touch to the view.
            return touched != null;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Leaving the span cancels the press. MOVE never presses a span again, so coming back
            // onto the link does not restore the press.
            if (pressedSpan != null && touched != pressedSpan) {
                setPressed(widget, null);
            }
            return pressedSpan != null;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A tap counts only when the finger lifts on the same span it pressed.
            LinkClickSpan tapped = pressedSpan != null && touched == pressedSpan ? pressedSpan : null;
            setPressed(widget, null);
            Selection.removeSelection(buffer);
            if (tapped != null) {
                tapped.onClick(widget);
                return true;
            }
            return false;
        }
        // Any other action, such as CANCEL, clears the press without a tap.
        setPressed(widget, null);
        Selection.removeSelection(buffer);
        return false;
    }

    private void setPressed(TextView widget, @Nullable LinkClickSpan span) {
        if (pressedSpan != null) {
            pressedSpan.setPressed(false);
        }
        pressedSpan = span;
        if (span != null) {
            span.setPressed(true);
        }
        widget.invalidate();
    }

    @Nullable
    private static LinkClickSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        if (widget.getLayout() == null) {
            return null;
        }
        // Converts to layout coordinates by removing padding and adding scroll.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        // Beyond the line's text ends, getOffsetForHorizontal would snap to the nearest character,
        // so such touches find no link.
        if (x < widget.getLayout().getLineLeft(line) || x > widget.getLayout().getLineRight(line)) {
            return null;
        }
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        LinkClickSpan[] spans = buffer.getSpans(offset, offset, LinkClickSpan.class);
        // Where spans overlap, the last one returned wins.
        return spans.length > 0 ? spans[spans.length - 1] : null;
    }
}
