/*
 * Lazily builds and caches one process-wide gender detector, age detector, image face detector,
 * video face detector and face-recognition extractor, loading each one's model from the
 * application's assets on first request. Every public method is static and takes the class lock,
 * so first-use creation cannot interleave across threads, and neither can the mode changes on the
 * shared image detector or the detection calls that follow them. The two detection helpers first
 * wrap a NativeBitmap's RGBA pixels as an MTImage. They then run the shared image face detector on
 * it and package the image, the face list and the source dimensions into an MTFaceData.
 */
package com.renvozo.image_process;

import android.content.res.AssetManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.bean.MTModels;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.feature.MTAttributeDetector;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.application.BaseApplication;

import java.util.ArrayList;

import logging.Logger2;

public class FaceManager {
    /**
     * Each of these fields stays null until its getter first runs, then holds that one instance
     * for the life of the process; nothing here sets any of them back to null.
     */
    private static MTAttributeDetector ageDetector;
    private static MTAttributeDetector genderDetector;
    private static MTFaceDetector imageFaceDetector;
    private static MTFRExtractor frExtractor;
    private static MTFaceDetector videoFaceDetector;

    /**
     * Returns the shared gender detector, creating it and loading the gender model on the first
     * call; later calls skip the null branch and return the same object.
     */
    @Keep
    @WorkerThread
    public static synchronized MTAttributeDetector getGenderDetectorInstance() {
        MTAttributeDetector mTAttributeDetector;
        // The inner block takes the same class lock that static synchronized already holds, which
        // Java allows because monitors are reentrant.
        synchronized (FaceManager.class) {
            if (genderDetector == null) {
                genderDetector = new MTAttributeDetector(BaseApplication.getApplication(), MTAttributeDetector.MTAttributeType.GENDER);
                // Only the asset lookup and model loading are timed, not the detector's
                // construction.
                long currentTimeMillis = System.currentTimeMillis();
                AssetManager assets = BaseApplication.getApplication().getAssets();
                MTModels mTModels = new MTModels();
                mTModels.addModel(assets, MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_GENDER);
                genderDetector.loadModels(mTModels);
                Logger2.debug("FaceManager", "load gender detect model took: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
            mTAttributeDetector = genderDetector;
        }
        return mTAttributeDetector;
    }

    @Keep
    @WorkerThread
    public static synchronized MTAttributeDetector getAgeDetectorInstance() {
        MTAttributeDetector mTAttributeDetector;
        synchronized (FaceManager.class) {
            if (ageDetector == null) {
                ageDetector = new MTAttributeDetector(BaseApplication.getApplication(), MTAttributeDetector.MTAttributeType.AGE);
                long currentTimeMillis = System.currentTimeMillis();
                AssetManager assets = BaseApplication.getApplication().getAssets();
                MTModels mTModels = new MTModels();
                mTModels.addModel(assets, MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_AGE);
                ageDetector.loadModels(mTModels);
                Logger2.debug("FaceManager", "load age detect model took: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
            mTAttributeDetector = ageDetector;
        }
        return mTAttributeDetector;
    }

    /**
     * Shared by both detection helpers and setMaxFaceCount, so a detect mode or face limit set
     * through any of them stays on this instance for later callers.
     */
    @Keep
    @NonNull
    @WorkerThread
    public static synchronized MTFaceDetector getImageFaceDetectorInstance() {
        MTFaceDetector mTFaceDetector;
        synchronized (FaceManager.class) {
            if (imageFaceDetector == null) {
                imageFaceDetector = new MTFaceDetector(BaseApplication.getApplication());
                // Starts with a limit of 10 faces; setMaxFaceCount can replace it later.
                imageFaceDetector.setFaceLimit(10);
                long currentTimeMillis = System.currentTimeMillis();
                AssetManager assets = BaseApplication.getApplication().getAssets();
                MTModels mTModels = new MTModels();
                mTModels.addModel(assets, MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_FACE_DETECTOR);
                imageFaceDetector.loadModels(mTModels);
                Logger2.debug("FaceManager", "load face detect model took: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
            mTFaceDetector = imageFaceDetector;
        }
        return mTFaceDetector;
    }

    /**
     * A separate instance loaded with the same face-detector model, so detect-mode and face-limit
     * changes made on the image detector do not carry over to it; setMaxFaceCount does not touch
     * it.
     */
    @Keep
    @NonNull
    @WorkerThread
    public static synchronized MTFaceDetector getVideoFaceDetectorInstance() {
        MTFaceDetector mTFaceDetector;
        synchronized (FaceManager.class) {
            if (videoFaceDetector == null) {
                videoFaceDetector = new MTFaceDetector(BaseApplication.getApplication());
                videoFaceDetector.setFaceLimit(10);
                long currentTimeMillis = System.currentTimeMillis();
                AssetManager assets = BaseApplication.getApplication().getAssets();
                MTModels mTModels = new MTModels();
                mTModels.addModel(assets, MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_FACE_DETECTOR);
                videoFaceDetector.loadModels(mTModels);
                Logger2.debug("FaceManager", "load face detect model took: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
            }
            mTFaceDetector = videoFaceDetector;
        }
        return mTFaceDetector;
    }

    /**
     * Detects faces with the shared image detector, then passes the image and the found faces to
     * the gender detector. The gender detector's return value is not kept, and the result holds
     * the face list from the first step. The first call may also construct and load both
     * detectors.
     */
    @Deprecated
    @Keep
    @NonNull
    public static synchronized MTFaceData genderDetect_NativeBitmap(@NonNull NativeBitmap nativeBitmap, MTFaceDetector.MTFaceDetectMode mTFaceDetectMode) {
        MTFaceData mTFaceData;
        synchronized (FaceManager.class) {
            MTFaceDetector imageFaceDetectorInstance = getImageFaceDetectorInstance();
            // The mode stays set on the shared detector after this call returns.
            imageFaceDetectorInstance.setDetectMode(mTFaceDetectMode);
            // Rows are tightly packed RGBA at four bytes per pixel, so the stride is width times
            // 4; a 1080-pixel-wide bitmap gives 4320 bytes per row.
            MTImage createImageFromFormatBytePointer = MTImage.createImageFromFormatBytePointer(nativeBitmap.getWidth(), nativeBitmap.getHeight(), nativeBitmap.getPixelsPointer(), MTImage.PixelFormat.RGBA, 1, nativeBitmap.getWidth() * 4);
            ArrayList<MTFaceFeature> detect = imageFaceDetectorInstance.detect(createImageFromFormatBytePointer, null);
            getGenderDetectorInstance().detect(createImageFromFormatBytePointer, detect);
            mTFaceData = new MTFaceData(createImageFromFormatBytePointer, detect);
            mTFaceData.setDetectHeight(nativeBitmap.getHeight());
            mTFaceData.setDetectWidth(nativeBitmap.getWidth());
        }
        return mTFaceData;
    }

    /**
     * Resets the shared image face detector and then applies the new limit; if it runs before any
     * detection, it also creates the detector and loads its model.
     */
    @Keep
    public static synchronized void setMaxFaceCount(int maxFaceCount) {
        synchronized (FaceManager.class) {
            MTFaceDetector imageFaceDetectorInstance = getImageFaceDetectorInstance();
            imageFaceDetectorInstance.reset();
            imageFaceDetectorInstance.setFaceLimit(maxFaceCount);
        }
    }

    /**
     * Lazily creates the face-recognition extractor with the FR model; unlike the other getters,
     * it does not log load time.
     */
    @Keep
    @NonNull
    @WorkerThread
    public static synchronized MTFRExtractor getFrExtractorInstance() {
        MTFRExtractor mTFRExtractor;
        synchronized (FaceManager.class) {
            if (frExtractor == null) {
                frExtractor = new MTFRExtractor(BaseApplication.getApplication());
                AssetManager assets = BaseApplication.getApplication().getAssets();
                MTModels mTModels = new MTModels();
                mTModels.addModel(assets, MTModels.MTFaceModelType.TYPE_MTFACE_MODEL_FR);
                frExtractor.loadModels(mTModels);
            }
            mTFRExtractor = frExtractor;
        }
        return mTFRExtractor;
    }

    /**
     * Like genderDetect_NativeBitmap without the gender step: the returned MTFaceData carries the
     * image, the faces found by the shared image detector in the given mode, and the bitmap's
     * height and width.
     */
    @Keep
    @NonNull
    @WorkerThread
    public static synchronized MTFaceData faceDetect_NativeBitmap(@NonNull NativeBitmap nativeBitmap, MTFaceDetector.MTFaceDetectMode mTFaceDetectMode) {
        MTFaceData mTFaceData;
        synchronized (FaceManager.class) {
            MTFaceDetector imageFaceDetectorInstance = getImageFaceDetectorInstance();
            imageFaceDetectorInstance.setDetectMode(mTFaceDetectMode);
            MTImage createImageFromFormatBytePointer = MTImage.createImageFromFormatBytePointer(nativeBitmap.getWidth(), nativeBitmap.getHeight(), nativeBitmap.getPixelsPointer(), MTImage.PixelFormat.RGBA, 1, nativeBitmap.getWidth() * 4);
            mTFaceData = new  MTFaceData(createImageFromFormatBytePointer, imageFaceDetectorInstance.detect(createImageFromFormatBytePointer, null));
            mTFaceData.setDetectHeight(nativeBitmap.getHeight());
            mTFaceData.setDetectWidth(nativeBitmap.getWidth());
        }
        return mTFaceData;
    }
}
