/*
 * Creates GL textures of a given size and wraps each id in a Texture. createTexture asks for
 * exactly one texture and returns it.
 */
package gltexture;

import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

import glutil.GlTextureUtils;

/**
 * GL Texture构造工厂
 */

public class TextureFactory {

    public static Texture createTexture(int width, int height) {
        List<Texture> list = createTextures(1, width, height);
        // Takes the first entry of a one-element list.
        return list.get(0);
    }

    /**
     * 创建Texture
     *
     * @param num    的数量
     * @param width  texture宽
     * @param height texture高
     * @return Texture list
     */
    public static List<Texture> createTextures(int num, int width, int height) {

        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTTextureFactory", "createTextures thread:" + Thread.currentThread().getName()
                    + " count:" + num + " width: " + width + " height:" + height);
        }

        // A negative num makes the ArrayList constructor throw IllegalArgumentException. With 0,
        // an empty list is returned.
        List<Texture> list = new ArrayList<>(num);
        int[] ids = new int[num];
        synchronized (GlLock.LOCK){
            // GlTextureUtils fills the id array while the shared GL lock is held.
            GlTextureUtils.generateTextures(ids, width, height);
        }
        for (int i = 0; i < ids.length; i++) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("MTTextureFactory", "createTexture id:" + ids[i]);
            }
            // Every Texture records the same width and height; the order of the list follows the
            // order of the ids.
            list.add(new Texture(ids[i], width, height));
        }
        return list;
    }
}
