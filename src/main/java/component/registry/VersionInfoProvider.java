package component.registry;

/**
 * The versions of the libraries in use, as one text.
 */
public interface VersionInfoProvider {

    String getVersionString();
}
