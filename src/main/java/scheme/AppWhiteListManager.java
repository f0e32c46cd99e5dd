/*
 * A process-wide holder of the link schemes that open without a prompt, together with the
 * UriHandler for them. setWhiteList replaces both at once, and contains and getHandler read them
 * under the same lock.
 */
package scheme;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.uri.UriHandler;

/** The apps whose links open without a prompt, by scheme, and the host's handler for them. */
public final class AppWhiteListManager {
    private static final AppWhiteListManager INSTANCE = new AppWhiteListManager();
    private List<String> whiteList = new ArrayList<>();
    private UriHandler handler;

    private AppWhiteListManager() {
    }

    public static AppWhiteListManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setWhiteList(ArrayList<String> whiteList, UriHandler handler) {
        // A copy is kept, so later edits to the caller's list change nothing here; null gives an
        // empty list, so contains returns false.
        this.whiteList = whiteList == null ? new ArrayList<>() : new ArrayList<>(whiteList);
        this.handler = handler;
    }

    public synchronized boolean contains(Uri uri) {
        return uri != null && uri.getScheme() != null && whiteList.contains(uri.getScheme());
    }

    public synchronized UriHandler getHandler() {
        return handler;
    }
}
