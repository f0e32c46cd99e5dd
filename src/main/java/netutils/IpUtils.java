package netutils;

/** IP address text helpers. */
public final class IpUtils {
    private IpUtils() {
    }

    /** Whether the text is an IPv6 address (it holds a ':'; a zone or brackets may follow). */
    public static boolean isIpv6(String address) {
        return address != null && address.indexOf(':') >= 0;
    }
}
