/*
 * Mutable 2D point with float offsets and a label, where equality depends on the offsets alone.
 */
package app.geometry2;

public class FloatPoint {
    private float offsetX;

    private float offsetY;
    private String label;

    /**
     * Starts at (0, 0) with a null label.
     */
    public FloatPoint() {

    }

    public String getLabel() {
        return label;
    }

    public float getOffsetX() {
        return this.offsetX;
    }
    public float getOffsetY() {
        return this.offsetY;
    }

    /**
     * Leaves the label untouched.
     */
    public void setOffset(final float offsetX, final float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * A null source is ignored; otherwise the label is copied too, although equals never compares
     * it.
     */
    public void copyFrom(FloatPoint otherFloatPoint) {
        if(otherFloatPoint == null) {
            return;
        }

        this.offsetX = otherFloatPoint.getOffsetX();
        this.offsetY = otherFloatPoint.getOffsetY();
        this.label = otherFloatPoint.getLabel();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }

        if(!(o instanceof FloatPoint)) {
            return false;
        }

        FloatPoint otherPoint = (FloatPoint)o;
        // Exact float comparison that ignores labels: (1.5, 2) equals (1.5, 2) whatever their
        // labels, 0f matches -0f, and a NaN offset matches only the same instance.
        return this == otherPoint || (this.getOffsetX() == otherPoint.getOffsetX()
                && this.getOffsetY() == otherPoint.getOffsetY());
    }

    public FloatPoint(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
