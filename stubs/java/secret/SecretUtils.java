package secret;

/**
 * Stand-in for the outside key store's reader (its native decoder is not served, and no decoder is
 * written): a stored value comes back as it was stored.
 */
public class SecretUtils {
    public static String getValue(String value, boolean encrypted) {
        return value;
    }
}
