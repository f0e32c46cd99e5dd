package ua.anatolii.graphics.ninepatch;

import android.graphics.Bitmap;

/**
 * Stand-in for the NinePatchChunk library (not served by Maven Central): what reading a raw
 * nine-patch gives, the content bitmap (a, the border cut off) and its chunk (b).
 */
public class a_2 {
    public Bitmap a;
    public NinePatchChunk b;

    public a_2(Bitmap bitmap, NinePatchChunk chunk) {
        a = bitmap;
        b = chunk;
    }
}
