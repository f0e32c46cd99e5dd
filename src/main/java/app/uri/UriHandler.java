/*
 * Acts on a single URI, given the context to act in.
 */
package app.uri;

import android.content.Context;
import android.net.Uri;

public interface UriHandler {
    void handleUri(Context context, Uri uri);
}
