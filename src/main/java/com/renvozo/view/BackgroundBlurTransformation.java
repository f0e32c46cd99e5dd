/*
 * Glide transformation that center-crops the source to the requested size through CenterCrop,
 * blurs the cropped bitmap with a RenderScript intrinsic blur at radius 10 into a bitmap taken
 * from Glide's pool, then paints the color read in the constructor over the whole result. The
 * RenderScript context and blur script come from BlurHelper, the same source BlurTransformation
 * uses. Equality, hash and disk cache key carry no per-instance value, so Glide treats every
 * instance as the same transformation.
 */
package com.renvozo.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.util.Util;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import blur.BlurHelper;

/**
 * 给图片添加背景高斯模糊效果
 */
public class BackgroundBlurTransformation extends CenterCrop {

    private int color;

    public BackgroundBlurTransformation() {
        // Resolved once per instance without a theme; BaseApplication must already hold the
        // application when this runs.
        this.color = BaseApplication.getApplication().getResources().getColor(R.color.black60);
    }


    private static final byte[] ID_BYTES =
            ("com.renvozo.view.BackgroundBlurTransformation").getBytes(Key.CHARSET);

    @Override
    public boolean equals(Object o) {
        return o instanceof BackgroundBlurTransformation;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(1267771806, Util.hashCode(10));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        // CenterCrop returns a bitmap of exactly outWidth by outHeight, which the pooled output
        // below must match for the two blur Allocations.
        Bitmap tempBitmap = super
                .transform(pool, toTransform, outWidth, outHeight);
        RenderScript renderScript = BlurHelper.getInstance().getRenderScript(BaseApplication.getApplication()); //构建一个RenderScript对象
        ScriptIntrinsicBlur blurScript = BlurHelper.getInstance().getBlurScript(BaseApplication.getApplication()); //创建高斯模糊脚本
        Bitmap bitmap =  pool
                .get(outWidth, outHeight, chooseConfig(tempBitmap));
        Allocation overlayAlloc = Allocation.createFromBitmap(renderScript, tempBitmap); //创建用于输入的Allocation对象
        Allocation outAlloc = Allocation.createFromBitmap(renderScript, bitmap); //创建用于输出的Allocation对象，其大小、YuvFormat等成员需要和overlayAlloc一模一样

        blurScript.setRadius(10);
        blurScript.setInput(overlayAlloc); //设置输入Allocation
        blurScript.forEach(outAlloc); //执行高斯模糊算法，并将结果填入输出Allocation中
        outAlloc.copyTo(bitmap); //将输出内存编码为Bitmap，可选的Bitmap.Config参数有RGB_565、ARGB_8888等

        overlayAlloc.destroy(); //销毁创建的Allocation对象，以防造成内存泄漏，释放内存空间
        outAlloc.destroy();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        return bitmap;
    }

    @NonNull
    private static Bitmap.Config chooseConfig(@NonNull Bitmap bitmap) {
        // RGBA_F16 exists only from API 26, so the SDK check comes first; every other input
        // config, RGB_565 included, yields ARGB_8888.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Bitmap.Config.RGBA_F16.equals(bitmap.getConfig())
                ? Bitmap.Config.RGBA_F16 : Bitmap.Config.ARGB_8888;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius 10 as four big-endian bytes, the same value hashed in hashCode.
        messageDigest.update(ByteBuffer.allocate(4).putInt(10).array());
    }
}
