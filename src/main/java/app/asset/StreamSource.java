package app.asset;

import android.content.Context;

import java.io.InputStream;

/**
 * Where an image's bytes come from (a file, an asset); openStream gives null when there are none.
 */
public interface StreamSource {
    InputStream openStream(Context context);
}
