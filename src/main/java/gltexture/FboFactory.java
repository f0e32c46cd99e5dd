/*
 * Creates a framebuffer and gives it a new texture of the requested size. GL object generation
 * runs under GlLock.LOCK.
 */
package gltexture;

import android.opengl.GLES20;

import com.renvozo.library.camera.util.CameraLog;

public class FboFactory {

    private static Fbo createFbo() {
        CameraLog.debug("MTFboFactory", "create");
        int[] fboIds = new int[1];
        synchronized (GlLock.LOCK){
            // The id written into the array is passed to the Fbo unchanged.
            GLES20.glGenFramebuffers(1, fboIds, 0);
        }
        CameraLog.debug("MTFboFactory", "createFbo id:" + fboIds[0]);
        return new Fbo(fboIds[0]);
    }

    /**
     * 创建Fbo对象
     *
     * @param width Fbo绑定的texture对象宽
     * @param height Fbo绑定的texture对象高
     * @return Fbo对象
     */
    public static Fbo create(int width, int height) {
        Texture texture = TextureFactory.createTexture(width, height);
        Fbo fbo = createFbo();
        if (!fbo.attachTexture(texture)) {
            //如果在attach texture的时候发生帧缓冲区出现错误，就再重试一次。
            CameraLog.error("MTFboFactory", "attachTexture failed, try again");
            // The failed texture is released here, and the next attach replaces the Fbo's
            // reference with a fresh texture of the same size. The Fbo is returned after that
            // second attach.
            texture.release();
            fbo.attachTexture(TextureFactory.createTexture(width, height));
        }
        return fbo;
    }
}
