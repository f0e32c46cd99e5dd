/*
 * Adds a communityFromType query parameter to links. It works on any Uri, on string URLs whose
 * host is "community", and on Uris whose first path segment is "feed". If any exception occurs,
 * the input is returned unchanged.
 */
package analytics;

import android.net.Uri;

public class CommunityUriUtil {

    /**
     * buildUpon works on a copy and leaves the given Uri unchanged; appendQueryParameter adds the
     * value even if the key is already present.
     */
    public static Uri appendCommunityType(Uri uri, int communityFromType) {
        Uri newUri = uri;
        try {
            newUri = uri.buildUpon()
                    .appendQueryParameter("communityFromType", String.valueOf(communityFromType))
                    .build();
        } catch (Exception e) {
        }
        return newUri;
    }

    // 只处理 host 为 community 的链接，解析失败时原样返回
    public static String appendCommunityTypeToUrl(String url, int communityFromType) {
        String newUrl = url;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (!host.equals("community")) {
                return url;
            }

            newUrl = appendCommunityType(uri, communityFromType).toString();
        } catch (Exception e) {
        }
        return newUrl;
    }

    // 只处理首段路径为 feed 的链接，解析失败时原样返回
    public static Uri appendCommunityTypeForFeed(Uri uri, int communityFromType) {
        Uri newUri = uri;
        try {
            // A Uri with no path segments makes get(0) throw, and the catch then returns the Uri
            // unchanged.
            String path = uri.getPathSegments().get(0);
            if (!path.equals("feed")) {
                return uri;
            }

            newUri = appendCommunityType(uri, communityFromType);
        } catch (Exception e) {
        }
        return newUri;
    }
}
