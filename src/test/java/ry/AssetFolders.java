package ry;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The packaged assets listed as a device lists them: AssetManager.list(folder) names the folder's
 * files and subfolders. Robolectric's port of the asset folder walk (CppApkAssets.ForEachFile) finds
 * a subfolder only by a zip entry of its own, which an APK (aapt's, as here) does not carry, and
 * names each file below a subfolder by its path ("1001/config.json"); the platform's walk names the
 * subfolder ("1001") once. Everything else is Robolectric's own asset manager.
 */
@Implements(AssetManager.class)
public class AssetFolders extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> listed = new LinkedHashSet<>();
        for (String name : names) {
            int slash = name.indexOf('/');
            listed.add(slash < 0 ? name : name.substring(0, slash));
        }
        return listed.toArray(new String[0]);
    }
}
