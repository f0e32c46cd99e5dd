/*
 * Builds cache file names and keys from URLs. A file name is the CacheKeyUtils key plus a short
 * extension taken from the URL, and getCacheKey encodes either the embedded url query parameter or
 * the whole URL.
 */
package cache;

import android.net.Uri;
import android.text.TextUtils;

import common.CacheKeyUtils;
import util.UrlCodec;

public class UrlFileNameGenerator implements FileNameGenerator {

    private static String getExtension(String url) {
        String extension;
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // 防止出现类似'http....?signature=252e93a2bad4fe.aefs6d'
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + 4 > url.length()) {
            extension = url.substring(dotIndex + 1, url.length());
        } else {
            extension = "";
        }

        return extension;
    }

    public static String getCacheKey(String url){
        Uri uri = Uri.parse(url);
        // With a url query parameter, the key uses only host, path and the encoded parameter, so
        // other query parameters do not change it.
        String realUrl = uri.getQueryParameter("url");
        String cacheKey;
        if(!TextUtils.isEmpty(realUrl)){
            String urlStr = UrlCodec.encode(realUrl);
            cacheKey = uri.getHost() + (uri.getPath() == null?"":uri.getPath()) + "?url=" + urlStr;
        }else{
            cacheKey = UrlCodec.encode(url);
        }
        return cacheKey;
    }


    @Override
    public String generate(String url) {
        String extension = getExtension(url);
        String fileName = CacheKeyUtils.generateKey(url);
        return TextUtils.isEmpty(extension) ? fileName : fileName + "." + extension;
    }

}
