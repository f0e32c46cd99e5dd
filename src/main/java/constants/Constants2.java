package constants;

import logging.Logger2;

/**
 * Shared tag holder; its debug flag is copied from Logger2.enabled.
 */
public class Constants2 {
    public static String tag = "";
    /** The device's advertising id (OAID), once the system gives one; "" until then. */
    public static String oaid = "";
    /**
     * Read once, when this class is initialized; later changes to Logger2.enabled are not seen.
     */
    private static final boolean enabled = Logger2.enabled;
}
