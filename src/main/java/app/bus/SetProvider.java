/*
 * Gathers the instances from a set of deferred providers into one set, resolved lazily on the
 * first get. Providers added before that are resolved with the rest; those added after are
 * resolved at once into the result. get returns a read-only view backed by the result, so later
 * additions show through it.
 */
package app.bus;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import deferred.DeferredValue;

class SetProvider<T> implements DeferredValue<Set<T>> {

    private volatile Set<DeferredValue<T>> providers;
    private volatile Set<T> result = null;

    static SetProvider<?> of(Collection<DeferredValue<?>> deps) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Set<DeferredValue<Object>> deferredDeps = (Set) deps;
        return new SetProvider<>(deferredDeps);
    }

    SetProvider(Collection<DeferredValue<T>> instanceProviders) {
        this.providers = Collections.newSetFromMap(new ConcurrentHashMap<>());
        providers.addAll(instanceProviders);
    }


    private synchronized void resolve() {
        for (DeferredValue<T> provider : providers) {
            result.add(provider.get());
        }
        providers = null;
    }

    synchronized void addProvider(DeferredValue<T> provider) {
        // Before the first get, providers are only collected; after it, the new provider is called
        // right away.
        if (result == null) {
            providers.add(provider);
        } else {
            result.add(provider.get());
        }
    }

    @Override
    public Set<T> get() {
        if (result == null) {
            synchronized (this) {
                if (result == null) {
                    // result is assigned before resolve fills it, because resolve adds into it;
                    // equal instances from different providers collapse into one entry.
                    result = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    resolve();
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }
}
