/*
 * Creates component definitions that each add one ComponentInfo to the shared ComponentInfo set.
 * createVersionComponent fixes the name and version up front. createContextComponent declares
 * Context as a required dependency, and its factory resolves the version from that Context when
 * the container builds the component.
 */
package component.registry;

import android.content.Context;

import app.bus.ComponentContainer;
import app.bus.ComponentDefinition;
import app.bus.Dependency;

public class LibraryComponents {

    public static ComponentDefinition<?> createVersionComponent(String libraryName, String libraryVersion) {
        ComponentInfo info = ComponentInfo.create(libraryName, libraryVersion);
        return ComponentDefinition.intoSet(info, ComponentInfo.class);
    }


    /**
     * Turns a value, here the Context, into the version string.
     */
    public interface ContextValueProvider<T> {
        String resolve(T value);
    }

    public static ComponentDefinition<?> createContextComponent(String libraryName, ContextValueProvider<Context> valueProvider) {
        return ComponentDefinition.intoSetBuilder(ComponentInfo.class)
                .add(Dependency.required(Context.class))
                .factory(container -> LibraryComponents.buildContextComponent(libraryName, valueProvider, container))
                .build();
    }

    private static ComponentInfo buildContextComponent(String libraryName, ContextValueProvider contextValueProvider, ComponentContainer container) {
        Context context = (Context) container.get(Context.class);
        return ComponentInfo.create(libraryName, contextValueProvider.resolve(context));
    }
}
