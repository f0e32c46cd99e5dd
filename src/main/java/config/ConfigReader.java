package config;

/**
 * Reads the values of an app config (a channel file or the debug settings file).
 */
public interface ConfigReader {

    String getString(String key);

    boolean getBoolean(String key, boolean defValue);

    String getChannel();
}
