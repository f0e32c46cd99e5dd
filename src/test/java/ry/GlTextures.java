package ry;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GPU's textures (under Robolectric no GL context draws or keeps anything), for
 * the image engine's filter render pass (MTFilterGLRender, native, not rebuilt) and for its texture
 * copy (MTOpenGL.copyTexture, whose shaders are the native renderer's), named in
 * robolectric.properties: a plain pass-through, not a renderer. A texture keeps the picture
 * uploaded to it (GLUtils.texImage2D on the bound texture); a render pass draws nothing, its output
 * texture gets its input's picture; a copy gives its target texture the source's picture at the
 * target's size; glReadPixels on a framebuffer answers the picture of the
 * texture attached to it (into an int buffer: RGBA bytes, rows from the bottom, as GL reads). So a
 * pass this build can't render hands its picture on instead of an empty one. Ids and the other GL
 * calls are Robolectric's.
 */
public final class GlTextures {
    private static final Map<Integer, Bitmap> PICTURES = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> ATTACHED = new ConcurrentHashMap<>();
    /** The bound texture and framebuffer of the calling thread's GL context. */
    private static final ThreadLocal<int[]> BOUND = ThreadLocal.withInitial(() -> new int[2]);

    private GlTextures() {
    }

    @Implements(GLES20.class)
    public static class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
        @Implementation
        protected static void glBindTexture(int target, int texture) {
            BOUND.get()[0] = texture;
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            BOUND.get()[1] = framebuffer;
        }

        @Implementation
        protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
            ATTACHED.put(BOUND.get()[1], texture);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                PICTURES.remove(textures[offset + i]);
            }
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            Integer texture = ATTACHED.get(BOUND.get()[1]);
            Bitmap picture = texture == null ? null : PICTURES.get(texture);
            if (picture == null || !(pixels instanceof IntBuffer) || x < 0 || y < 0
                    || x + width > picture.getWidth() || y + height > picture.getHeight()) {
                return;
            }
            IntBuffer out = (IntBuffer) pixels;
            int[] row = new int[width];
            for (int r = 0; r < height; r++) {
                picture.getPixels(row, 0, width, x, picture.getHeight() - 1 - y - r, width, 1);
                for (int i = 0; i < width; i++) {
                    // R, G, B, A bytes in memory, read as a little-endian int
                    int c = row[i];
                    out.put(out.position() + r * width + i, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
                }
            }
        }
    }

    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            PICTURES.put(BOUND.get()[0], bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    @Implements(className = "com.renvozo.core.MTFilterGLRender", isInAndroidSdk = false)
    public static class ShadowMTFilterGLRender {
        /** The arguments as the app's callers pass them: framebuffer and texture in, framebuffer and texture out, size. */
        @Implementation
        protected int nRenderToOutTexture(long handle, int inFramebuffer, int inTexture, int outFramebuffer,
                                          int outTexture, int width, int height, float alpha) {
            Bitmap picture = PICTURES.get(inTexture);
            if (picture != null) {
                PICTURES.put(outTexture, picture);
            }
            return outTexture;
        }
    }

    @Implements(className = "com.renvozo.core.openglView.MTOpenGL", isInAndroidSdk = false)
    public static class ShadowMTOpenGL {
        /** Draws the source texture over the target's framebuffer (width x height): the target gets its picture. */
        @Implementation
        protected void copyTexture(int srcTexture, int width, int height, int dstTexture, int dstFramebuffer) {
            Bitmap picture = PICTURES.get(srcTexture);
            if (picture != null && dstTexture != 0 && width > 0 && height > 0) {
                PICTURES.put(dstTexture, picture.getWidth() == width && picture.getHeight() == height
                        ? picture : Bitmap.createScaledBitmap(picture, width, height, true));
            }
        }
    }
}
