package scheme;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which other apps (by link scheme) the user has opened from an ad in this run, so that
 * the prompt is shown only before an app's first opening.
 */
public final class DetailLayoutListener {
    private static final DetailLayoutListener INSTANCE = new DetailLayoutListener();
    private final Set<String> openedSchemes = new HashSet<>();

    public static DetailLayoutListener getInstance() {
        return INSTANCE;
    }

    public synchronized void record(Uri uri) {
        if (uri != null && uri.getScheme() != null) {
            openedSchemes.add(uri.getScheme());
        }
    }

    public synchronized boolean shouldPrompt(Uri uri) {
        return uri == null || uri.getScheme() == null || !openedSchemes.contains(uri.getScheme());
    }
}
