package app.zalvaria;

import android.content.res.AssetManager;

import java.io.IOException;

import ui.BitmapUtils;

/**
 * Renders the picture effects of the camera's preview and edit screens; the filters of this
 * package load their lookup textures through it.
 */
public class PictureEffectProcessor {

    /**
     * Loads an image of the assets into a new GL texture (on the GL thread).
     */
    public static int loadAssetTexture(String assetPath, AssetManager assets) throws IOException {
        return BitmapUtils.loadAssetTexture(assetPath, assets);
    }
}
