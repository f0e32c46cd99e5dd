/*
 * Base for objects that supply a maximum size through maxSize(), holding two sizes and a tag for
 * subclasses to combine.
 */
package image.cache;

import androidx.annotation.NonNull;

public abstract class MaxSizeProvider {
    protected int firstSize;
    protected int secondSize;
    protected String tag;

    public MaxSizeProvider() {

    }

    public MaxSizeProvider(int firstSize, int secondSize, @NonNull String tag) {
        this.firstSize = firstSize;
        this.secondSize = secondSize;
        this.tag = tag;
    }

    public abstract int maxSize();
}
