/*
 * Reports the larger of its two sizes as the maximum, e.g. 1080 and 1920 give 1920.
 */
package image.cache;

import androidx.annotation.NonNull;

public class FixedMaxSize extends MaxSizeProvider {

    public FixedMaxSize(int firstSize, int secondSize, @NonNull String tag) {
        super(firstSize, secondSize, tag);
    }

    @Override
    public int maxSize() {
        return Math.max(firstSize, secondSize);
    }
}
