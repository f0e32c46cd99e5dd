package com.renvozo.mtcpweb;

import android.content.Context;
import android.net.Uri;

import com.renvozo.schemetransfer.ISchemeProcessor;
import com.renvozo.schemetransfer.SchemeEntity;

import java.util.List;

/**
 * The processor of the web component's scheme host (MTCPWebHelper.SCHEME_TAG): a link such as
 * {@code mtec://mtui/webview?url=...} is launched as {@code webview://?url=...} by WebLauncher.
 */
public class WebProcessImpl implements ISchemeProcessor {

    @Override
    public boolean processUri(boolean fromTransferActivity, Context context, SchemeEntity entity) {
        Uri uri = entity == null ? null : entity.mUri;
        if (uri == null) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return false;
        }
        Uri target = new Uri.Builder().scheme(uri.getScheme()).authority(segments.get(0))
                .encodedQuery(uri.getEncodedQuery()).build();
        return WebLauncher.launchByScheme(context, target);
    }
}
