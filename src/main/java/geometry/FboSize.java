/*
 * Holds a framebuffer texture's width and height, compared by value, so that equal sizes find the
 * same pool entry.
 */
package geometry;

/**
 * A framebuffer's texture size, a key of the FBO pools.
 */
public class FboSize {
    public int width;
    public int height;

    public FboSize() {
    }

    public FboSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FboSize)) {
            return false;
        }
        FboSize other = (FboSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes always hash alike, as equals needs: for example, 1080x1920 gives
        // 31*1080+1920 = 35400.
        return 31 * width + height;
    }
}
