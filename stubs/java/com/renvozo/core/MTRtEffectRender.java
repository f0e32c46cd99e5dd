/*
 * Stand-in for the maker's real-time beauty effect renderer (a native GL engine, not served by any
 * registry): it keeps the configuration, parameters, face data and listener it is given and adds
 * no effect; a rendered frame is the camera texture handed back as it came.
 */
package com.renvozo.core;

import java.nio.ByteBuffer;

public class MTRtEffectRender {

    public enum MLabRtEffectType { MLabRtEffectType_MTXX }

    public enum MTRTDevicePlatformType { Others }

    public enum DeviceGrade { DeviceGrade_Low, DeviceGrade_Middle, DeviceGrade_Hight }

    public enum MTFilterScaleType { Filter_Scale_1_1, Filter_Scale_4_3, Filter_Scale_16_9 }

    public enum MLabRtEffectFrameType { MLabRtEffectFrameType_PreviewFrame, MLabRtEffectFrameType_CaptureFrame }

    public interface MTRtEffectListener {
        void loadConfigFinish(boolean success, String error);

        void onError(int code, String message);

        boolean face2DReconstruct(int faceTexture, int width, long timeStamp, int height, int faceTextureFormat, float angle);

        boolean face3DReconstruct(int width, int height, int colorTextureID, int maskTextureID, long timeStamp,
                boolean needColorTexture, boolean isStillImage);
    }

    /** The skin (anatta) switches and strengths. */
    public static class AnattaParameter {
        public boolean faceColorSwitch;
        public boolean sharpenSwitch;
        public boolean blurSwitch;
        public boolean whiteTeethSwitch;
        public boolean brightEyeSwitch;
        public boolean removePouchSwitch;
        public boolean tearTroughSwitch;
        public boolean shadowLightSwitch;
        public boolean laughLineSwitch;
        public boolean needFleckFlawMaskDetect;
        public boolean fleckFlawSwitch;
        public float faceColorAlpha;
        public float blurAlpha;
    }

    public static class CommonParameter {
        public boolean bSwitch1;
        public float fAlpha1;
    }

    public static class RtEffectConfig {
        public MTFilterScaleType previewRatioType = MTFilterScaleType.Filter_Scale_4_3;
        public MLabRtEffectFrameType frameType = MLabRtEffectFrameType.MLabRtEffectFrameType_PreviewFrame;
    }

    private final MLabRtEffectType type;
    private final MTRTDevicePlatformType platform;
    private DeviceGrade deviceGrade = DeviceGrade.DeviceGrade_Middle;
    private final AnattaParameter anattaParameter = new AnattaParameter();
    private final CommonParameter commonParameter = new CommonParameter();
    private final RtEffectConfig rtEffectConfig = new RtEffectConfig();
    private MTRtEffectListener listener;
    private MTRtEffectFaceData faceData;
    private String beautyConfigPath;

    public MTRtEffectRender(MLabRtEffectType type, MTRTDevicePlatformType platform) {
        this.type = type;
        this.platform = platform;
    }

    public void setDeviceGrade(DeviceGrade deviceGrade) {
        this.deviceGrade = deviceGrade;
    }

    public void init() {
    }

    /** Keeps the configuration's path and tells the listener it loaded. */
    public void loadBeautyConfig(String configPath) {
        this.beautyConfigPath = configPath;
        if (listener != null) {
            listener.loadConfigFinish(true, null);
        }
    }

    public AnattaParameter getAnattaParameter() {
        return anattaParameter;
    }

    public void flushAnattaParameter() {
    }

    public CommonParameter getCommonParameter() {
        return commonParameter;
    }

    public void flushCommonParameter() {
    }

    public RtEffectConfig getRtEffectConfig() {
        return rtEffectConfig;
    }

    public void flushRtEffectConfig() {
    }

    public void setRtEffectListener(MTRtEffectListener listener) {
        this.listener = listener;
    }

    public void setFaceData(MTRtEffectFaceData faceData) {
        this.faceData = faceData;
    }

    public void setNevusMaskTexture(int textureId, int width, int height) {
    }

    public void setBodySegmentDataWithBytebuffer(ByteBuffer data, int width, int height, int stride, int orientation) {
    }

    /** No effect is drawn: the camera texture is the frame. */
    public int renderToTexture(int srcTextureId, int srcWidth, int srcHeight, int dstTextureId, int dstWidth, int dstHeight) {
        return srcTextureId;
    }

    public void release() {
        listener = null;
        faceData = null;
    }
}
