package app.shader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.renvozo.library.application.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ui.BitmapUtils;

/**
 * Shader sources from the app's assets, and texture helpers for the GL filters. Scripts kept
 * encrypted in the assets are not decoded here: for those, null is returned.
 */
public class GlUtils {

    /**
     * The text of an asset, or null when it can't be read.
     */
    public static String readAsset(String path) {
        AssetManager assets = BaseApplication.getApplication().getAssets();
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The picture in an asset, or null when it can't be read.
     */
    public static Bitmap loadAssetBitmap(String path) {
        try (InputStream in = BaseApplication.getApplication().getAssets().open(path)) {
            return BitmapUtils.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readShaderAsset(String path) {
        return readAsset(path);
    }

    public static String loadScript(String path, boolean encrypted) {
        return encrypted ? null : readAsset(path);
    }

    public static String readScript(String path, boolean encrypted) {
        return loadScript(path, encrypted);
    }

    public static String loadShader(String path, boolean encrypted) {
        return loadScript(path, encrypted);
    }

    public static int loadTexture(Bitmap bitmap, boolean flip) {
        return BitmapUtils.loadTexture(bitmap, flip);
    }

    public static int createTexture(int width, int height) {
        return BitmapUtils.createTexture(width, height);
    }

    public static int deleteTexture(int texture) {
        return BitmapUtils.deleteTexture(texture);
    }
}
