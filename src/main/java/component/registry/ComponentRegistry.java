package component.registry;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's registry of library versions that are added after the components are built.
 */
public final class ComponentRegistry {

    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private final Set<ComponentInfo> registeredVersions = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    public Set<ComponentInfo> getRegisteredVersions() {
        return Collections.unmodifiableSet(registeredVersions);
    }
}
