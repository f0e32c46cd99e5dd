package app.bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a container makes one component: the type it provides, the dependencies it needs, the
 * factory that builds it from them, and whether it joins a set of its type rather than standing
 * alone.
 */
public final class ComponentDefinition<T> {

    /** Builds the component from the container. */
    public interface Factory<T> {
        T create(ComponentContainer container);
    }

    private final Class<T> type;
    private final List<Dependency> dependencies;
    private final Factory<T> factory;
    private final boolean intoSet;

    private ComponentDefinition(Class<T> type, List<Dependency> dependencies, Factory<T> factory, boolean intoSet) {
        this.type = type;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
        this.intoSet = intoSet;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type, false);
    }

    public static <T> Builder<T> intoSetBuilder(Class<T> type) {
        return new Builder<>(type, true);
    }

    /** A ready value that joins the set of its type. */
    public static <T> ComponentDefinition<T> intoSet(T value, Class<T> type) {
        return intoSetBuilder(type).factory(container -> value).build();
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean intoSet;
        private final List<Dependency> dependencies = new ArrayList<>();
        private Factory<T> factory;

        private Builder(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public ComponentDefinition<T> build() {
            if (factory == null) {
                throw new IllegalStateException("no factory for " + type.getName());
            }
            return new ComponentDefinition<>(type, dependencies, factory, intoSet);
        }
    }
}
