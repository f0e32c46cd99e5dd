/*
 * Exports the edited picture to a file, optionally adding a user-name watermark or a logo plus a
 * rendered text image, and puts a display copy into the shared PictureData bitmapProcessed.
 * exportWithSticker and exportOriginal both lead into saveEditedImage. That method takes one of
 * two routes: a Java Bitmap route that starts from a given bitmap (the preview, possibly with a
 * sticker drawn on it), or a native route that works on the pipeline's processed original. The
 * native route first needs waitForPreprocess, which blocks on the shared preprocessing lock and
 * then copies the pre-processed image into the processed slot. Results come back as a boolean and
 * through the caller's two-element outImageSize array, which saveEditedImage sets to -1,-1 on each
 * of its failures.
 */
package app.picture.preview;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.app.meitucamera.controller.postprocess.picture.TextEditController;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.MteDrawTextProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;

import app.camera.post.UserNameWatermarkGenerator;

import app.image2.ImageUtils;

import camera.effect.PictureData;
import camera.effect.SavePathHelper;

import display.DensityUtils;

import logo2.LogoHelper;

import nativeprocess.NativeBitmapPipeline;

import ui.BitmapUtils;

/**
 * 图片文字导出器
 * */
public class ImageTextExporter extends AbsUIController {

    /**
     * 将文字图绘制到图片上
     *
     * @return 是否生成成功
     * */
    private static boolean drawTextToBitmap(@Nullable Bitmap dstBitmap, Bitmap srcBitmap, @Nullable TextEditController.TextBitmapInfo textBitmapInfo){
        // A missing text image or missing layout info means there is nothing to draw, so the
        // destination is left untouched and false is returned.
        if (!BitmapUtils.isBitmapAvailable(srcBitmap) || textBitmapInfo == null) {
            return false;
        }

        // The scale is the mean of the width and height ratios between the laid-out text and its
        // bitmap, so a 400x200 layout over a 200x100 text bitmap gives (2 + 2) / 2 = 2.
        float scale = (textBitmapInfo.getWidth() / srcBitmap.getWidth() + textBitmapInfo.getHeight() / srcBitmap.getHeight()) / 2;
        // Offsets are truncated to whole pixels, and the info's degree is passed as the rotation.
        MteDrawTextProcessor.drawTextWithMultiply(dstBitmap, srcBitmap, (int) textBitmapInfo.getOffsetX(), (int) textBitmapInfo.getOffsetY(), scale, textBitmapInfo.getDegree());

        return true;
    }

    /**
     * 将文字图绘制到原生图片上
     *
     * @return 是否生成成功
     * */
    private static boolean drawTextToNativeBitmap(@Nullable NativeBitmap dstBitmap, Bitmap srcBitmap, @Nullable TextEditController.TextBitmapInfo textBitmapInfo){
        // This uses the same checks and the same averaged scale as drawTextToBitmap, but draws
        // into the native bitmap used by the native export route.
        if (!BitmapUtils.isBitmapAvailable(srcBitmap) || textBitmapInfo == null) {
            return false;
        }

        float scale = (textBitmapInfo.getWidth() / srcBitmap.getWidth() + textBitmapInfo.getHeight() / srcBitmap.getHeight()) / 2;
        MteDrawTextProcessor.drawTextWithMultiply(dstBitmap, srcBitmap, (int) textBitmapInfo.getOffsetX(), (int) textBitmapInfo.getOffsetY(), scale, textBitmapInfo.getDegree());

        return true;
    }


    /**
     * 使用贴纸替代文字导出原图
     * */
    public static boolean exportWithSticker(String tag,boolean showLogo,boolean isManualAdd,String filePath
            , @Nullable StickerTextView stickerTextView,@Nullable TextEntity textEntity,boolean deleteCache,int minlen,@NonNull int[] outImageSize,
                                            @Nullable Bitmap preTextBitmap, @Nullable TextEditController.TextBitmapInfo textBitmapInfo){
        //该素材ID不走贴纸绘制
        if (stickerTextView == null || textEntity==null || textEntity.getMaterialId() == 2004100000L) {
            // With no sticker view, no entity, or this excluded material, the shared preview is
            // exported as is; saveEditedImage copies it before drawing, so the shared bitmap is
            // not modified.
            return saveEditedImage(tag,showLogo,isManualAdd,filePath,deleteCache,minlen,true,PictureData.getInstance().previewBitmap.value, outImageSize, preTextBitmap, textBitmapInfo);
        } else {
            //检查文字内容是否默认或空
            if(textEntity.isEditableContentEmpty() || textEntity.isAllTextContentDefault()){
                // Empty or all-default text is not rendered from the sticker, so the export
                // matches the no-sticker case.
                return saveEditedImage(tag,showLogo,isManualAdd,filePath,deleteCache,minlen,true,PictureData.getInstance().previewBitmap.value, outImageSize, preTextBitmap, textBitmapInfo);
            }
            // A mutable ARGB_8888 copy is needed because saveToBitmap draws onto the bitmap, and
            // drawing onto the shared preview itself would change it.
            final Bitmap previewBitmap = PictureData.getInstance().previewBitmap.value.copy(Bitmap.Config.ARGB_8888, true);
            stickerTextView.saveToBitmap(previewBitmap);
            return saveEditedImage(tag,showLogo,isManualAdd,filePath,deleteCache,minlen,true,previewBitmap, outImageSize, preTextBitmap, textBitmapInfo);
        }
    }

    /**
     * 导出原图
     * */
    public static boolean exportOriginal(String tag,boolean showLogo,boolean isManualAdd,String filePath,boolean deleteCache,int minlen,@NonNull int[] outImageSize, Bitmap preTextBitmap, TextEditController.TextBitmapInfo textBitmapInfo) {
        // The native route reads the processed slot, which is only ready after preprocessing; an
        // interrupted wait returns false without writing outImageSize.
        if (!waitForPreprocess()) return false;
        // fromBitmap is false here, so the bitmap argument is unused and null is passed.
        return saveEditedImage(tag,showLogo,isManualAdd,filePath,deleteCache,minlen,false, null, outImageSize, preTextBitmap, textBitmapInfo);
    }

    /**
     * @return 是否处理完成
     * */
    public static boolean waitForPreprocess(){
        final Object lock = PicturePreProcessController.preProcessLock;
        // The flag is read under the same lock object the preprocessor exposes, and wait()
        // releases that lock while blocked; a single wait() call is made, with no recheck
        // afterwards.
        synchronized (lock){
            if(!PictureData.getInstance().originalPreProcessed.value) {
                try{
                    lock.wait();
                } catch (InterruptedException e){
                    // An interrupt aborts the export, and the pipeline copy below is skipped.
                    e.printStackTrace();
                    return false;
                }
            }
        }
        //用预处理的bitmap覆盖处理结果
        NativeBitmapPipeline.getOriginal()
                .selectBitmap("tag_image_original__pre_processed")
                .copyTo("tag_image_original__processed")
                .selectBitmap("tag_image_original__processed");
        // At this point the processed slot holds a copy of the pre-processed image and is the
        // selected bitmap, which is what saveEditedImage's native route reads.
        return true;
    }

    /**
     * 保存图片
     *
     * @param tag 水印文字
     * @param showLogo 是否显示logo
     * @param isManualAdd 是否手动添加
     * @param filePath 文件路径
     * @param deleteCache 是否删除缓存
     * @param minlen 如果最长边大于minlen则重新调整比例
     * @param fromBitmap 是否从bitmap导出
     * @param bitmap 要导出的原始bitmap
     * @param outImageSize 输出的图片尺寸
     * @param preTextBitmap 文字的预览图
     * @param textBitmapInfo 文字大小参数
     * */
    public static boolean saveEditedImage(String tag,boolean showLogo,boolean isManualAdd,String filePath,boolean deleteCache,int minlen,boolean fromBitmap, Bitmap bitmap, @NonNull int[] outImageSize, @Nullable Bitmap preTextBitmap, @Nullable TextEditController.TextBitmapInfo textBitmapInfo) {
        // Any Exception from either route is caught at the bottom and turned into a false result
        // with -1 sizes.
        try {
            // The native route ignores the bitmap argument and edits the pipeline's processed
            // original in place.
            if (!fromBitmap) {
                NativeBitmapPipeline nativeBitmapPipeline =
                        NativeBitmapPipeline.getOriginal()
                                .selectBitmap("tag_image_original__processed");
                //原生处理图片
                NativeBitmap original = nativeBitmapPipeline.getBitmap("tag_image_original__processed");
                // The -1,-1 sizes tell the caller that nothing was written.
                if (!BitmapUtil.isBitmapValid(original)) {
                    outImageSize[0] = -1;
                    outImageSize[1] = -1;
                    return false;
                }
                final int screenWidth = DensityUtils.getScreenWidth();
                // The preview height keeps the original's aspect at screen width; for example, a
                // 4000x3000 image on a 1080-wide screen gives 1080 * 0.75 = 810.
                final int screenHeight = (int) (screenWidth * ((1.0f * original.getHeight()) / original.getWidth()));

                // This flag makes the watermark and the logo mutually exclusive: a drawn watermark
                // suppresses the logo.
                boolean isDrawText = false;

                if (!TextUtils.isEmpty(tag)) {
                    //生成文字
                    final Bitmap dstBitmap = UserNameWatermarkGenerator.createWatermark(BaseApplication.getApplication(), tag, original.getWidth());
                    // The watermark is generated for the full image width; if generation fails
                    // nothing is drawn and the logo branch can still run.
                    if (BitmapUtils.isBitmapAvailable(dstBitmap)) {
                        // The watermark is placed at half its own size plus 20 and 22 pixels, with
                        // scale 1 and no rotation; a 400x100 watermark lands at offsets 220 and
                        // 72.
                        MteDrawTextProcessor.drawTextWithMultiply(original, dstBitmap, dstBitmap.getWidth() / 2 + 20, dstBitmap.getHeight() / 2 + 22, 1, 0);
                        isDrawText = true;
                    }
                }

                if (showLogo && !isDrawText) {
                    // Logo failures are only logged, so the export still goes on without a logo.
                    try {
                        LogoEntity logoEntity = LogoPreviewController.getCurrentLogo();
                        // An id of -1 or below is treated as no logo selected.
                        if (logoEntity != null && logoEntity.getId() > -1) {
                            LogoHelper.applyLogoOnNative(logoEntity, original, isManualAdd);
                        }
                    } catch (Throwable t) {
                        Debug.error(t);
                    }
                }

                // In this route the text image is drawn last, on top of any watermark or logo.
                if (BitmapUtils.isBitmapAvailable(preTextBitmap) && textBitmapInfo != null){
                    drawTextToNativeBitmap(original, preTextBitmap, textBitmapInfo);
                }

                // A minlen of -1 turns resizing off entirely.
                if (minlen != -1) {
                    int width = original.getWidth();
                    int height = original.getHeight();
                    int max = Math.max(width, height);

                    // The longest side is shrunk to minlen with the aspect ratio kept; a 4000x3000
                    // image with minlen 1920 becomes 1920x1440, while an image already within
                    // minlen is saved at full size.
                    if (max > minlen) {
                        if (max == width) {
                            // The width is the longest side, or ties with the height for a square;
                            // the height uses integer division, so fractions are dropped.
                            NativeBitmap processed = original.scale(minlen, (minlen * height / width));

                            // The display copy is full size when it is narrower than the screen;
                            // otherwise it is shrunk to the screen size computed above.
                            if (screenWidth > processed.getWidth()) {
                                PictureData.getInstance().bitmapProcessed.value = processed.getImage();
                            } else {
                                PictureData.getInstance().bitmapProcessed.value = processed.getImage(screenWidth, screenHeight);
                            }

                            // The file is written from the scaled native bitmap at quality 100,
                            // not through the pipeline.
                            MteImageLoader.saveImageToDisk(processed, filePath, 100);
                            outImageSize[0] = processed.getWidth();
                            outImageSize[1] = processed.getHeight();
                            // The cache for this path is cleared only after the new file has been
                            // written.
                            if(deleteCache)ImageUtils.deleteImageCache(filePath,BaseApplication.getApplication());

                            // Both native bitmaps are released here because the pipeline's own
                            // save-and-recycle is not used on this path.
                            processed.recycle();
                            original.recycle();
                        } else {
                            // In the portrait case the height is the longest side: a 3000x4000
                            // image with minlen 1920 becomes 1440x1920.
                            NativeBitmap processed = original.scale(minlen * width / height, (minlen));

                            if (screenWidth > processed.getWidth()) {
                                PictureData.getInstance().bitmapProcessed.value = processed.getImage();
                            } else {
                                PictureData.getInstance().bitmapProcessed.value = processed.getImage(screenWidth, screenHeight);
                            }

                            MteImageLoader.saveImageToDisk(processed, filePath, 100);
                            outImageSize[0] = processed.getWidth();
                            outImageSize[1] = processed.getHeight();
                            if(deleteCache)ImageUtils.deleteImageCache(filePath,BaseApplication.getApplication());

                            processed.recycle();
                            original.recycle();
                        }
                    } else {
                        // No resize is needed, so the pipeline saves and recycles its current
                        // bitmap itself.
                        if (screenWidth > original.getWidth()) {
                            PictureData.getInstance().bitmapProcessed.value = original.getImage();
                        } else {
                            PictureData.getInstance().bitmapProcessed.value = original.getImage(screenWidth, screenHeight);
                        }

                        outImageSize[0] = original.getWidth();
                        outImageSize[1] = original.getHeight();
                        nativeBitmapPipeline.saveToDisk(filePath, deleteCache).recycleCurrent();
                    }
                } else {
                    // With resizing disabled this does the same as the no-resize case above.
                    if (screenWidth > original.getWidth()) {
                        PictureData.getInstance().bitmapProcessed.value = original.getImage();
                    } else {
                        PictureData.getInstance().bitmapProcessed.value = original.getImage(screenWidth, screenHeight);
                    }

                    outImageSize[0] = original.getWidth();
                    outImageSize[1] = original.getHeight();
                    nativeBitmapPipeline.saveToDisk(filePath, deleteCache).recycleCurrent();
                }
            } else {
                // The bitmap route needs a usable source bitmap; otherwise sizes are set to -1 and
                // nothing is saved.
                if (!BitmapUtils.isBitmapAvailable(bitmap)) {
                    outImageSize[0] = -1;
                    outImageSize[1] = -1;
                    return false;
                }
                // The edits go onto a mutable copy, so the caller's bitmap, such as the shared
                // preview, stays unchanged.
                Bitmap resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                boolean result = false;
                boolean isDrawText = false;

                // In this route the text image is drawn first, under the watermark or logo, which
                // is the reverse of the native order.
                if (textBitmapInfo != null) {
                    drawTextToBitmap(resultBitmap, preTextBitmap, textBitmapInfo);
                }

                if (!TextUtils.isEmpty(tag)) {
                    //生成文字
                    final Bitmap dstBitmap = UserNameWatermarkGenerator.createWatermark(BaseApplication.getApplication(), tag, resultBitmap.getWidth());
                    if (BitmapUtils.isBitmapAvailable(dstBitmap)) {
                        MteDrawTextProcessor.drawTextWithMultiply(resultBitmap, dstBitmap, dstBitmap.getWidth() / 2 + 20, dstBitmap.getHeight() / 2 + 22, 1, 0);
                        isDrawText = true;
                    }
                }

                if (showLogo && !isDrawText) {
                    // applySelectedLogo may return a different bitmap; the replaced copy is
                    // recycled so only one result bitmap stays alive.
                    Bitmap resultBitmap2 = LogoHelper.applySelectedLogo(resultBitmap, isManualAdd);
                    if (resultBitmap2 != resultBitmap) {
                        resultBitmap.recycle();
                        resultBitmap = resultBitmap2;
                    }
                }

                // Unlike the native route, the display copy here is the full-size result, not a
                // screen-sized one.
                PictureData.getInstance().bitmapProcessed.value = resultBitmap;
                // This route always saves as JPEG, whatever extension filePath has.
                result = BitmapUtils.saveBitmapToFile(resultBitmap, filePath, Bitmap.CompressFormat.JPEG);
                if (result) {
                    outImageSize[0] = resultBitmap.getWidth();
                    outImageSize[1] = resultBitmap.getHeight();
                } else {
                    outImageSize[0] = -1;
                    outImageSize[1] = -1;
                    return false;
                }

                // result is always true at this point, so only deleteCache decides whether the
                // cache is cleared.
                if(result && deleteCache)ImageUtils.deleteImageCache(filePath,BaseApplication.getApplication());
            }

            // Only successful routes reach this line, so the recorded save path always points to a
            // file that was just written.
            SavePathHelper.setSavePath(filePath);

            return true;
        } catch (Exception e) {
            // Any exception, including one after a partial write, reports -1 sizes and false.
            e.printStackTrace();
            outImageSize[0] = -1;
            outImageSize[1] = -1;
            return false;
        }
    }

    /**
     * Passes null to the AbsUIController constructor; every method here is static and uses no
     * instance state.
     */
    protected ImageTextExporter() {
        super(null);
    }
}
