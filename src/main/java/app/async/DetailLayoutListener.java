package app.async;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.album2.util.AlbumResultCallback;

/**
 * The album result callback of CameraLauncher.launchAlbum: the album's own result (set before
 * the callback runs) goes back to the caller's onActivityResult, so the album finishes.
 */
public class DetailLayoutListener implements AlbumResultCallback {
    @Override
    public boolean onAlbumResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return true;
    }
}
