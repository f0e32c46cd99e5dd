/*
 * Turns an image path, its size and, on request, 171 face landmark points into a JavaScript object
 * literal, and hands it to a web page through a callback. postImageDataAsync queues
 * dispatchImageData on BackgroundExecutor. dispatchImageData gets the literal from buildPostData.
 * buildPostData calls detectFaceLandmarks only when face points are asked for, and
 * pointListToString flattens the result. The finished literal is wrapped into two scripts, and the
 * caller's JsCallback decides how to run them. If any step throws, the error is only logged and
 * the callback is not called.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.graphics.PointF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.pug.core.PugLog;

import app.async.BackgroundExecutor;

import screen.ScreenConfig;

import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView 上传图片辅助类
 */
public class WebviewPostImageHelper {

    /**
     * The method returns at once, and callback.evaluate runs on whatever thread BackgroundExecutor
     * uses for the task, not on the caller's thread.
     */
    public static void postImageDataAsync(final String imagePath, final int width, final int height,
                                          final boolean withFacePoint,
                                          final String handlerName,
                                          final JsCallback callback) {
        BackgroundExecutor.execute(() -> dispatchImageData(imagePath, width, height, withFacePoint, handlerName, callback));
    }

    /**
     * 通过 javascript 调用 dispatchEvent('_getCameraData_', data)
     */
    private static void dispatchImageData(String imagePath, int width, int height,
                                          boolean withFacePoint,
                                          String handlerName,
                                          JsCallback callback) {
        try {
            String postData = buildPostData(imagePath, width, height, withFacePoint);
            // Both scripts carry the same postData. handlerName goes into the second script
            // verbatim, with no quotes, so the caller must already pass it as a valid JavaScript
            // expression.
            String dispatchScript = "javascript:" + "WebviewJsBridge.dispatchEvent('_getCameraData_'," + postData + ")";
            // 兼容 MTJs.postMessage 的调用方式
            String compatibleDispatchScript = "javascript:MTJs.postMessage({handler: " + handlerName + ", data: " + postData + "});";
            PugLog.recordLevel1("WebviewPostImageHelper", "postImageData " + dispatchScript);
            callback.evaluate(dispatchScript, compatibleDispatchScript);
        } catch (Exception e) {
            PugLog.recordLevel4("WebviewPostImageHelper", "通过jsBridge调用_getCameraData_失败");
            PugLog.recordThrowable("WebviewPostImageHelper", e);
        }
    }

    /**
     * The result is a JavaScript literal with unquoted keys, not strict JSON. For example, path
     * /a/b.jpg at 100x200 with no face points gives
     * [{img:'/a/b.jpg',width:100,height:200,facepoint:[]}].
     */
    private static String buildPostData(String imagePath, int width, int height, boolean withFacePoint) {
        StringBuilder dataStr = new StringBuilder();
        dataStr.append("[{img:'");
        // Backslashes are escaped before quotes. In the other order, the backslash added before
        // each quote would be doubled again. For example, it's becomes it\'s.
        dataStr.append(imagePath.replace("\\", "\\\\").replace("'", "\\'"));
        dataStr.append("',width:");
        dataStr.append(width);
        dataStr.append(",height:");
        dataStr.append(height);
        dataStr.append(",facepoint:");
        // This stays null when points are not requested or when detection finds nothing, and
        // pointListToString prints null as [].
        List<PointF> pointFList = null;
        if (withFacePoint) {
            // 检测人脸点
            pointFList = detectFaceLandmarks(imagePath, width, height);
        }
        dataStr.append(pointListToString(pointFList));
        dataStr.append("}]");
        PugLog.recordLevel1("WebviewPostImageHelper", "data Str: " + dataStr.toString());
        return dataStr.toString();
    }

    private static ArrayList<PointF> detectFaceLandmarks(String imagePath, int width, int height) {
        // The decode size is the larger save dimension capped by the larger of width and height.
        // For example, a 1080x1920 save size and an 800x600 image give 800.
        int maxImageSize = Math.max(ScreenConfig.saveImageWidth, ScreenConfig.saveImageHeight);
        PugLog.recordLevel1("WebviewPostImageHelper", "根据美容美化保存图片的规格获取的最大边： " + maxImageSize);
        maxImageSize = Math.min(maxImageSize, Math.max(width, height));
        // The finally block recycles this bitmap on every exit, including both early null returns
        // and any exception.
        NativeBitmap nativeBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(imagePath, maxImageSize);
        try {
        int nativeBitmapWidth = nativeBitmap.getWidth();
        int nativeBitmapHeight = nativeBitmap.getHeight();
        PugLog.recordLevel1("WebviewPostImageHelper", "nativeBitmapWidth: " + nativeBitmapWidth);
        PugLog.recordLevel1("WebviewPostImageHelper", "nativeBitmapHeight: " + nativeBitmapHeight);

        // A non-positive dimension is treated as a failed decode, and no points are returned.
        if (nativeBitmapWidth <= 0 || nativeBitmapHeight <= 0) {
            return null;
        }

        PugLog.recordLevel1("WebviewPostImageHelper", "decode image succeed");

        MTFaceData mtFaceData = FaceManagerReflector.detectFace(nativeBitmap, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
        if (mtFaceData == null || mtFaceData.getFaceCounts() <= 0) {
            return null;
        }
        PugLog.recordLevel1("WebviewPostImageHelper", "has facedata");

        // 获取人脸数据 , 这是detect171points
        InterPoint interPoint = new InterPoint();
        // Landmarks are computed from the detected faces converted by FaceUtil. Only face index 0
        // is read, even when several faces are found.
        interPoint.run(nativeBitmap, FaceUtil.toEffectFaceData(mtFaceData));
        ArrayList<PointF> facePointList = interPoint.getLandmarks(/*use the first face*/0, InterPoint.PointType.TYPE_171);
        PugLog.recordLevel1("WebviewPostImageHelper", "detect face finished");
        return facePointList;
        } finally {
            nativeBitmap.recycle();
        }
    }


    /**
     * Points are flattened into one list of x,y values, and floats print with a decimal. For
     * example, (1.5,2) and (3,4) become [1.5,2.0,3.0,4.0].
     */
    private static String pointListToString(List<PointF> list) {
        StringBuilder facePointString = new StringBuilder();
        facePointString.append("[");
        if (list != null) {
            int listSize = list.size();

            Logger2.log("WebviewPostImageHelper", "listSize: " + listSize);
            for (int i = 0; i < listSize; ++i) {
                PointF facePoint = list.get(i);
                facePointString.append(facePoint.x);
                facePointString.append(",");
                facePointString.append(facePoint.y);
                // This check leaves no comma after the last y value.
                if (i != listSize - 1) {
                    facePointString.append(",");
                }
            }
        }
        facePointString.append("]");
        Logger2.log("WebviewPostImageHelper", "facePointString :" + facePointString.toString());
        return facePointString.toString();
    }

    /**
     * Receives the WebviewJsBridge script and the MTJs-style script built from the same data. The
     * implementer chooses which one to run.
     */
    public interface JsCallback {
        void evaluate(String dispatchEventScript, String compatibleScript);
    }
}
