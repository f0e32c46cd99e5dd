/*
 * Turns a chosen face photo into a cloud effect package. processInBackground runs processFaceImage
 * off the UI thread. That method detects faces, whites out every face except the one picked
 * earlier, crops or scales the image, encodes it as base64, and switches to the UI thread to
 * upload it through JalroTroNetwork. The upload answer is stored in the static
 * JalroTroConstant.uploadBean, which getZipFile reads to pick the zip URL that downloadFile then
 * fetches and unpacks; the outcome goes to the caller's ResultCallback. fetchCloudEffectCounts is
 * a separate GET whose result is ignored.
 */
package app.jalrotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.bean.FaceUploadBean;
import com.renvozo.app.meitucamera.bean.MengMediaInfo;
import com.renvozo.app.meitucamera.bean.MengMediaProfiles;
import com.renvozo.app.meitucamera.bean.MengUploadMedia;
import com.renvozo.app.meitucamera.bean.TempFaceBean;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.FaceDataManager;
import com.renvozo.mtxx.global.config.AppConfig;
import cloud.evvelor.FaceCropper;
import app.bitmap.BitmapUtil;
import material.config.MaterialUrls;
import logging.Logger2;
import utils.NetworkUtils;
import app.async.BackgroundExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MengFaceApi extends BaseApi {

    public final String tag = "MengTaiQiApi";

    /**
     * Picks a zip URL from the last stored upload answer. Material 10 maps to zip_file and 11 to
     * zip_file_style2. Any other id, or a missing stored answer or parameter, gives an empty
     * string.
     */
    public static String getZipFile(int materialId) {
        if(JalroTroConstant.uploadBean == null || JalroTroConstant.uploadBean.getParameter() == null) {
            return "";
        }

        if(materialId == 10) {
            return JalroTroConstant.uploadBean.getParameter().getZip_file();
        } else if(materialId == 11) {
            return JalroTroConstant.uploadBean.getParameter().getZip_file_style2();
        }

        return "";
    }

    private void uploadMediaAndHandle(String url, MengUploadMedia mMengUploadMedia, Activity activity, ResultCallback listener) {
        JalroTroNetwork.getInstance().uploadMedia(url, mMengUploadMedia, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Stored in shared static state before the download starts, because getZipFile on
                // the next line reads it from there.
                JalroTroConstant.uploadBean = (FaceUploadBean) obj;
                // The same AppConfig.retryLimit value both chooses the zip URL and serves as the
                // material id, so the two stay consistent.
                downloadFile(activity, listener, getZipFile(AppConfig.retryLimit), AppConfig.retryLimit);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Runs on the executor thread started by processInBackground. It detects faces twice: once to
     * mask the extra faces, and once on the masked image to decide how to crop.
     */
    private void processFaceImage(Bitmap originalBitmap, TempFaceBean tempFaceBean, Activity activity, ResultCallback listener) {
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(originalBitmap);
        MTFaceData faceData = FaceManagerReflector.detectFace(nativeBitmap, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        // The image is fetched before recycle(), which has to come after it.
        Bitmap bitmap = nativeBitmap.getImage();
        nativeBitmap.recycle();
        /* 人脸数量 > 1 */
        if(faceData.getFaceCounts() > 1 && tempFaceBean != null) {
            Canvas canvas = new Canvas(bitmap);
            FaceDataManager.getInstance().setFaceData(faceData);
            List<RectF> rectFList = FaceDataManager.getInstance().getFaceRects();
            // Index of the face that best matches the earlier choice. Every other face rect is
            // filled white below, so only the chosen face stays visible for the second detection.
            int index = selectFaceIndex(tempFaceBean, faceData);
            for(int i = 0; i < rectFList.size(); i++) {
                if(i != index) {
                    RectF rectF = rectFList.get(i);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rectF, paint);
                }
            }
        }

        nativeBitmap = NativeBitmap.createBitmap(bitmap);
        // Detects again on the masked image; the face count found here decides the crop.
        MTFaceData faceData2 = FaceManagerReflector.detectFace(nativeBitmap, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        NativeBitmap cropBitmap = null;
        // If several faces are still found, the whole image is scaled down with scaleDownTo1280;
        // with one face or none, the face region is cropped.
        if(faceData2.getFaceCounts() > 1) {
            cropBitmap = FaceCropper.scaleDownTo1280(nativeBitmap, faceData2);
        } else {
            cropBitmap = FaceCropper.cropFaceRegion(nativeBitmap, faceData2);
        }
        bitmap = cropBitmap.getImage();
        // The cropper may return the object it was given. Recycling only when the two differ keeps
        // cropBitmap alive, since it is recycled at the end.
        if(nativeBitmap != cropBitmap) {
            nativeBitmap.recycle();
        }
        // Bounded to 800 by 800 before encoding, which keeps the base64 payload small.
        bitmap = BitmapUtil.scaleBitmap(bitmap, 800, 800, false, false);
        Logger2.debug(tag, "bitmap wid = " + bitmap.getWidth() + " ,  hei = " + bitmap.getHeight());

        MengUploadMedia mUploadMedia = new MengUploadMedia();
        MengMediaProfiles mengMediaProfiles = new MengMediaProfiles();
        MengMediaInfo mMengMediaInfo00 = new MengMediaInfo();
        mMengMediaInfo00.media_profiles = mengMediaProfiles;

        // Encoded at quality 100 into the single media entry of the upload request.
        String media_data = BitmapUtil.toBase64(bitmap, 100);
        mMengMediaInfo00.media_data = media_data;

        mUploadMedia.media_info_list.add(mMengMediaInfo00);

        String url = MaterialUrls.getEmojMaterialUrl() + "?api_key=YOUR_API_KEY&api_secret=YOUR_API_SECRET";
        /* 主线程请求云端滤镜接口 */
        activity.runOnUiThread(() -> uploadMediaAndHandle(url, mUploadMedia, activity, listener));
        // Recycled right after the upload is scheduled; the base64 string already holds the image
        // data, so the upload does not need this bitmap.
        cropBitmap.recycle();
    }

    /**
     * Downloads and unpacks zipFile for materialId and passes the outcome to listener unchanged.
     * On failure it also reports an analytics event when the device has no network, and in every
     * case passes the exception on.
     */
    public void downloadFile(final Activity activity, ResultCallback listener, String zipFile, int materialId) {
        JalroTroNetwork.getInstance().downloadFile(zipFile, materialId, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                Logger2.debug(JalroTroConstant.TAG, "downloadFileByUrl onSuccess");
                listener.onSuccess(obj);
            }

            @Override
            public void onFailure(Exception e) {
                Logger2.debug(JalroTroConstant.TAG, "downloadFileByUrl onFailure e = " + e);
                if(!NetworkUtils.isNetworkAvailable(activity)) {
                    HashMap<String, String> map = new HashMap<>(1);
                    map.put("\u5931\u8d25\u539f\u56e0", "\u65e0\u7f51\u7edc");
                    EventReporter.onEvent("zaldemex_animedatamodelfail", map);
                } else {
                    Logger2.debug(JalroTroConstant.TAG, "downloadFileByUrl onFailure e = " + e);
                }

                listener.onFailure(e);
            }
        });
    }

    /**
     * 在后台线程处理人脸图片并上传
     */
    @SuppressLint ("HashMapInitialCapacity")
    public void processInBackground(Activity activity, Bitmap originalBitmap, TempFaceBean tempFaceBean, ResultCallback resultCallback) {
        // Only schedules the work; processFaceImage then delivers its result through
        // resultCallback. An exception thrown inside it is not routed to the callback.
        BackgroundExecutor.execute(() -> processFaceImage(originalBitmap, tempFaceBean, activity, resultCallback));
    }

    /**
     * Fires a GET for cloud effect counts with category 1031, plus is_test=1 when the test-data
     * switch is on. Both callbacks are empty, so the answer is parsed as a plain Object and
     * dropped. Example: with the switch on, the URL is AppConfig.getChannel() +
     * "cloud_effect/counts.json?" followed by both pairs in HashMap order.
     */
    public static void fetchCloudEffectCounts() {
        Map<String, String> param = new HashMap<>(2);
        if(AppLocalConfig.switch_tool_data_test.getConfigSwitch()) {
            param.put("is_test", 1 + "");
        }

        param.put("category", "1031");
        String url = AppConfig.getChannel() + "cloud_effect/counts.json";

        JalroTroNetwork.getInstance().httpGet(url, param, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
            }
            @Override
            public void onFailure(Exception e) {
            }
        }, Object.class);
    }

    /**
     * Scales the current face rects into tempFaceBean's coordinates by the ratio of its detect
     * height to this detection's, then returns the index with the largest positive IoU against the
     * chosen rect. Example: heights 1000 and 500 give rate 2, so (10,10,20,20) becomes
     * (20,20,40,40). With no overlap it falls back to the stored choose index; on a tie the first
     * match wins.
     */
    private int selectFaceIndex(TempFaceBean tempFaceBean, MTFaceData faceData) {
        List<RectF> rectFList = FaceDataManager.getInstance().getFaceRects();
        Matrix matrix = new Matrix();
        float rate = (tempFaceBean.getmDetectHeight() * 1.0f) / (faceData.getDetectHeight() * 1.0f);
        matrix.setScale(rate, rate);

        for(RectF rectF : rectFList) {
            // mapRect changes each RectF in place, so the rects held in the returned list are
            // themselves scaled.
            matrix.mapRect(rectF);
        }

        // getmChooseIndex must be a valid index into getmFaceList, or this throws.
        RectF rectF = (RectF) tempFaceBean.getmFaceList().get(tempFaceBean.getmChooseIndex());
        PugLog.recordLevel1(tag, "rectF= " + rectF);
        float percent = 0f;
        int selectPosition = tempFaceBean.getmChooseIndex();
        for(int position = 0; position < rectFList.size(); position++) {
            RectF rectFCompare = rectFList.get(position);
            float coverLevel = computeIou(rectFCompare, rectF);
            PugLog.recordLevel1(tag, "coverLevel = " + coverLevel + " , position = " + position);
            if(coverLevel > 0) {
                if(coverLevel > percent) {
                    percent = coverLevel;
                    selectPosition = position;
                }
            }
        }

        PugLog.recordLevel1(tag, "verifyFace selectPosition = " + selectPosition + " , tempFaceBean.getmChooseIndex()  = " + tempFaceBean.getmChooseIndex());
        return selectPosition;
    }


    /**
     * Intersection over union of two rects. Example: (0,0,10,10) and (5,5,15,15) each have area
     * 100 and overlap 5 by 5 = 25, so IoU = 25 / (100 + 100 - 25) ≈ 0.143. Rects that only touch
     * or lie apart give 0.
     */
    private float computeIou(RectF rectFCompare, RectF rectF) {
        float square1 = rectFCompare.width() * rectFCompare.height();
        float square2 = rectF.width() * rectF.height();

        float x1 = Math.max(rectFCompare.left, rectF.left);
        float y1 = Math.max(rectFCompare.top, rectF.top);
        float x2 = Math.min(rectFCompare.right, rectF.right);
        float y2 = Math.min(rectFCompare.bottom, rectF.bottom);
        float fWidth = Math.max(0, x2 - x1);
        float fHeight = Math.max(0, y2 - y1);
        PugLog.recordLevel1(tag, "fWidth = " + fWidth + "fHeight=" + fHeight);
        if(fWidth <= 0.0f || fHeight <= 0.0f) {
            return 0;
        }

        float overlapSquare = fWidth * fHeight;
        float iou = overlapSquare / (square1 + square2 - overlapSquare);
        PugLog.recordLevel1(tag, "IOU = " + iou);
        return iou;
    }
}
