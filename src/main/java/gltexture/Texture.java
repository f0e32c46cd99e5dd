/*
 * Holds a GL texture id together with its size. Setting the id array to null marks a released
 * texture: isValid checks it and release uses it to avoid deleting twice. The width and height
 * stay readable after release.
 */
package gltexture;

import android.opengl.GLES20;

import com.renvozo.library.camera.util.CameraLog;

/**
 * GL Texture 对象
 */
public class Texture {

    private int width;
    private int height;
    private int[] ids;

    Texture(int id, int width, int height) {
        ids = new int[1];
        ids[0] = id;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        // Must not be called after release, because ids is null then and the array access throws.
        return ids[0];
    }

    public int getWidth() {
        return width;
    }

    public boolean isValid() {
        return ids != null;
    }


    /**
     * 这里会把gl纹理对象释放掉。释放完后依然可以使用此对象，但是已经和gl纹理没关系了。
     */
    public void release() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTTexture", "release thread name:" + Thread.currentThread().getName()
                    + " this:" + this);
        }
        if (isValid()) {
            synchronized (GlLock.LOCK){
                // Deletion happens under GlLock.LOCK, the same monitor used when textures are
                // created.
                GLES20.glDeleteTextures(ids.length, ids, 0);
            }
            ids = null;
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTTexture", "error! it has been released thread name:"
                        + Thread.currentThread().getName() + " this:" + this);
            }
        }
    }
}
