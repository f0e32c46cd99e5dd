package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Stand-in for the BlurView library's blur algorithm (the library is not served by Maven Central).
 * Blurs a bitmap in place (or returns a blurred one) and frees what it holds on destroy.
 */
public interface BlurAlgorithm {

    Bitmap blur(Bitmap bitmap, float blurRadius);

    void destroy();
}
