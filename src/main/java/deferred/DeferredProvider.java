package deferred;

/**
 * A value that may arrive later; its listeners get it when it does.
 */
public interface DeferredProvider<T> {

    void addListener(Setter<T> setter);

    /** Receives the value once it is there. */
    interface Setter<T> {
        void set(DeferredValue<T> instance);
    }
}
