package device;

/** The device's advertising id (OAID) once one is known; null until then. */
public final class OaidHolder {
    public static volatile String oaid;

    private OaidHolder() {
    }
}
