/*
 * Immutable pair of an integer code and an enabled flag; only the flag is readable.
 */
package app.model2;

public class FlagHolder {
    private final int code;
    private final boolean enabled;

    public FlagHolder(int code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
