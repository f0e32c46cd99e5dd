/*
 * Returns the Kotlin runtime version string, or null when the Kotlin standard library classes are
 * missing at runtime.
 */
package component.registry;

import androidx.annotation.Nullable;

public final class KotlinVersionProvider {

    @Nullable
    public static String getKotlinVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
