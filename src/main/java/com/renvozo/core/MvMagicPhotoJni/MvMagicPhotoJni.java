/*
 * Forwards mask, contour and texture work to one native instance created in the constructor. Every
 * public method hands that instance to a static native method, apart from getBitmapRGBA, whose
 * native call takes only the bitmap. Only calFluidTex and overlayBitmap check their input; the
 * rest forward arguments as given. Several wrappers fill native parameters by position even where
 * the names differ, so the mapping noted at each call is what native code receives. finalize frees
 * the instance when the object is collected.
 */
package com.renvozo.core.MvMagicPhotoJni;

import android.graphics.Bitmap;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

import lombok.SneakyThrows;

/**
 * 魔法拍照
 */
public class MvMagicPhotoJni extends NativeBaseClass {
    private static final String TAG = "MvMagicPhotoJni";

    private static native void nCopyTexture(long nativeInstance, int si, int di, int contours, int count, int type);

    /**
     *
     * @param nativeInstance
     * @param srcBitmap
     * @param emergenceValue
     */
    private static native void nEmergenceMask(long nativeInstance, Bitmap srcBitmap, int emergenceValue);

    private static native int nCalPixelLoopDirect(long nativeInstance, int contours, int pointIndex, int pointCount, int angle, float[] outColor, int uvType);

    private static native void nFillMaskTexture(long nativeInstance, Bitmap maskBitmap, int bitmapWidth, int bitmapHeight, int color, int fluidColor, int distanceScope, int colorSpeedX, int colorSpeedY, int rotate, int zoom);

    private static native void nDoManulPixelLoop(long nativeInstance, int type, int pointCount, int configType, int mode, int id, int pixelIndex, float strength);

    private static native void nOverlayMask(long nativeInstance, Bitmap baseImg, Bitmap overImg);

    private static native void nGetSrcTexOnMask(long nativeInstance, int texId, int dstTexId, int texWidth, int texHeight, int dstTexWidth, int dstTexHeight, int curveTexId, int textureWidth, int textureHeight, int effectMode);

    private static native void nGetHighQualityFillTexture(long nativeInstance, int fluidTexture, int fluidWidth,  int fluidHeight, int densityTexture, int textureWidth, int textureHeight, int extraTexture, int orgImageTexture, float emergenceValue);

    private static native void nInitialize(long nativeInstance);

    private static native void nUinitialize(long nativeInstance);

    private static native float[] nCalMaskContours(long nativeInstance, int minDis, int pointColor, int width, int height, float startValue);

    private static native float[] nCalMaskContours2(long nativeInstance, Bitmap maskBitmap, float emergenceValue);

    private static native long nCreate();

    private static native void nFinalize(long nativeInstance);

    private static native byte[] nGetBitmapRGBA(Bitmap srcBitmap);

    private static native int[] nGetMaskRect(long nativeInstance, Bitmap srcBitmap);

    private static native int nGetPointIndexOnMask(long nativeInstance, Bitmap maskBitmap, float [] touchPoint, int touchRegion);

    /**
     * Set inside the Runnable passed to the inherited trySyncRunNativeMethod; no method here tests
     * it for zero before use.
     */
    private long instance;

    public MvMagicPhotoJni() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                instance = nCreate();
            }
        });
    }

    /**
     * 开始初始化
     */
    public void initGL() {
        nInitialize(instance);
    }

    /**
     * 结束反初始化
     */
    public void uinitGL() {
        nUinitialize(instance);
    }

    /**
     * 产生流体纹理
     */
    public void calFluidTex(float[] touchPoints, int touchRegionType, int imageWidth, int imageHeight, int projectionType, int splitPointCount) {
        // touchRegionType may be zero while the other four values must be positive, so for example
        // imageWidth 0 or touchRegionType -1 returns at once without reaching native code.
        // touchPoints itself is not checked.
        boolean check = touchRegionType < 0 || imageWidth <= 0 || imageHeight <= 0 || projectionType <= 0 || splitPointCount <= 0;
        if (check) {
            return;
        }
        // By position, imageWidth goes to contours, imageHeight to pointIndex, projectionType to
        // pointCount, splitPointCount to angle, touchPoints to outColor and touchRegionType to
        // uvType. The returned int is dropped.
        nCalPixelLoopDirect(instance, imageWidth, imageHeight, projectionType, splitPointCount, touchPoints, touchRegionType);
    }

    /**
     * 创建或返回曲线曲线信息
     */
    public float[] calMaskContours(float inColor, int left, int top, int right, int bottom) {
        // By position the rectangle fills minDis, pointColor, width and height, and the float
        // inColor becomes startValue.
        return nCalMaskContours(instance, left, top, right, bottom, inColor);
    }

    public float[] calMaskContours2(float inColor, Bitmap maskBitmap) {
        return nCalMaskContours2(instance, maskBitmap, inColor);
    }

    /**
     * 填充流体纹理
     */
    public void calMaskFillTex(Bitmap maskBitmap, int configIndex, int currentTime, int durationTime, int mask_mode, int order,
                               int texId, int curveTexId, int width, int height) {
        // By position, configIndex becomes bitmapWidth, currentTime bitmapHeight, durationTime
        // color, mask_mode fluidColor, order distanceScope, texId colorSpeedX, curveTexId
        // colorSpeedY, width rotate and height zoom.
        nFillMaskTexture(instance, maskBitmap, configIndex, currentTime, durationTime, mask_mode, order, texId, curveTexId, width, height);
    }

    /**
     * 把MT_MagicPhoto的纹理拷贝到MT_MagicPhotoScene3张纹理中
     */
    public void copyTexture(int texId, int dstTexId, int dstTexWidth, int dstTexHeight, int effectMode) {
        // texId and dstTexId fill si and di, dstTexWidth and dstTexHeight fill contours and count,
        // and effectMode fills type.
        nCopyTexture(instance, texId, dstTexId, dstTexWidth, dstTexHeight, effectMode);
    }

    /**
     * 手动计算流体纹理
     */
    public void doManulPixelLoop(int texType, int maskType, int color, int position, int state, int texId, float value) {
        // By position, texType goes to type, maskType to pointCount, color to configType, position
        // to mode, state to id, texId to pixelIndex and value to strength.
        nDoManulPixelLoop(instance, texType, maskType, color, position, state, texId, value);
    }

    /**
     * 手动画流体图案
     */
    public void emergenceMask(Bitmap dstMaskBitmap, int effectMode) {
        // The int effectMode is passed as the native emergenceValue.
        nEmergenceMask(instance, dstMaskBitmap, effectMode);
    }

    /**
     * 取得Bitmap的原始颜色
     */
    public byte[] getBitmapRGBA(Bitmap srcBitmap) {
        // The native call is static and does not receive instance.
        return nGetBitmapRGBA(srcBitmap);
    }

    /**
     * 取得高清大图的像素流体效果
     */
    public void getHighQualityFillTexture(int fluidTexture, int fluidWidth, int fluidHeight, int densityTexture, int textureWidth, int textureHeight, int extraTexture, int orgImageTexture, float emergenceValue) {
        nGetHighQualityFillTexture(instance, fluidTexture, fluidWidth, fluidHeight, densityTexture, textureWidth, textureHeight, extraTexture, orgImageTexture, emergenceValue);
    }

    /**
     * 取得高清大图的像素流体效果，流体纹理传0
     */
    public void getHighQualityFillTexture(int fluidWidth, int fluidHeight, int densityTexture, int textureWidth, int textureHeight, int extraTexture, int orgImageTexture, float emergenceValue) {
        // Same as the full overload with 0 in the fluidTexture slot; every other argument keeps
        // its position.
        nGetHighQualityFillTexture(instance, 0, fluidWidth, fluidHeight, densityTexture, textureWidth, textureHeight, extraTexture, orgImageTexture, emergenceValue);
    }

    /**
     * 获得掩膜图的矩形区域
     */
    public int[] getMaskRect(Bitmap maskBitmap) {
        return nGetMaskRect(instance, maskBitmap);
    }

    /**
     * 获得曲线点在曲线信息内的索引ID
     */
    public int getPointIndexOnMask(Bitmap maskBitmap, float[] touchPoint, int touchRegion) {
        return nGetPointIndexOnMask(instance, maskBitmap, touchPoint, touchRegion);
    }

    /**
     * 把流体的纹理流向信息计算好按Bitmap的宽高分辨率扩展存放
     */
    public void getSrcTexOnMask(int texId, int dstTexId, int texWidth, int texHeight, int dstTexWidth, int dstTexHeight, int curveTexId, int textureWidth, int textureHeight, int effectMode) {
        nGetSrcTexOnMask(instance, texId, dstTexId, texWidth, texHeight, dstTexWidth, dstTexHeight, curveTexId, textureWidth, textureHeight, effectMode);
    }

    /**
     * 插入第三层Bitmap图案
     */
    public void overlayBitmap(Bitmap baseImg, Bitmap overImg) {
        // A null bitmap makes the call return silently rather than reach native code.
        if (baseImg == null || overImg == null) {
            return;
        }
        nOverlayMask(instance, baseImg, overImg);
    }

    @SneakyThrows
    @Override
    protected void finalize() {
        // Frees the native instance when the collector finalizes this object. @SneakyThrows lets
        // the Throwable declared by Object.finalize escape without a throws clause.
        try {
            nFinalize(instance);
        } finally {
            super.finalize();
        }
        super.finalize();
    }

}
