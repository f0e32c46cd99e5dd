/*
 * Sorts a preview size into 1:1, 4:3, 16:9 or full screen by comparing its long-to-short side
 * ratio with fixed targets.
 */
package com.renvozo.library.camera.component.ar;

public class ConfirmPreviewRatioUtil {

    /**
     * This is an absolute tolerance on the ratio, so 4:3 accepts about 1.283 to 1.383 and the
     * three windows do not overlap.
     */
    private  static final  float MAYBEEPSILON=0.05f;
    public static enum PreviewRatioType{
        SIZE_1_1,
        SIZE_4_3,
        SIZE_16_9,
        SIZE_FULLSCREEN
    }

    public static PreviewRatioType detectPreviewRatio(float width, float height){
        float l;
        // The swap makes 1080x1920 and 1920x1080 both give 1.778 and SIZE_16_9. A ratio such as
        // 2340/1080 = 2.17 falls through to SIZE_FULLSCREEN, and so does a zero height, whose
        // Infinity or NaN ratio fails every test.
        if(height > width){
            l = height;
            height = width;
            width = l;
        }
        double r = width / height;
        if(Math.abs(r - 4.0 / 3.0) < MAYBEEPSILON){
            return PreviewRatioType.SIZE_4_3;
        }else if(Math.abs(r - 16.0 / 9.0) < MAYBEEPSILON){
            return PreviewRatioType.SIZE_16_9;
        }else if(Math.abs(r - 1) < MAYBEEPSILON)
        {
            return PreviewRatioType.SIZE_1_1;
        }else {
            return PreviewRatioType.SIZE_FULLSCREEN;
        }
    }
}
