package com.renvozo.library.account.camera.library;

import com.renvozo.library.camera.MTCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a camera size: the filters, in the order added, narrow the offered sizes; of those left,
 * the one whose area is nearest the last target size wins (the largest when no target filter was
 * added). With no size left the fallback is returned.
 */
public class SizeChooser {

    public interface Filter {
        boolean accept(MTCamera.Size size);
    }

    /** Keeps the sizes of the given long-to-short side ratio (within 0.01). */
    public static class AspectRatioFilter implements Filter {
        private final float ratio;

        public AspectRatioFilter(float ratio) {
            this.ratio = ratio;
        }

        @Override
        public boolean accept(MTCamera.Size size) {
            float longSide = Math.max(size.width, size.height);
            float shortSide = Math.min(size.width, size.height);
            return shortSide > 0 && Math.abs(longSide / shortSide - ratio) < 0.01f;
        }
    }

    /**
     * Keeps the sizes at least as large as the target on both sides (mode 0, as for a picture)
     * or at most as large (mode 1, as for a preview); the sides are compared short to short and
     * long to long.
     */
    public static class TargetSizeFilter implements Filter {
        final int shortSide;
        final int longSide;
        private final int mode;

        public TargetSizeFilter(int width, int height, int mode) {
            this.shortSide = Math.min(width, height);
            this.longSide = Math.max(width, height);
            this.mode = mode;
        }

        @Override
        public boolean accept(MTCamera.Size size) {
            int sizeShort = Math.min(size.width, size.height);
            int sizeLong = Math.max(size.width, size.height);
            if (mode == 0) {
                return sizeShort >= shortSide && sizeLong >= longSide;
            }
            return sizeShort <= shortSide && sizeLong <= longSide;
        }
    }

    private final List<Filter> filters = new ArrayList<>();

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    /**
     * The best of the sizes whose short side is at least minSide pixels, or the fallback.
     */
    public <T extends MTCamera.Size> T choose(List<T> sizes, int minSide, T fallback) {
        if (sizes == null) {
            return fallback;
        }
        TargetSizeFilter target = null;
        for (Filter filter : filters) {
            if (filter instanceof TargetSizeFilter) {
                target = (TargetSizeFilter) filter;
            }
        }
        T best = null;
        long bestDistance = Long.MAX_VALUE;
        for (T size : sizes) {
            if (Math.min(size.width, size.height) < minSide || !acceptedByAll(size)) {
                continue;
            }
            long area = (long) size.width * size.height;
            long distance = target != null ? Math.abs(area - (long) target.shortSide * target.longSide) : -area;
            if (best == null || distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best != null ? best : fallback;
    }

    private boolean acceptedByAll(MTCamera.Size size) {
        for (Filter filter : filters) {
            if (!filter.accept(size)) {
                return false;
            }
        }
        return true;
    }
}
