/*
 * Prepares a beautify task's source image as a local file and returns its path in a
 * BeautifyResult, or code 10002 on failure. With compress on, a path source is decoded at a size
 * from calcTargetSize and a NativeBitmap source is copied. The image may then be cut to the
 * fractional face rectangle, scaled by the config's edge rule and saved at the config's quality,
 * and the point groups are normalized to the same rectangle. With compress off, a path source is
 * copied into the cache or used as is, and a bitmap is saved at quality 100. An existing cache
 * file skips this work; onCancel only raises a flag that the copy and save steps read and clear.
 */
package app.beautify.task;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import androidx.exifinterface.media.ExifInterface;

import app.metadata.BeautifyResult;
import app.metadata.BeautifyTask;
import app.metadata.ExifInfo;
import app.metadata.ExifInfo2;

import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.cloudbeautify.bean.ImageConfig;
import com.renvozo.library.cloudbeautify.bean.PointGroup;

import logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;

import util.FileUtils;

/**
 * 压缩图片任务
 */
public class ImageCompressTask extends BaseTask<BeautifyResult> {

    /**
     * 是否压缩图片开关,true代表需要压缩，false表示不需要压缩
     */
    private boolean compress;

    /**
     * 是否支持复制图片,true代表需要复制到应用缓存区，false表示不需要复制，直接原图地址
     */
    private boolean copyFile;
    /**
     * 美化后的美容点回调信息
     */
    private List<PointGroup> callbacks;

    /**
     * 取消标志位
     */
    private boolean cancelled2 = false;

    public ImageCompressTask(boolean compress, boolean copyFile) {
        this.compress = compress;
        this.copyFile = copyFile;
    }

    /**
     * Reading consumes the flag: a true result resets it, so one cancel aborts at most one check.
     */
    private boolean isCancelled2() {
        if (cancelled2) {
            cancelled2 = false;
            return true;
        }
        return false;
    }

    /**
     * 按人脸区域调整各回调点
     */
    private void narrowCallbacks(RectF faceRect) {
        // Nothing to adjust for a null or empty point list; otherwise every PointGroup gets
        // normalize(faceRect).
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }
        for (int k = 0; k < callbacks.size(); k++) {

            PointGroup pointGroup = callbacks.get(k);
            pointGroup.normalize(faceRect);
        }
    }

    /**
     * 获取指定宽、高的Bitmap。
     *
     * @param config 图片配置信息
     */
    private NativeBitmap scaleBitmap(NativeBitmap nativeBitmap, ImageConfig config) {
        int w, h;
        // Mode 0 limits the longest edge to maxPixels and mode 1 limits the shortest edge, keeping
        // the aspect ratio; any other mode leaves the size unchanged. E.g. 4000x3000 with
        // maxPixels 1000 becomes 1000x750 in mode 0 and 1333x1000 in mode 1.
        switch (config.getMinEdge()) {
            case 0: {
                //最长边不超过maxPixels时不缩放
                w = Math.max(nativeBitmap.getWidth(), nativeBitmap.getHeight());
                // Already within the limit: w and h set to 0 mean no scaling below.
                if (w <= config.getMaxPixels()) {
                    w = 0;
                    h = 0;
                    break;
                }
                if (nativeBitmap.getWidth() <= nativeBitmap.getHeight()) {
                    h = config.getMaxPixels();
                    w = (int) (h * 1.0f * nativeBitmap.getWidth() / nativeBitmap.getHeight());
                } else {
                    w = config.getMaxPixels();
                    h = (int) (w * 1.0f * nativeBitmap.getHeight() / nativeBitmap.getWidth());
                }
            }
            break;
            case 1: {
                w = Math.min(nativeBitmap.getWidth(), nativeBitmap.getHeight());
                if (w <= config.getMaxPixels()) {
                    w = 0;
                    h = 0;
                    break;
                }
                if (nativeBitmap.getWidth() >= nativeBitmap.getHeight()) {
                    h = config.getMaxPixels();
                    w = (int) (h * 1.0f * nativeBitmap.getWidth() / nativeBitmap.getHeight());
                } else {
                    w = config.getMaxPixels();
                    h = (int) (w * 1.0f * nativeBitmap.getHeight() / nativeBitmap.getWidth());
                }
            }
            break;
            default: {
                w = 0;
                h = 0;
            }
        }
        // The original is recycled once the scaled bitmap exists, so callers must use only the
        // returned bitmap.
        if (w != 0 && h != 0) {
            NativeBitmap scaled = nativeBitmap.scale(w, h);
            nativeBitmap.recycle();
            nativeBitmap = scaled;
        }
        return nativeBitmap;
    }

    /**
     * 设置美化图片的美容点回调信息
     *
     * @param callbacks 美容点坐标值
     */
    private void setCallbacks(List<PointGroup> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Takes over nativeBitmap: it is recycled here when the crop fails, and otherwise by
     * scaleBitmap or saveBitmap.
     */
    public boolean compressBitmap(NativeBitmap nativeBitmap, String outPath, ImageConfig config, RectF faceRect) {
        //剪切人脸区域
        if (!cropToFace(nativeBitmap, config, faceRect)) {
            if (nativeBitmap != null) {
                nativeBitmap.recycle();
            }
            return false;
        }
        NativeBitmap scaleBitmap = scaleBitmap(nativeBitmap, config);
        return saveBitmap(scaleBitmap, outPath, config.getQuality());
    }


    private boolean saveBitmap(NativeBitmap nativeBitmap, String outPath, int quality) {
        // A pending cancel recycles the bitmap and returns false before anything is written.
        if (isCancelled2()) {
            if (nativeBitmap != null) {
                nativeBitmap.recycle();
            }
            return false;
        }
        if (nativeBitmap == null) {
            return false;
        }
        boolean bool = MteImageLoader.saveImageToDisk(nativeBitmap, outPath, quality);
        nativeBitmap.recycle();
        // 仅复位取消标志，不影响保存结果
        isCancelled2();
        return bool;
    }

    /**
     * 计算实际压缩的像素值
     *
     * @param width  		照片原始宽
     * @param height 		照片原始高
     * @param config      	图片配置信息
     */
    private int calcTargetSize(int width, int height, ImageConfig config) {
        int size = 0;
        int min = Math.min(width, height);
        int max = Math.max(width, height);
        // Gives the pixel size the loader decodes to. With faceRect 0, mode 0 uses maxPixels and
        // mode 1 scales maxPixels by long/short edge, rounded, capped at 4000. With faceRect 1,
        // mode 0 keeps the long edge and mode 1 uses the same ratio, capped at 6000. E.g.
        // 4000x3000, maxPixels 1000, mode 1: 1000*4000/3000+0.5 = 1333.8, truncated to 1333.
        switch (config.getFaceRect()) {
            case 0:
                switch (config.getMinEdge()) {
                    case 0: {
                        size = config.getMaxPixels();
                    }
                    break;
                    case 1: {
                        size = (int) ((float) (config.getMaxPixels() * max) / min + 0.5f);
                    }
                    break;
                }
                if (size > 4000) {
                    size = 4000;
                }
                break;
            case 1:
                switch (config.getMinEdge()) {
                    case 0: {
                        size = max;
                    }
                    break;
                    case 1: {
                        size = (int) ((float) (config.getMaxPixels() * max) / min + 0.5f);
                    }
                    break;
                }
                if (size > 6000) {
                    size = 6000;
                }
                break;
        }
        // Any unmatched combination, or a computed 0, falls back to 4000.
        return size != 0 ? size : 4000;
    }

    private boolean cropToFace(NativeBitmap nativeBitmap, ImageConfig config, RectF faceRect) {
        // Without face cropping, or with a null rectangle, this succeeds without cutting. An
        // invalid rectangle or a failed cut fails the whole compress, and points are normalized
        // only after a successful cut.
        if (config.getFaceRect() == 1) {
            if (!hasFaceArea(faceRect)) {
                return true;
            }
            if (!isValidFaceArea(faceRect)) {
                Logger2.log("pic faceArea is error.");
                return false;
            }
            if (!ImageEditProcessor.cut(nativeBitmap, faceRect)) {
                Logger2.log("pic cut fail.");
                return false;
            }
            narrowCallbacks(faceRect);
        }
        return true;
    }

    private boolean isValidFaceArea(RectF faceRect) {
        // The rectangle is in fractions of the image: left and top in [0,1), right and bottom in
        // (0,1], with left ≤ right and top ≤ bottom. A zero-width rectangle such as left = right =
        // 0.5 still passes.
        return !(faceRect.left < 0 || faceRect.left >= 1 || faceRect.right <= 0 || faceRect.right > 1 ||
                faceRect.top < 0 || faceRect.top >= 1 || faceRect.bottom <= 0 || faceRect.bottom > 1 ||
                faceRect.left > faceRect.right || faceRect.top > faceRect.bottom);
    }

    private boolean copyImageFile(String srcPath, String targetPath) throws IOException {
        File srcFile = new File(srcPath);
        File dstFile = new File(targetPath);
        if (dstFile.exists()){
            dstFile.delete();
        }
        // Checked after deleting the old target, so a cancel returns false without creating any
        // target.
        if (isCancelled2()) {
            return false;
        }
        FileChannel socketChannel = null;
        FileChannel targetChannel = null;
        try {
            socketChannel = new FileInputStream(srcFile).getChannel();
            targetChannel = new FileOutputStream(dstFile).getChannel();
            targetChannel.transferFrom(socketChannel, 0, socketChannel.size());
        } catch (IOException e) {
            // 通道复制失败时改用普通文件复制
            try {
                if (dstFile.exists()){
                    dstFile.delete();
                }
                FileUtils.copyFile(srcFile, dstFile);
            } catch (Throwable ignored) {
                dstFile.delete();
            }
        } catch (Throwable ignored) {
            dstFile.delete();
        } finally {
            // An IOException thrown while closing here propagates to the caller.
            if (socketChannel!=null){
                socketChannel.close();
            }
            if (targetChannel!=null){
                targetChannel.close();
            }
        }

        // 仅复位取消标志，结果取决于目标文件是否存在
        isCancelled2();
        return dstFile.exists();
    }

    @Override
    protected void onCancel() {
        // Only raises the flag; work already under way runs on, and the next isCancelled2 check
        // consumes the flag.
        cancelled2 = true;
    }

    /**
     * 压缩单张图片方法
     *
     * @param srcPath  源文件路径
     * @param outPath  目标文件路径
     * @param config   图片配置信息
     * @param faceRect 视图中的人脸位置信息
     */
    public boolean compressFile(String srcPath, String outPath, ImageConfig config, RectF faceRect,
                                boolean isLogEnabled) {
        // Decodes bounds only, without loading pixels; BitmapFactory leaves outWidth and outHeight
        // at -1 when the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth == -1 || options.outHeight == -1) {
            Logger2.log("pic decode failed.");
            return false;
        }
        // The loaded bitmap goes straight to compressBitmap, which recycles it.
        NativeBitmap nativeBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(
                srcPath, calcTargetSize(options.outWidth, options.outHeight, config), isLogEnabled, false);
        return compressBitmap(nativeBitmap, outPath, config, faceRect);
    }


    @Override
    protected BeautifyResult doInBackground(Object... params) {
        boolean result = true;
        // Arguments are the BeautifyTask, the base output path, and a Wi-Fi flag that picks which
        // ImageConfig applies.
        BeautifyTask task = (BeautifyTask) params[0];
        String outPath = (String) params[1];
        boolean isWifi = (boolean) params[2];
        ImageConfig config = isWifi ? task.getConfig().getWifiConfig() : task.getConfig().getNonWifiConfig();
        File cacheFile = task.getCacheFile(outPath, config, compress);
        ExifInfo exifInfo = task.getExifInfo();
        ExifInterface exif = exifInfo != null ? exifInfo.getExif() : null;
        // From here outPath names the cache file, except in the direct-source branch below.
        outPath = cacheFile.getAbsolutePath();
        String srcPath = null;
        if (!cacheFile.exists()) {
            if (compress) {
                Logger2.log("pic compress start ");
                setCallbacks(task.getPoints());
                // Any source that is neither a path nor a NativeBitmap leaves result true, and the
                // file check at the end decides.
                if (task.getSource() instanceof String) {
                    srcPath = (String) task.getSource();
                    result = compressFile(srcPath, outPath, config, task.getRegion(), task.isLogEnabled());
                } else if (task.getSource() instanceof NativeBitmap) {
                    // compressBitmap recycles what it receives, so it gets copy() rather than the
                    // task's source.
                    result = compressBitmap(((NativeBitmap) task.getSource()).copy(), outPath, config, task.getRegion());
                }
            } else {
                Logger2.log("pic copy start ");
                if (task.getSource() instanceof String) {
                    if (copyFile) {
                        try {
                            result = copyImageFile((String) task.getSource(), outPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = false;
                        }
                    } else {
                        //直接使用原图
                        outPath = (String) task.getSource();
                        // cacheFile is repointed at the source, so the returned path is the
                        // original image.
                        cacheFile = new File(outPath);
                    }

                } else if (task.getSource() instanceof NativeBitmap) {
                    result = saveBitmap(((NativeBitmap) task.getSource()).copy(), outPath, 100);
                }
            }
            if (result && (compress || copyFile)) {
                // srcPath is set only for a compressed path source, so copies and saved bitmaps
                // pass null here along with the stored EXIF data.
                ExifInfo2.of(srcPath != null ? new File(srcPath) : null, exif, new Date()).writeAttributes(new File(outPath));
            }
        } else {
            // A cached file is not cut again, but points are still normalized against a valid face
            // rectangle, as a fresh face-cropped compress would do.
            if (compress && config.getFaceRect() == 1) {
                if (hasFaceArea(task.getRegion())) {
                    if (isValidFaceArea(task.getRegion())) {
                        setCallbacks(task.getPoints());
                        narrowCallbacks(task.getRegion());
                    }
                }
            }
            Logger2.log("pic load from cache , allow: " + task.isCacheEnabled());
        }
        BeautifyResult beautifyResult;
        // outPath and cacheFile name the same file in every branch, so this check also covers the
        // path returned below.
        if (!result || !new File(outPath).exists()) {
            beautifyResult = new BeautifyResult(10002,
                    "pic compress failed");
            return beautifyResult;
        }
        beautifyResult = new BeautifyResult(0);
        beautifyResult.setData(cacheFile.getAbsolutePath());
        return beautifyResult;
    }

    private boolean hasFaceArea(RectF faceRect) {
        // Only null counts as no face area; any other rectangle must still pass isValidFaceArea.
        return faceRect!=null;
    }
}
