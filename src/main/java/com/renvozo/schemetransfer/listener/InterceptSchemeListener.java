package com.renvozo.schemetransfer.listener;

import android.net.Uri;

/**
 * Sees each link that opens SchemeTransferActivity first; true consumes it.
 */
public interface InterceptSchemeListener {
    boolean onInterceptScheme(Uri uri);
}
