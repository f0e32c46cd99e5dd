package app.async;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.album2.util.AlbumResultCallback;

/**
 * The album result callback of CameraLauncher.launchAlbum: the picked picture goes on to the tool
 * that the request code names (CameraLauncher.handleAlbumResult), whose answer tells whether the
 * album finishes itself.
 */
public class DetailLayoutListener implements AlbumResultCallback {
    @Override
    public boolean onAlbumResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return CameraLauncher.handleAlbumResult(activity, requestCode, resultCode, data);
    }
}
