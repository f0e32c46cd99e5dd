package download.cache;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

/** Helpers of the video proxy's sources. */
public final class ProxyUtils {

    private ProxyUtils() {
    }

    /** The MIME type the URL's file extension suggests (query left aside); null when unknown. */
    public static String mimeForUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
