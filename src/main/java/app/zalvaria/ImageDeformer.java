/*
 * Applies up to three deformation passes (horizontal, vertical, center) to a DoubleBuffer's
 * texture through ImageDeformationProcessor. setParams stores the values. applyDeformation first
 * rotates and mirrors the first two values to match the buffer's orientation, then runs each pass
 * whose value differs from 0.5. initialize calls the processor's init and marks isInitialized.
 */
package app.zalvaria;

import android.graphics.RectF;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.processor.ImageDeformationProcessor;

import logging.Logger2;

public class ImageDeformer {

    private ImageDeformationProcessor processor;

    private float[] params = new float[]{0.5f, 0.5f, 0.5f};
    //当根据旋转角度和镜像情况修改参数之后，使用的参数
    private float[] drawParams = new float[]{0.5f, 0.5f, 0.5f};

    public ImageDeformer() {
        processor = new ImageDeformationProcessor();
    }

    public void setValidRect(RectF rect) {
        processor.setValidRect(rect);
    }

    public void applyDeformation(DoubleBuffer doubleBuffer, int rotation, int mirror) {
        if (doubleBuffer == null || !doubleBuffer.isTextureAValid() || drawParams == null) {
            return;
        }

        // Example: rotation 90 with params 0.7 and 0.2 gives draw values 0.2 and 0.3 (1 - 0.7);
        // mirror 2 would then turn 0.2 into 0.8. Any rotation other than 0, 90, 180, 270 or 360
        // leaves the first two draw values as the previous call set them.
        if (rotation == 0 || rotation == 360) {
            drawParams[0] = params[0];
            drawParams[1] = params[1];
        } else if (rotation == 90) {
            drawParams[0] = params[1];
            drawParams[1] = 1.0f - params[0];
        } else if (rotation == 180) {
            drawParams[0] = 1.0f - params[0];
            drawParams[1] = 1.0f - params[1];
        } else if (rotation == 270) {
            drawParams[0] = 1.0f - params[1];
            drawParams[1] = params[0];
        }

        if (mirror == 1) {
            //垂直镜像，上下反向
            drawParams[1] = 1.0f - drawParams[1];
        } else if (mirror == 2) {
            //水平镜像，左右反向
            drawParams[0] = 1.0f - drawParams[0];
        }

        // The center value is taken unchanged, untouched by rotation or mirroring.
        drawParams[2] = params[2];
        Logger2.debug("PictureData", "correct draw param: " + drawParams[0] + " ," + drawParams[1] + ", " + drawParams[2]);
        // The comparison is exact, so a pass is skipped only at exactly 0.5. Each pass renders
        // texture A into texture B through B's framebuffer, and swapA_B is called with texture B
        // before the next pass reads texture A.
        if (drawParams[0] != 0.5f) {
            processor.horizontal(doubleBuffer.getTextureA(),
                    doubleBuffer.getWidth(),
                    doubleBuffer.getHeight(),
                    doubleBuffer.getTextureB(),
                    doubleBuffer.getFBOB(),
                    drawParams[0]);
            doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
        }

        if (drawParams[1] != 0.5f) {
            processor.vertical(doubleBuffer.getTextureA(),
                    doubleBuffer.getWidth(),
                    doubleBuffer.getHeight(),
                    doubleBuffer.getTextureB(),
                    doubleBuffer.getFBOB(),
                    drawParams[1]);
            doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
        }

        if (drawParams[2] != 0.5f) {
            processor.center(doubleBuffer.getTextureA(),
                    doubleBuffer.getWidth(),
                    doubleBuffer.getHeight(),
                    doubleBuffer.getTextureB(),
                    doubleBuffer.getFBOB(),
                    drawParams[2]);
            doubleBuffer.swapA_B(doubleBuffer.getTextureB(), true);
        }
    }

    private volatile boolean initialized;

    public void initialize() {
        if (processor != null) {
            processor.init();
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void release() {
        if (processor != null) {
            processor.release();
        }
    }

    /**
     * Copies three values in place; the array needs at least three entries and is not kept.
     */
    public void setParams(float[] params) {
        this.params[0] = params[0];
        this.params[1] = params[1];
        this.params[2] = params[2];
    }
}
