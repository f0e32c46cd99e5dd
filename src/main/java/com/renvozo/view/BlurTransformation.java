/*
 * Glide transformation that shrinks the source to a fifth of each side, blurs the small copy with
 * a RenderScript intrinsic at the radius given to the constructor, and returns that small bitmap;
 * outWidth and outHeight are not read, so any scaling back up is left to whatever displays it. The
 * RenderScript context and script come from BlurHelper. equals, hashCode and the disk cache key
 * all include the radius, so transformations with equal radius share cache entries.
 */
package com.renvozo.view;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;
import com.renvozo.library.application.BaseApplication;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import blur.BlurHelper;

//glide 实现模糊处理
public class BlurTransformation extends BitmapTransformation  {
    /**
     * Passed to ScriptIntrinsicBlur.setRadius, which only accepts values above 0 and up to 25.
     */
    private final int blurRadius;

    public BlurTransformation(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        RenderScript renderScript = BlurHelper.getInstance().getRenderScript(BaseApplication.getApplication()); //构建一个RenderScript对象
        ScriptIntrinsicBlur blurScript = BlurHelper.getInstance().getBlurScript(BaseApplication.getApplication()); //创建高斯模糊脚本

        int width = toTransform.getWidth(); //获取位图的宽
        int height = toTransform.getHeight(); //获取位图的高
        float scaleRatio = 0.2f; //图片缩放比例；
        // Truncated to int: a 1080 by 1920 source becomes 216 by 384, and a side under 5 px
        // becomes 0, which createScaledBitmap rejects.
        int scaledWidth = (int) (width * scaleRatio); //计算缩放后图片的宽
        int scaledHeight = (int) (height * scaleRatio); //计算缩放后图片的高
        Bitmap tempBitmap = Bitmap.createScaledBitmap(toTransform, scaledWidth, scaledHeight, true); //创建缩放后的图片
        // Same size and config as tempBitmap, so the output Allocation matches the input one.
        Bitmap bitmap = Bitmap.createBitmap(tempBitmap);

            Allocation overlayAlloc = Allocation.createFromBitmap(renderScript, tempBitmap); //创建用于输入的Allocation对象
        Allocation outAlloc = Allocation.createFromBitmap(renderScript, bitmap); //创建用于输出的Allocation对象，其大小、YuvFormat等成员需要和overlayAlloc一模一样

        blurScript.setRadius(blurRadius);
        blurScript.setInput(overlayAlloc); //设置输入Allocation
        blurScript.forEach(outAlloc); //执行高斯模糊算法，并将结果填入输出Allocation中
        outAlloc.copyTo(bitmap); //将输出内存编码为Bitmap，可选的Bitmap.Config参数有RGB_565、ARGB_8888等

        overlayAlloc.destroy(); //销毁创建的Allocation对象，以防造成内存泄漏，释放内存空间
        outAlloc.destroy();
        return bitmap;
    }

    private static final byte[] ID_BYTES =
            ("com.mtxx.GlideBlurTransformation").getBytes(Key.CHARSET);

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlurTransformation) {
            BlurTransformation other = (BlurTransformation) o;
            return other.blurRadius == blurRadius;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(1604904699, Util.hashCode(blurRadius));
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Radius as four big-endian bytes, so radius 10 and radius 20 produce different keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(blurRadius).array());
    }
}
