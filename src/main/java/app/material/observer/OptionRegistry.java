/*
 * Static set of every PrefOption that has been constructed; PrefOption equality is by key, so a
 * later option with an equal key is not added.
 */
package app.material.observer;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class OptionRegistry {
    private static final Set<PrefOption> registered = new HashSet();

    public OptionRegistry() {
    }

    public static void register(@NonNull PrefOption option) {
        registered.add(option);
    }
}
