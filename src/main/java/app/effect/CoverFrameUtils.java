/*
 * Grabs one frame of a video as a Bitmap at a given millisecond time. MediaMetadataRetriever is
 * tried first, and MvVideoUtils.extractFrame is the fallback when no frame comes back. Both
 * methods return null for an empty path. getCoverFrame logs retriever errors and passes a
 * retrieved frame through extractFrameFitted. getCoverFrameQuiet ignores errors and returns the
 * retrieved frame unchanged.
 */
package app.effect;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import lombok.SneakyThrows;

public class CoverFrameUtils {
    @SneakyThrows
    public static Bitmap getCoverFrame(String videoPath, int timeMs) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        Bitmap bitmap = null;
        // The 1000L literal makes the product a long, so 3000 ms becomes 3000000 µs without int
        // overflow.
        long timeUs = timeMs * 1000L;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may sit before or after
            // the exact requested time.
            bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            Log.d("CoverUtils", "getCoverFrame: " + e.getMessage());
        } finally {
            // The retriever is released in finally, so it is freed even when setDataSource throws.
            mediaMetadataRetriever.release();
        }

        if (bitmap == null) {
            // 如果 MediaMetadataRetriever 取帧失败，改用备用方式
            bitmap = MvVideoUtils.extractFrame(videoPath, timeMs);
        } else {
            bitmap = MvVideoUtils.extractFrameFitted(bitmap, videoPath, timeMs);
        }
        return bitmap;
    }


    @SneakyThrows
    public static Bitmap getCoverFrameQuiet(String videoPath, int timeMs) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        Bitmap bitmap = null;
        long timeUs = timeMs * 1000L;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {

        } finally {
            mediaMetadataRetriever.release();
        }

        if (bitmap == null) {
            // 如果 MediaMetadataRetriever 取帧失败，改用备用方式
            bitmap = MvVideoUtils.extractFrame(videoPath, timeMs);
        }
        return bitmap;
    }
}
