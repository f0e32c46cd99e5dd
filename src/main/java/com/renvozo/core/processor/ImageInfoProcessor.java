package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts read from an image's pixels.
 */
public class ImageInfoProcessor {

    /** True when every pixel of the image is black (red, green and blue all 0). */
    public static boolean isPureBlackColor(NativeBitmap image) {
        Bitmap bitmap = image == null || image.isRecycled() ? null : image.getImage();
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if ((pixel & 0xFFFFFF) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One colour of an image, channels 0 to 255. */
    public static class ImageColor {
        public int mR;
        public int mG;
        public int mB;
        public int mA;

        int gray() {
            return (299 * mR + 587 * mG + 114 * mB) / 1000;
        }
    }

    /**
     * The image's main colours, one for each of the most frequent colour cells (16 levels a
     * channel), most frequent first, each the mean of its cell's pixels; at most
     * targetColorAmount. The reference colours and the engine's switches (refColorAmount and the
     * four flags) have no part in this version: the colours come from the image alone.
     *
     * @return null without an image
     */
    public static List<ImageColor> imageInfoProcessorColor(Bitmap image, List<ImageColor> refColors, int refColorAmount,
                                                           int targetColorAmount, int flag1, int flag2, int flag3, int flag4) {
        if (image == null || image.isRecycled() || targetColorAmount <= 0) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        long[][] cells = new long[4096][4];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                long[] cell = cells[(r >> 4) << 8 | (g >> 4) << 4 | (b >> 4)];
                cell[0]++;
                cell[1] += r;
                cell[2] += g;
                cell[3] += b;
            }
        }
        List<long[]> used = new ArrayList<>();
        for (long[] cell : cells) {
            if (cell[0] > 0) {
                used.add(cell);
            }
        }
        Collections.sort(used, (a, b) -> Long.compare(b[0], a[0]));
        List<ImageColor> colors = new ArrayList<>();
        for (int i = 0; i < used.size() && i < targetColorAmount; i++) {
            long[] cell = used.get(i);
            ImageColor color = new ImageColor();
            color.mR = (int) (cell[1] / cell[0]);
            color.mG = (int) (cell[2] / cell[0]);
            color.mB = (int) (cell[3] / cell[0]);
            color.mA = 255;
            colors.add(color);
        }
        return colors;
    }

    /** The image's main colours, as many as refColors holds. */
    public static List<ImageColor> imageInfoProcessorColor(Bitmap image, List<ImageColor> refColors) {
        return imageInfoProcessorColor(image, refColors, refColors.size(), refColors.size(), 1, 0, 1, 0);
    }

    /** The colours from dark to light (BT.601 gray). */
    public static List<ImageColor> sortByGray(List<ImageColor> colors) {
        List<ImageColor> sorted = new ArrayList<>(colors);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.gray(), b.gray()));
        return sorted;
    }

    /** Index of the colour nearest to target (RGB distance); -1 when there is none. */
    public static int imageInfoProcessorDstColorIndex(List<ImageColor> colors, ImageColor target) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; colors != null && i < colors.size(); i++) {
            ImageColor c = colors.get(i);
            long distance = (long) (c.mR - target.mR) * (c.mR - target.mR) + (long) (c.mG - target.mG) * (c.mG - target.mG)
                    + (long) (c.mB - target.mB) * (c.mB - target.mB);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
