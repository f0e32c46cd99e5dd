package app.player.listener;

import android.graphics.Bitmap;

/**
 * Gets a frame the player rendered; the bitmap is null when none could be read.
 */
public interface OnGetFrameListener {
    void onGetFrame(Bitmap bitmap);
}
