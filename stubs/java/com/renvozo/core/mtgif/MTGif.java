/*
 * Stand-in for the maker's GIF engine (a native library, not served by any registry): turns a
 * video into an animated GIF. Frames are read through the platform's MediaMetadataRetriever, one
 * every frameInterval seconds, fitted into width x height, and written as a looping GIF89a with a
 * fixed 3-3-2 colour palette; the speed sets the delay between frames.
 */
package com.renvozo.core.mtgif;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MTGif {

    public enum GIFSpeed {
        Speed_Slow(2f), Speed_Normal(1f), Speed_Fast(0.5f);

        final float delayScale;

        GIFSpeed(float delayScale) {
            this.delayScale = delayScale;
        }
    }

    /** False when the video gives no frame or the file can't be written. */
    public static boolean convertVideo2Gif(String videoPath, String gifPath, int width, int height, GIFSpeed speed, float frameInterval) {
        List<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationUs = duration == null ? 0 : Long.parseLong(duration) * 1000L;
            long stepUs = Math.max(1000L, (long) (frameInterval * 1_000_000L));
            for (long time = 0; time <= durationUs; time += stepUs) {
                Bitmap frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    frames.add(fit(frame, width, height));
                }
            }
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frames.isEmpty()) {
            return false;
        }
        int delayCs = Math.max(2, Math.round(frameInterval * 100 * speed.delayScale));
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(gifPath))) {
            writeGif(out, frames, delayCs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Bitmap fit(Bitmap frame, int width, int height) {
        float scale = Math.min(width / (float) frame.getWidth(), height / (float) frame.getHeight());
        int w = Math.max(1, Math.round(frame.getWidth() * scale));
        int h = Math.max(1, Math.round(frame.getHeight() * scale));
        return Bitmap.createScaledBitmap(frame, w, h, true);
    }

    private static void writeGif(OutputStream out, List<Bitmap> frames, int delayCs) throws IOException {
        int w = frames.get(0).getWidth();
        int h = frames.get(0).getHeight();
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, w);
        writeShort(out, h);
        out.write(0xF7); // global colour table of 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        // loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[]{3, 1, 0, 0, 0});
        for (Bitmap frame : frames) {
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
            writeShort(out, delayCs);
            out.write(new byte[]{0, 0});
            out.write(0x2C);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, w);
            writeShort(out, h);
            out.write(0);
            byte[] indices = new byte[w * h];
            int[] pixels = new int[w * h];
            Bitmap sized = frame.getWidth() == w && frame.getHeight() == h ? frame : Bitmap.createScaledBitmap(frame, w, h, true);
            sized.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                indices[i] = (byte) ((((p >> 16) & 0xFF) >> 5) << 5 | (((p >> 8) & 0xFF) >> 5) << 2 | ((p & 0xFF) >> 6));
            }
            writeLzw(out, indices);
        }
        out.write(0x3B);
    }

    /** The frame's colour indices, LZW-compressed in 255-byte sub-blocks (8-bit minimum code size). */
    private static void writeLzw(OutputStream out, byte[] indices) throws IOException {
        final int clear = 256;
        final int end = 257;
        out.write(8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] bitBuffer = {0, 0}; // bits, count
        java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
        int codeSize = 9;
        int next = 258;
        writeCode(data, bitBuffer, clear, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xFF;
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(data, bitBuffer, prefix, codeSize);
            if (next < 4096) {
                table.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                writeCode(data, bitBuffer, clear, codeSize);
                table.clear();
                codeSize = 9;
                next = 258;
            }
            prefix = k;
        }
        writeCode(data, bitBuffer, prefix, codeSize);
        writeCode(data, bitBuffer, end, codeSize);
        if (bitBuffer[1] > 0) {
            data.write(bitBuffer[0] & 0xFF);
        }
        byte[] bytes = data.toByteArray();
        for (int i = 0; i < bytes.length; i += 255) {
            int n = Math.min(255, bytes.length - i);
            out.write(n);
            out.write(bytes, i, n);
        }
        out.write(0);
    }

    private static void writeCode(ByteArrayOutputStream data, int[] bitBuffer, int code, int codeSize) {
        bitBuffer[0] |= code << bitBuffer[1];
        bitBuffer[1] += codeSize;
        while (bitBuffer[1] >= 8) {
            data.write(bitBuffer[0] & 0xFF);
            bitBuffer[0] >>>= 8;
            bitBuffer[1] -= 8;
        }
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
