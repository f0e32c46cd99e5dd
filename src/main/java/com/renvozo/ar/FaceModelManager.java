/*
 * Lazily created singleton that holds one 2D and one 3D face interface, both built from the
 * Context of the first getInstance call; ARKernelFilterCallback asks it for face model data.
 * loadModel builds five file paths under a directory and loads them into the 3D interface only
 * when the 3D AR module is ready. The static modelLoaded flag records whether that load succeeded.
 */
package com.renvozo.ar;

import android.content.Context;

import com.renvozo.libmt3dface.MTFace2DInterface;
import com.renvozo.libmt3dface.MTFace3DInterface;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.pug.core.PugLog;

public class FaceModelManager {
    private static FaceModelManager instance;
    /**
     * Static, so the loaded state is shared process-wide and stops later loads once it is true.
     */
    private static boolean modelLoaded;


    private MTFace3DInterface face3DInterface;
    private MTFace2DInterface face2DInterface;

    private FaceModelManager(Context context) {
        face3DInterface = new MTFace3DInterface(context);
        face2DInterface = new MTFace2DInterface(context);
    }

    public static FaceModelManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; contexts passed later are ignored.
            instance = new FaceModelManager(context);
        }
        return instance;
    }

    MTFace2DInterface get2DInterface() {
        return face2DInterface;
    }

    MTFace3DInterface get3DInterface() {
        return face3DInterface;
    }

    boolean isModelLoaded() {
        return modelLoaded;
    }

    public void loadModel(String modelPath) {
        PugLog.recordLevel1("3DFace", "3DFace-->modelPath:" + modelPath);
        // The file names are appended to the directory, for example "/m" gives "/m/ModelCore.bin".
        String modelcore = modelPath + "/" + "ModelCore.bin";
        String contourvertex = modelPath + "/" + "ContourVertex.bin";
        String lanmark = modelPath + "/" + "Lanmark.bin";
        String coordsMap = modelPath + "/" + "UVmap_3DObj.bin";
        String expressMat = modelPath + "/" + "ExpressMat_InitParam.bin";
        // A load that returns false leaves modelLoaded false, so a later call with a ready module
        // tries again.
        if (ModuleDownloadManager.getInstance().isModuleReady(ModuleEnum.MODULE_AR_3D_V2) && !modelLoaded) {
            modelLoaded = face3DInterface.loadModelFromFile(modelcore, contourvertex, lanmark, coordsMap, expressMat);
            PugLog.recordLevel1("3DFace", "3DFace LoadModelFromFile mLoadModelState = " + modelLoaded);
        }
    }
}
