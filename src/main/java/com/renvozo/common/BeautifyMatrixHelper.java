package com.renvozo.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.io.File;

import app.util5.PackageUtil;

/**
 * Hands a saved picture to a beauty editor app for further retouch, and keeps the blur editor's
 * state (MatrixInfo) for the start that follows its return.
 */
public final class BeautifyMatrixHelper {

    /** The blur editor's state: its mode, its effect and its slider's progress. */
    public static final class MatrixInfo {
        public final int sourceType;
        public final int positionId;
        public final int creativeId;

        public MatrixInfo(int sourceType, int positionId, int creativeId) {
            this.sourceType = sourceType;
            this.positionId = positionId;
            this.creativeId = creativeId;
        }
    }

    private static MatrixInfo matrixInfo;

    private BeautifyMatrixHelper() {
    }

    public static synchronized MatrixInfo getMatrixInfo() {
        return matrixInfo;
    }

    public static synchronized void setMatrixInfo(MatrixInfo info) {
        matrixInfo = info;
    }

    /** Offers the picture to an app that edits images; false when none takes it. */
    public static boolean openBeautify(Activity activity, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(PackageUtil.getFileUri(activity, intent, new File(imagePath)), "image/*");
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            return false;
        }
    }
}
