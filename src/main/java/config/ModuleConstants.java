package config;

/** Constants of this module: the tag its log lines carry. */
public final class ModuleConstants {
    public static final String MODULE_TAG = "Renvozo";

    private ModuleConstants() {
    }
}
