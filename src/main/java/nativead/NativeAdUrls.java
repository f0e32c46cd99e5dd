package nativead;

import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.List;

/** The material addresses of an admob native content ad: its first image and its logo ("" when it has none). */
public final class NativeAdUrls {
    private NativeAdUrls() {
    }

    public static String getImageUrl(NativeContentAd ad) {
        List<NativeAd.Image> images = ad == null ? null : ad.getImages();
        return images == null || images.isEmpty() ? "" : toUrl(images.get(0));
    }

    public static String getLogoUrl(NativeContentAd ad) {
        return ad == null ? "" : toUrl(ad.getLogo());
    }

    private static String toUrl(NativeAd.Image image) {
        Uri uri = image == null ? null : image.getUri();
        return uri == null ? "" : uri.toString();
    }
}
