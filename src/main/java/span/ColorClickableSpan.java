package span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A tappable run of text in one colour, without underline, that reports taps to its listener.
 */
public class ColorClickableSpan extends ClickableSpan {

    public interface ClickListener<T extends ClickableSpan> {
        void onClick(View widget, T span);
    }

    private final int color;
    private final ClickListener<ColorClickableSpan> listener;

    public ColorClickableSpan(int color, ClickListener<ColorClickableSpan> listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (listener != null) {
            listener.onClick(widget, this);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        paint.setColor(color);
        paint.setUnderlineText(false);
    }
}
