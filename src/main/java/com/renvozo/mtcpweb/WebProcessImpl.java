package com.renvozo.mtcpweb;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.renvozo.schemetransfer.ISchemeProcessor;
import com.renvozo.schemetransfer.SchemeEntity;

import java.util.List;

/**
 * The processor of the web component's scheme host (MTCPWebHelper.SCHEME_TAG): a link such as
 * {@code mtec://mtui/webview?url=...} is launched as {@code webview://?url=...} by WebLauncher; the transfer screen
 * it came through closes, so the page's Close leaves it.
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
        boolean launched = WebLauncher.launchByScheme(context, target);
        if (launched && fromTransferActivity && context instanceof Activity) {
            // the transfer screen re-sends its link on each resume: it closes once the page is open
            ((Activity) context).finish();
        }
        return launched;
    }
}
