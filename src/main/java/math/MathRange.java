package math;

/** The whole numbers from min to max, both included. */
public class MathRange {
    private final int min;
    private final int max;

    public MathRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(int value) {
        return value >= min && value <= max;
    }
}
