/*
 * Draws an FBO's texture into a new framebuffer texture of the same size, applying a rotation and
 * an optional mirror through GlDrawer, and can read a framebuffer back into an ARGB_8888 Bitmap.
 * captureFrame chains draw, readback and release of the temporary buffer; renderToTexture hands
 * the buffer to the caller instead. The GL calls need a GL context current on the calling thread.
 */
package app.lifecycle;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renvozo.library.camera.util.CameraLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import gltexture.Fbo;
import gltexture.FboFactory;

public class ImageCapture {

  public static class CaptureParams {
    public Fbo texture;
    public int rotation;
    public boolean mirrored;
  }

  private static String TAG = "MTImageCapture";
  private ByteBuffer pixelBuffer;
  private GlDrawer renderer;
  /**
   * Holds the most recent request given to captureFrame; renderToTexture does not update it.
   */
  CaptureParams lastRequest;

  public ImageCapture(GlDrawer renderer) {
    this.renderer = renderer;
  }

  private void readPixels(int fbo, int width, int height) {
    // Four bytes per RGBA pixel, so 1280x720 needs 3,686,400 bytes; the direct buffer is reused
    // until the size changes.
    int capacity = width * height * 4;
    if (pixelBuffer == null || pixelBuffer.capacity() != capacity) {
      pixelBuffer = ByteBuffer.allocateDirect(capacity);
      pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
      ((Buffer) pixelBuffer).rewind();
    }
    ((Buffer) pixelBuffer).position(0);
    final int target = GLES20.GL_FRAMEBUFFER;
    GLES20.glBindFramebuffer(target, fbo);
    // Writes from position 0, which the position(0) call above guarantees for a reused buffer.
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
  }

  private void drawToFramebuffer(CaptureParams request, int width, int height, Fbo frameBuffer) {
    if (frameBuffer == null) {
      return;
    }
    int target = GLES20.GL_FRAMEBUFFER;
    GLES20.glBindFramebuffer(target, frameBuffer.getId());
    GLES20.glFramebufferTexture2D(target, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
        frameBuffer.getTexture().getId(), 0);
    int status = GLES20.glCheckFramebufferStatus(target);
    // An incomplete framebuffer is logged and left undrawn, with no error passed to the caller.
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      CameraLog.error(TAG, "frame buffer status:" + status);
      return;
    }
    final float[] texCoordMatrix = request.mirrored ? GlConstants.TEXTURE_COORDS_MIRRORED : GlConstants.TEXTURE_COORDS;
    // rotation must be 0, 90, 180 or 270, giving table index 0 to 3; for example 270 selects index
    // 3.
    float[] textureMatrix = GlConstants.ROTATION_COORDS[request.rotation / 90];

    GLES20.glViewport(0, 0, width, height);
    // Blending is off so source pixels replace the target rather than mixing with what the new
    // texture held.
    GLES20.glDisable(GLES20.GL_BLEND);
    renderer.draw(GlConstants.PROGRAM_ID, GlConstants.VERTEX_COUNT, new int[]{request.texture
        .getTexture().getId()}, GLES20.GL_TEXTURE_2D, frameBuffer.getId(), texCoordMatrix, textureMatrix);
  }

  /**
   * Returns null for a missing request or texture; otherwise the caller owns the returned Fbo and
   * must release it.
   */
  public Fbo renderToTexture(CaptureParams request) {
    if (request == null || request.texture == null) {
      return null;
    }
    int width = request.texture.getTextureWidth();
    int height = request.texture.getTextureHeight();
    Fbo tempBuffer = FboFactory.create(width, height);
    drawToFramebuffer(request, width, height, tempBuffer);
    return tempBuffer;
  }

  public Bitmap captureBitmap(int frameBuffer, int width, int height) {
    readPixels(frameBuffer, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // ARGB_8888 bitmaps store each pixel as R, G, B, A bytes, matching the GL_RGBA unsigned-byte
    // readback, so the buffer copies straight in.
    bitmap.copyPixelsFromBuffer(pixelBuffer);
    return bitmap;
  }

  public Bitmap captureFrame(CaptureParams request) {
    if (request.texture == null) {
      return null;
    }
    lastRequest = request;
    int width = request.texture.getTextureWidth();
    int height = request.texture.getTextureHeight();
    Fbo tempBuffer = FboFactory.create(width, height);
    drawToFramebuffer(request, width, height, tempBuffer);
    Bitmap bitmap = captureBitmap(tempBuffer.getId(), width, height);
    // The temporary framebuffer is released once its pixels are in the Bitmap.
    tempBuffer.release();
    return bitmap;
  }
}
