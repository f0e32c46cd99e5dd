package app.picture.preview;

import com.renvozo.library.uxkit.util.divideUX.AbsUIController;

import java.lang.ref.WeakReference;

import app.zalvaria.PictureEffectProcessor;
import logging.Logger2;

/**
 * The preview controllers' listener on the effect renderer's AR sticker: records which sticker the
 * renderer applies while the controller is alive, without holding the controller.
 */
class PreviewStickerCallback implements PictureEffectProcessor.StickerCallback {

    private final WeakReference<AbsUIController> controller;

    PreviewStickerCallback(AbsUIController controller) {
        this.controller = new WeakReference<>(controller);
    }

    @Override
    public void onStickerApplied(String configPath) {
        if (controller.get() != null) {
            Logger2.debug("PictureData", "sticker applied: " + configPath);
        }
    }
}
