/*
 * Computes a value from its delegate on the first get and caches it, using double-checked locking
 * on a volatile field. A private sentinel marks the unset state, so a null result is cached as
 * well and the delegate is called at most once.
 */
package app.bus;

import deferred.DeferredValue;

public class LazyProvider<T> implements DeferredValue<T> {

    private static final Object UNINITIALIZED = new Object();
    private volatile DeferredValue<T> delegate;
    private volatile Object value = UNINITIALIZED;

    public LazyProvider(DeferredValue<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        if (value == UNINITIALIZED) {
            synchronized (this) {
                if (value == UNINITIALIZED) {
                    value = delegate.get();
                    delegate = null; //release the delegate, it is no longer needed
                }
            }
        }
        //noinspection unchecked
        return (T) value;
    }
}
