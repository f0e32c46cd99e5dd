/*
 * Wraps a GL framebuffer id and the texture attached to it. GL bind and delete calls run under
 * GlLock.LOCK. release deletes the framebuffer and also releases the attached texture. Instances
 * are created by FboFactory through the package-private constructor.
 */
package gltexture;

import android.opengl.GLES20;

import com.renvozo.library.camera.util.CameraLog;

/**
 * Gl FBO 对象
 */

public class Fbo {

    private int fboId; //帧缓存对象ID
    private Texture texture; //fbo中绑定的texture对象

    Fbo(int id) {
        fboId = id;
    }

    /**
     * 将texture对象和fbo绑定
     * @param texture texture对象
     */
    public boolean attachTexture(Texture texture) {
        // The texture is stored before the status check, so it stays held even when false is
        // returned.
        this.texture = texture;
        synchronized (GlLock.LOCK){
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        }
        // The status check runs outside the lock, right after the bind above.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFbo", "frame buffer status:" + status
                        + " thread name:" + Thread.currentThread().getName() + " this:" + this);
            }
            return false;
        }
        return true;
    }

    /**
     * 将texture和Fbo分开，解除绑定
     */
    public void detachTexture() {
        // Only drops the reference. The texture is not released and stays attached on the GL side,
        // so the caller now owns its lifetime.
        texture = null;
    }

    /**
     * 获取绑定的texture
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * 获取绑定的texture高
     */
    public int getTextureHeight() {
        return texture != null ? texture.getHeight() : 0;
    }

    /**
     * 获取绑定的texture宽
     */
    public int getTextureWidth() {
        return texture != null ? texture.getWidth() : 0;
    }

    /**
     * 获取fbo id
     */
    public int getId() {
        return fboId;
    }

    public void release() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("MTFbo", "release：" + fboId + " thread name:" + Thread.currentThread().getName()
                    + " this:" + this);
        }
        int[] fboIds = new int[1];
        // An id of 0 marks a framebuffer that was already released. Setting it to 0 below means a
        // second call only logs an error instead of deleting twice.
        if (fboId != 0) {
            fboIds[0] = fboId;
            synchronized (GlLock.LOCK){
                GLES20.glDeleteFramebuffers(1, fboIds, 0);
            }
            fboId = 0;
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.error("MTFbo", "error! it has been released thread name:" + Thread.currentThread().getName()
                        + " this:" + this);
            }
        }

        // A texture attached through this Fbo is released along with it unless detachTexture was
        // called first.
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

}
