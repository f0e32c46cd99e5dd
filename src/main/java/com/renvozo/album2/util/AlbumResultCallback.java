package com.renvozo.album2.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Told of the album's result, by the class whose name the album's starter put into
 * EXTRA_ALBUM_RESULT_CALLBACK_CLASS_NAME; built through its no-argument constructor.
 */
public interface AlbumResultCallback {
    /** True when the album is to finish itself; false when the callback finishes it. */
    boolean onAlbumResult(Activity activity, int requestCode, int resultCode, Intent data);
}
