/*
 * Rates the device into one of three tiers from total memory, CPU core count and screen width, and
 * exposes the matching target resolution.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.annotation.SuppressLint;
import android.os.Build;

import com.renvozo.util.MemoryUtils;
import display.DensityUtils;

public final class MachineTypeUtil {

    public static boolean isHighEnd() {
        return MachineTypeUtil.getSize() == Size.High;
    }

    public static boolean isHighEndOreo() {
        return isHighEnd() && Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Starts at High. If memory is below 3072 MB, there are fewer than 4 cores or the screen is
     * narrower than 720 px, it drops one tier. Memory below 2048 MB then drops one more. For
     * example, 1800 MB gives Low, while 4096 MB with a 540 px screen gives Medium.
     */
    public static Size getSize() {
        Size size = Size.High;
        final long totalMem = MemoryUtils.getTotalMemoryMb();
        if (totalMem < 3072
                || Runtime.getRuntime().availableProcessors() < 4
                || DensityUtils.getScreenWidth() < 720) {
            size = size.floor();
            if (totalMem < 2048) {
                size = size.floor();
            }
        }
        return size;
    }

    @SuppressLint("EnumClassName")
    public enum Size {
        Low(540, 960), Medium(720, 1280), High(1080, 1920);

        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }

        Size floor() {
            // Low is the floor, so stepping down from Low stays Low.
            return this == High ? Medium : this == Medium ? Low : Low;
        }

        @Override
        public String toString() {
            // The fields are floats, so High prints as "1080.0*1920.0".
            return width + "*" + height;
        }
    }

}
