/*
 * Copies each frame's output texture into a texture attached to an offscreen framebuffer, which
 * other code reads through getTextureId. render creates the texture and FBO on first use, on a
 * size change or after invalidate, draws outputTexture into the FBO, and returns outputTexture
 * unchanged, so the pipeline's own result is unaffected. requestFrame and invalidate only set
 * volatile flags, which the next render call acts on.
 */
package app.pip;

import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_FRAMEBUFFER_COMPLETE;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glBindFramebuffer;
import static android.opengl.GLES20.glCheckFramebufferStatus;
import static android.opengl.GLES20.glDeleteFramebuffers;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glFramebufferTexture2D;
import static android.opengl.GLES20.glGenFramebuffers;

import android.graphics.Bitmap;

import app.lifecycle.GlConstants;
import app.lifecycle.GlDrawer;
import app.lifecycle.ImageCapture;
import com.renvozo.debug.Logger;
import render.RenderPipeline;
import shader.TextureUtils;

/**
 * 画中画的渲染器，用于渲染画中画
 */
public class PicInPicRenderer implements RenderPipeline.Renderer {

    private GlDrawer drawer;
    /**
     * GL names of the FBO and its color texture; 0 means not allocated, and either being 0 makes
     * render reallocate both.
     */
    private int fboId = 0;
    private int textureId = 0;
    /**
     * Size the texture was allocated at; release zeroes it so the next render reallocates.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Cleared only after a successful rebuild, so a rebuild asked for by invalidate that fails is
     * tried again on the next frame.
     */
    private volatile boolean needsRebind = false;
    private volatile boolean frameRequested = false;
    private FrameListener frameListener;

    public String rendererName() {
        return "PicInPicRenderer";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return rendererName();
    }

    @Override
    public int render(int oesTexture, int scaleType, int outputTexture, int outputScaleType, int width, int height) {
        int defaultTexture = outputTexture;
        int[] tmpValue = new int[1];
        // 只在第一次申请，或者宽高变化，或者刷新的时候，才进行纹理申请
        if (textureId == 0 || fboId == 0 || this.width != width || this.height != height || needsRebind) {
            // Frees the old texture and FBO first, so going from 640x480 to 1280x720 deletes the
            // smaller pair before making the larger one.
            release();

            this.width = width;
            this.height = height;

            // 为输出的2D 视频创建2D纹理
            TextureUtils.createTexture(tmpValue, width, height);
            textureId = tmpValue[0];
            // 为新的贴图创建 FrameBuffer，
            tmpValue[0] = 0;
            glGenFramebuffers(1, tmpValue, 0);
            fboId = tmpValue[0];

            // 绑定 FrameBuffer 并且和贴图关联起来，这样新的贴图就能从 FrameBuffer 取得画面数据了
            tmpValue[0] = 0;
            glBindFramebuffer(GL_FRAMEBUFFER, fboId);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, textureId, 0);

            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                Logger.error("PicInPicRenderer", "PicInPicRenderer bind fbo error");
                // Restores the default framebuffer so the incomplete FBO is not left bound for
                // later draws.
                glBindFramebuffer(GL_FRAMEBUFFER, 0);
                // On failure the drawer is cleared, so render keeps returning early without
                // drawing.
                drawer = null;
                return defaultTexture;
            }

            drawer = new GlDrawer(1);
            needsRebind = false;
        }
        defaultTexture = outputTexture;
        // The drawer takes ids as an array; the source drawn into the FBO is outputTexture, not
        // oesTexture.
        tmpValue[0] = outputTexture;
        if (null == drawer) {
            return defaultTexture;
        }
        // The capture reads oesTexture at the allocated size; the flag clears only when a listener
        // is set, so a request with a null listener captures on every frame.
        if (frameRequested) {
            Bitmap bmp = new ImageCapture(drawer).captureBitmap(oesTexture, this.width, this.height);
            if (null != frameListener) {
                frameListener.onFrame(bmp);
                frameRequested = false;
            }
        }
        // Drawing into fboId refreshes textureId, which PicInPicOutputReceiver.process then reads.
        drawer.draw(GlConstants.VERTEX_BUFFER, GlConstants.TEX_COORD_BUFFER, tmpValue, GL_TEXTURE_2D, fboId, GlConstants.MVP_MATRIX, GlConstants.FBO_TEX_MATRIX);
        return defaultTexture;
    }

    /**
     * One-shot: the next render captures a Bitmap for the listener, and a later call before then
     * replaces the listener.
     */
    public void requestFrame(FrameListener listener) {
        frameRequested = true;
        frameListener = listener;
    }

    /**
     * 0 before the first allocation and after release; PicInPicOutputReceiver.process skips frames
     * while it is 0.
     */
    public int getTextureId() {
        return textureId;
    }

    /**
     * Deletes GL objects, so the GL context must be current; zeroed ids and size force
     * reallocation on the next render, while the drawer is kept.
     */
    public void release() {
        if (textureId != 0) {
            int[] textureIds = new int[1];
            textureIds[0] = textureId;
            glDeleteTextures(1, textureIds, 0);
            textureId = 0;
        }

        if (fboId != 0) {
            int[] texIds = new int[1];
            texIds[0] = fboId;
            glDeleteFramebuffers(1, texIds, 0);
            fboId = 0;
        }

        width = 0;
        height = 0;
    }

    public void invalidate() {
        needsRebind = true;
    }

    public interface FrameListener {
        void onFrame(Bitmap bmp);
    }
}
