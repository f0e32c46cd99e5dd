/*
 * Wraps the ImageReader that the still request writes into. ReaderHolder owns the reader and its
 * fallback handler, and JpegCapture attaches a listener that copies each delivered JPEG into a
 * byte array for its callback.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

/** The JPEG output of the camera2 session: the image reader and what takes its pictures. */
@RequiresApi(api = 21)
public class ImageCapture {

    /** The image reader that the still request targets. */
    public static class ReaderHolder {
        private final ImageReader reader;
        private final Handler handler;

        public ReaderHolder(ImageReader reader, Handler handler) {
            this.reader = reader;
            this.handler = handler;
        }

        public Surface getSurface() {
            return reader.getSurface();
        }

        public void close() {
            reader.close();
        }
    }

    /** Hands the bytes of each JPEG the reader gets to its callback. */
    public static class JpegCapture {

        public interface Callback {
            void onJpegTaken(byte[] jpeg);
        }

        public JpegCapture(Handler handler, ReaderHolder holder, final Callback callback) {
            // The listener runs on the given handler, or on the holder's handler when none is
            // given; setting it replaces any listener the reader had.
            holder.reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();
                    // acquireNextImage returns null when no image is waiting, and the call then
                    // does nothing.
                    if (image == null) {
                        return;
                    }
                    try {
                        // A JPEG image has a single plane, and its remaining bytes are the whole
                        // compressed picture.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] jpeg = new byte[buffer.remaining()];
                        buffer.get(jpeg);
                        callback.onJpegTaken(jpeg);
                    } finally {
                        // Closed even when the callback throws, so the reader gets its image slot
                        // back and can keep delivering.
                        image.close();
                    }
                }
            }, handler != null ? handler : holder.handler);
        }
    }
}
