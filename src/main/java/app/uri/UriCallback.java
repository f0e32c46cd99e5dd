/*
 * Receives notice when a URI is added, removed or changed.
 */
package app.uri;

import android.net.Uri;

public interface UriCallback {
    void onUriAdded(Uri uri);
    void onUriRemoved(Uri uri);
    void onUriChanged(Uri uri);
}
