package util;

/**
 * Argument checks: a null argument throws at once rather than later.
 */
public final class Checks {

    private Checks() {
    }

    public static <T> T check(T value) {
        if (value == null) {
            throw new NullPointerException("argument must not be null");
        }
        return value;
    }
}
