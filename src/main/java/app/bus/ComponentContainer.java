package app.bus;

import java.util.Set;

/**
 * Hands a component's factory the components it depends on: one of a type, or all of a set.
 */
public interface ComponentContainer {

    <T> T get(Class<T> type);

    <T> Set<T> setOf(Class<T> type);
}
