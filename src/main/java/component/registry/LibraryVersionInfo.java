/*
 * Builds a "name/version" summary of the libraries present in the ComponentInfo set. getComponent
 * declares a dependency on the whole set; createComponent reads that set and the shared
 * ComponentRegistry, and the constructor formats the set once. getVersionString returns that fixed
 * text, followed by a space and the registry's entries formatted the same way whenever the
 * registry holds any.
 */
package component.registry;

import java.util.Iterator;
import java.util.Set;

import app.bus.ComponentContainer;
import app.bus.ComponentDefinition;
import app.bus.Dependency;

public class LibraryVersionInfo implements VersionInfoProvider {

    private final String versionString;
    private final ComponentRegistry registry;
    LibraryVersionInfo(Set<ComponentInfo> components, ComponentRegistry componentRegistry) {
        this.versionString = buildVersionString(components);
        this.registry = componentRegistry;
    }

    /**
     * Joins entries as "name/version" separated by single spaces, in the set's iteration order.
     * For example, {a 1.0, b 2.0} gives "a/1.0 b/2.0", and an empty set gives "".
     */
    private static String buildVersionString(Set<ComponentInfo> components) {

        StringBuilder builder = new StringBuilder();
        Iterator iter = components.iterator();

        while (iter.hasNext()) {
            ComponentInfo info = (ComponentInfo)iter.next();
            builder.append(info.getLibraryName()).append('/').append(info.getVersion());
            if (iter.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public static ComponentDefinition<VersionInfoProvider> getComponent() {
        return ComponentDefinition.builder(VersionInfoProvider.class)
                .add(Dependency.setOf(ComponentInfo.class))
                .factory(container -> createComponent(container))
                .build();
    }

    private static VersionInfoProvider createComponent(ComponentContainer container) {
        Set<ComponentInfo> components = container.setOf(ComponentInfo.class);
        return new LibraryVersionInfo(components, ComponentRegistry.getInstance());
    }

    /**
     * The registry part is formatted again on each call, so entries registered later still appear.
     */
    @Override
    public String getVersionString() {
        if (registry.getRegisteredVersions().isEmpty()) {
            return versionString;
        } else {
            return this.versionString + " " + buildVersionString(registry.getRegisteredVersions());
        }
    }
}
