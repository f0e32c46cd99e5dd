package glutil;

import shader.TextureUtils;

/**
 * GL texture helpers; run on a thread with a current GL context.
 */
public class GlTextureUtils {

    /**
     * Makes one empty RGBA texture of the size for each slot of ids, linear filtered and clamped.
     */
    public static void generateTextures(int[] ids, int width, int height) {
        TextureUtils.createTexture(ids, width, height);
    }
}
