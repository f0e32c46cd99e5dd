/*
 * Lazily created, process-wide singleton that exposes one string through getValue.
 */
package settings;

public class AppConfig {

    // defend instruction_reordering_in_double_check_initialization
    private static volatile AppConfig instance;

    private String value;

    public String getValue() {
        return value;
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    private AppConfig() {

    }

}
