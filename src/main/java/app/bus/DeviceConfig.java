package app.bus;

/**
 * Argument checks of the component bus.
 */
final class DeviceConfig {

    private DeviceConfig() {
    }

    static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
