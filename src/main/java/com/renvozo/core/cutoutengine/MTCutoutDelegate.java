/*
 * Gives the cutout engine one completion callback per operation, so a caller knows which call
 * finished from the method invoked. Callbacks for steps that change or read layers carry the
 * affected layer's info or a list of layers. Image and mask reads carry a Bitmap, and the rest
 * only signal that the step is done.
 */
package com.renvozo.core.cutoutengine;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Receives the results of the cutout engine's GL-thread operations (MTCutoutEffect, MTCutoutEdit);
 * each callback runs on the GL thread once its operation has finished.
 */
public interface MTCutoutDelegate {
    void completeWithInit();

    /**
     * success tells whether the AI engine started; completeWithInit carries no result.
     */
    void completeWithInitAiEngine(boolean success);

    void completeWithCommonOperator(MTCutoutLayerInfo layerInfo);

    void completeWithCopyLayer(MTCutoutLayerInfo layerInfo);

    void completeWithDeleteLayer();

    /**
     * Carries the info of every layer as a list.
     */
    void completeWithGetAllLayersInfo(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithGetBodyEffectImage(Bitmap image);

    void completeWithGetLayerMask(Bitmap mask);

    void completeWithGetResultImage(Bitmap image);

    void completeWithGetSelectLayerInfo(MTCutoutLayerInfo layerInfo);

    void completeWithRecoverBgConfig(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithRecoverComboConfig(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithRecoverLayerMaskReset(MTCutoutLayerInfo layerInfo);

    void completeWithRecoverLayerOrder(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithResetBodyMask(MTCutoutLayerInfo layerInfo);

    void completeWithRestartEffect();

    void completeWithSelect(MTCutoutLayerInfo layerInfo);

    void completeWithApplyBg(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithApplyComboEffect(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithSetFillGB();

    void completeWithApplyFilterAlpha();

    void completeWithApplyFilter(ArrayList<MTCutoutLayerInfo> layersInfo);

    void completeWithApplyStroke(MTCutoutLayerInfo layerInfo);

    void completeWithRecoverLayer();

    void completeWithAddNewMaskPhoto(MTCutoutLayerInfo layerInfo);

    /**
     * Reports video processing progress as the current frame out of the total frames.
     */
    void completeWithVideoProgress(long frame, long total);
}
