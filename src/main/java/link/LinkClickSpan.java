/*
 * Draws a LinkSpan's text colour, pressed background, underline and style, and passes taps to the
 * link's listener. The pressed flag is switched by LinkTouchMovementMethod, which then invalidates
 * the view, and it is read back in updateDrawState on the next redraw.
 */
package link;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Draws a LinkSpan in a text (its colours, pressed look and underline) and tells its listener
 * when it is tapped.
 */
public class LinkClickSpan extends ClickableSpan {

    private final Context context;
    private final LinkSpan linkSpan;
    /**
     * The text handed to the listener on a tap: the link's own text by default, or the matched
     * occurrence when LinkTextBuilder creates the span.
     */
    private final String clickedText;
    /**
     * Affects only drawing; onClick ignores it.
     */
    private boolean pressed;

    public LinkClickSpan(Context context, LinkSpan linkSpan) {
        this(context, linkSpan, linkSpan.getText());
    }

    public LinkClickSpan(Context context, LinkSpan linkSpan, String clickedText) {
        this.context = context;
        this.linkSpan = linkSpan;
        this.clickedText = clickedText;
    }

    public LinkSpan getLinkSpan() {
        return linkSpan;
    }

    public Context getContext() {
        return context;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A link without a listener is drawn as a link, but tapping it does nothing.
        LinkSpan.ClickSpanListener listener = linkSpan.getClickListener();
        if (listener != null) {
            listener.onSpanClick(linkSpan, clickedText);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // A colour of 0 means unset, so the paint's own link colour is used.
        int normal = linkSpan.getTextColor() != 0 ? linkSpan.getTextColor() : ds.linkColor;
        if (pressed) {
            ds.setColor(linkSpan.getPressedTextColor() != 0 ? linkSpan.getPressedTextColor() : normal);
            // For example, a base colour 0xFF2196F3 at the default alpha of 0.2 gives an alpha of
            // round(255 × 0.2) = 51.
            ds.bgColor = linkSpan.pressedBackground(normal);
        } else {
            ds.setColor(normal);
            // Resets the background so that a released link loses its pressed look on the next
            // redraw.
            ds.bgColor = 0;
        }
        ds.setUnderlineText(linkSpan.isUnderline());
        // -1 keeps the paint's current typeface.
        if (linkSpan.getTextStyle() >= 0) {
            ds.setTypeface(Typeface.create(ds.getTypeface(), linkSpan.getTextStyle()));
        }
    }
}
