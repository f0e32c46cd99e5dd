package config;

/**
 * The switch of the optional processing step that the cute-photo result goes through before it is
 * saved. No configuration turns it on in this app, so the step is off.
 */
public class FeatureConfig {
    private static volatile boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
