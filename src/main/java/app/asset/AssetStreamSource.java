package app.asset;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one file of the app's assets, by its path inside the assets.
 */
public class AssetStreamSource {

    private final String assetPath;

    public AssetStreamSource(String assetPath) {
        this.assetPath = assetPath;
    }

    /** Opens the asset; throws when it isn't there. */
    public InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetPath);
    }
}
