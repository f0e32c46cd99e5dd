/*
 * Wraps an MTRtEffectRender that applies face beautification to camera textures. init must run
 * first: it sets up the native config, builds the renderer, loads the beauty plist, and caches the
 * anatta and common parameter objects. The setters change those cached objects in place and then
 * flush them to the renderer. renderFrame draws a camera texture into a target texture.
 * updateFaceData supplies face data, and release tears the renderer down. Apart from init, each
 * method checks renderer for null, so before init they leave the renderer untouched, and
 * renderFrame returns 0.
 */
package app.effect;

import androidx.annotation.FloatRange;

import com.renvozo.core.MTRtEffectConfigJNI;
import com.renvozo.core.MTRtEffectFaceData;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;

public class BeautyRenderer {

    /**
     * Both parameter objects are fetched from the renderer in init and shared by the setters
     * below; an edit takes effect only after the matching flush call.
     */
    MTRtEffectRender.AnattaParameter anattaParameter;
    MTRtEffectRender.CommonParameter commonParameter;
    // 美妆配置文件路径。
    private String configPath = "beautyFilter/configuration_beauty3_6_a.plist";
    // 渲染器。
    private MTRtEffectRender  renderer;
    // 人脸数据。
    MTRtEffectFaceData faceData;

    public void init() {
        MTRtEffectConfigJNI.ndkInit(BaseApplication.getApplication());
        renderer = new MTRtEffectRender(MTRtEffectRender.MLabRtEffectType.MLabRtEffectType_MTXX, MTRtEffectRender.MTRTDevicePlatformType.Others);
        renderer.setDeviceGrade(MTRtEffectRender.DeviceGrade.DeviceGrade_Hight);

        // The renderer is initialised before the plist config is loaded and flushed, and the
        // parameter objects used by the setters are fetched only after that.
        renderer.init();
        renderer.loadBeautyConfig(configPath);
        renderer.getAnattaParameter();
        renderer.flushAnattaParameter();

        anattaParameter = renderer.getAnattaParameter();
        commonParameter = renderer.getCommonParameter();
        // Preview ratio and frame type are written into the config object and take effect through
        // flushRtEffectConfig on the next line.
        renderer.getRtEffectConfig().previewRatioType = MTRtEffectRender.MTFilterScaleType.Filter_Scale_4_3;
        renderer.getRtEffectConfig().frameType = MTRtEffectRender.MLabRtEffectFrameType.MLabRtEffectFrameType_CaptureFrame;
        renderer.flushRtEffectConfig();

        if (renderer != null) {
            renderer.setRtEffectListener(new MTRtEffectRender.MTRtEffectListener() {

                @Override
                public void loadConfigFinish(boolean success, String error) {

                }

                @Override
                public void onError(int code, String message) {
                    // Render errors are only logged with their code and message; loadConfigFinish
                    // does nothing with its result.
                    com.renvozo.pug.core.a_2.a("MTRtEffectRender", "beauty render error: " + code + "; path: " + message);
                }

                @Override
                public boolean face2DReconstruct(int faceTexture, int width, long timeStamp, int height, int faceTextureFormat, float angle) {
                    // Both reconstruct callbacks return false without using their arguments.
                    return false;
                }

                @Override
                public boolean face3DReconstruct(int width, int height, int colorTextureID, int maskTextureID, long timeStamp, boolean needColorTexture, boolean isStillImage) {
                    return false;
                }
            });
        }
    }

    public void release() {
        if (renderer != null) {
            // Before release, the nevus mask texture and body segment data are cleared with zero
            // and null arguments and the listener is detached.
            renderer.setNevusMaskTexture(0,0,0);
            renderer.setBodySegmentDataWithBytebuffer(null, 0,0,0,0);
            renderer.setRtEffectListener(null);
            renderer.release();
        }
    }


    /**
     * Returns the renderer's output texture id, or 0 when init has not created a renderer.
     */
    public int renderFrame(int cameraTextureID, int cameraWidth, int cameraHeight, int targetTextureId, int targetWidth, int targetHeight) {
        int textureId = 0;
        if (renderer != null) {
            textureId =  renderer.renderToTexture(cameraTextureID, cameraWidth, cameraHeight, targetTextureId, targetWidth, targetHeight);
        }
        return textureId;
    }


    /**
     * Switches a fixed group of effects together: face colour, sharpen, blur, pouch and tear
     * trough follow isEnable, while teeth, eyes, shadow light, laugh line and fleck flaw are
     * forced off whatever the argument.
     */
    public void setFaceColorEnabled(boolean isEnable) {
        if (renderer != null) {
            anattaParameter.faceColorSwitch = isEnable;
            anattaParameter.sharpenSwitch = isEnable;
            anattaParameter.blurSwitch = isEnable;
            anattaParameter.whiteTeethSwitch = false;
            anattaParameter.brightEyeSwitch = false;
            anattaParameter.removePouchSwitch = isEnable;
            anattaParameter.tearTroughSwitch = isEnable;
            anattaParameter.shadowLightSwitch = false;
            anattaParameter.laughLineSwitch = false;
            anattaParameter.needFleckFlawMaskDetect = false;
            anattaParameter.fleckFlawSwitch = false;
            // bSwitch1 follows isEnable with its alpha fixed at 0.8, and both parameter sets are
            // flushed so the renderer sees the changes.
            commonParameter.bSwitch1 = isEnable;
            commonParameter.fAlpha1 = 0.8f;
            renderer.flushAnattaParameter();
            renderer.flushCommonParameter();

        }
    }

    public void updateFaceData(MTFaceData faceData) {
        // Null face data is ignored, so the renderer keeps whatever face data it already has.
        if (faceData == null) {
            return;
        }

        if (this.faceData == null) {
            this.faceData = new MTRtEffectFaceData();
            FaceUtil.fillRtEffectFaceData(faceData, this.faceData);
        }

        if (renderer != null) {
            renderer.setFaceData(this.faceData);
        }
    }

    /**
     * One alpha drives both face colour and blur strength.
     */
    public void setFaceColorAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        if (renderer != null) {
            anattaParameter.faceColorAlpha = alpha;
            anattaParameter.blurAlpha = alpha;
            // Blur is switched off at or below 0.001, e.g. 0.0005 disables it and 0.01 enables it,
            // overriding the blurSwitch set by setFaceColorEnabled.
            anattaParameter.blurSwitch = alpha > 0.001f;
            renderer.flushAnattaParameter();
        }
    }
}
