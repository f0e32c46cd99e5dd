package component.registry;

/**
 * A library's name and version, as the version string lists them ("name/version").
 */
public final class ComponentInfo {

    private final String libraryName;
    private final String version;

    private ComponentInfo(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    public static ComponentInfo create(String libraryName, String version) {
        return new ComponentInfo(libraryName, version);
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }
}
