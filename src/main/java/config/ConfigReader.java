package config;

/** Read access to the app's channel configuration (EvaConfigManager). */
public interface ConfigReader {
    String getString(String key);

    String getChannel();

    boolean getBoolean(String key, boolean defValue);
}
