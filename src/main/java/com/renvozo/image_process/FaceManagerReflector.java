/*
 * Calls three static FaceManager methods by name through reflection to get face or gender data for
 * an image, or a recognition extractor. Each lookup and call sits inside a catch. A missing
 * method, a different signature, an exception inside the call or an unexpected return type is
 * logged and turned into a null result. Callers cannot tell such a failure from a null returned by
 * the target.
 */
package com.renvozo.image_process;

import androidx.annotation.NonNull;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector.MTFaceDetectMode;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.ext.MTFaceData;

import java.lang.reflect.Method;

import logging.Logger2;

public class FaceManagerReflector {

    public static MTFaceData detectFace(@NonNull NativeBitmap image, MTFaceDetectMode mSkinMode) {
        MTFaceData faceData = null;
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = FaceManager.class.getMethod("faceDetect_NativeBitmap", NativeBitmap.class, MTFaceDetectMode.class);
            method.setAccessible(true);
            faceData = (MTFaceData) method.invoke(null, image, mSkinMode);
        } catch (Exception e) {
            Logger2.error(e);
        }
        return faceData;
    }

    public static MTFaceData detectGender(@NonNull NativeBitmap image, MTFaceDetectMode mSkinMode) {
        MTFaceData faceData = null;
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = FaceManager.class.getMethod("genderDetect_NativeBitmap", NativeBitmap.class, MTFaceDetectMode.class);
            method.setAccessible(true);
            faceData = (MTFaceData) method.invoke(null, image, mSkinMode);
        } catch (Exception e) {
            Logger2.error(e);
        }
        return faceData;
    }

    public static MTFRExtractor getFrExtractor() {
        MTFRExtractor frExtractor = null;
        try {
            //noinspection JavaReflectionMemberAccess
            Method method = FaceManager.class.getMethod("getFrExtractorInstance");
            method.setAccessible(true);
            frExtractor = (MTFRExtractor) method.invoke(null);
        } catch (Exception e) {
            Logger2.error(e);
        }
        return frExtractor;
    }
}
