package effect;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows a freshly loaded picture in an image view with a fade-in.
 */
public class EmojiPagerAdapter {

    public static void fadeIn(ImageView view, Drawable drawable, int durationMs) {
        view.animate().cancel();
        view.setImageDrawable(drawable);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(durationMs).start();
    }
}
