/*
 * Handles the cutout popup menu by logging each click and handing the work to CutoutEffectHelper.
 * Saving as a sticker first prepares the listener, then asks the effect for the body image at the
 * listener's sticker mask path. Flipping records an action entry for the current layer, flips that
 * layer, and then re-runs detection unless the mask needs a reset.
 */
package com.renvozo.meitupic.modularembellish

import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData

class CutoutPopupMenuListener(private val helper: CutoutEffectHelper) : PopupMenuHelper.MenuClickListener {
    override fun onSaveAsSticker() {
        EventReporter.onEvent("mh_person_operate", "点击", "存为自定义贴纸")
        helper.listener.prepareSticker()
        helper.effect.getBodyEffectImage(helper.listener.stickerMaskPath)
    }

    override fun onFlip() {
        EventReporter.onEvent("mh_person_operate", "点击", "翻转")
        CutoutData().apply {
            layerInfo = helper.currentLayer
        }.also { data ->
            CutoutAction.createType7(data, data).also {
                // The entry counts as applied only if detection had already finished when the flip
                // happened.
                it.isApplied = helper.detectHelper.isDetectFinished
                helper.actionHandler.addEntry(it)
                helper.flipLayer()
                if (!helper.needsMaskResetStatic()) {
                    helper.detectHelper.refreshDetect()
                }
            }
        }
    }
}
