/*
 * Holds a value that may be supplied later and lets callers register listeners that run once it
 * arrives. Until provide2 runs, delegate is the shared uninitializedProvider sentinel, whose get
 * returns null. Meanwhile addListener chains each new setter onto delegateSetter through
 * dispatchToBoth, so listeners run in registration order. provide2 swaps in the real value and
 * detaches the chain under the lock, then calls the chain outside it. Listeners added afterwards
 * are called at once. Instances from createFrom start already provided, so their listeners run
 * immediately and provide2 throws.
 */
package app.bus;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import deferred.DeferredProvider;
import deferred.DeferredValue;

class DelegateProvider<T> implements DeferredValue<T>, DeferredProvider<T> {

    /**
     * Sentinel compared by identity to mean the value has not been provided yet; get on an
     * unprovided instance returns null through it.
     */
    private static final DeferredValue<Object> uninitializedProvider = () -> null;
    /**
     * Starting head of the listener chain built by create, so addListener always wraps a non-null
     * setter.
     */
    private static final DeferredProvider.Setter<Object> noOpSetter = instance-> noOp(instance);

    /**
     * Chain of waiting listeners; it is read and replaced only while holding this, and set to null
     * once the value is provided.
     */
    @GuardedBy("this")
    private DeferredProvider.Setter<T> delegateSetter;
    /**
     * Volatile so the unlocked checks in addListener and provide2 see a value published by another
     * thread.
     */
    private volatile DeferredValue<T> delegate;

    private DelegateProvider(DeferredProvider.Setter<T> setter, DeferredValue<T> initialValue) {
        this.delegateSetter = setter;
        this.delegate = initialValue;
    }

    @SuppressWarnings("unchecked")
    static <T> DelegateProvider<T> create() {
        return new DelegateProvider<>((DeferredProvider.Setter<T>) (DeferredProvider.Setter<?>) noOpSetter,
                (DeferredValue<T>) (DeferredValue<?>) uninitializedProvider);
    }

    /**
     * Starts with the given value in place and no setter, so addListener calls each listener at
     * once and provide2 throws IllegalStateException.
     */
    static <T> DelegateProvider<T> createFrom(DeferredValue<T> predefinedDelegate) {
        return new DelegateProvider<>(null, predefinedDelegate);
    }

    @Override
    public void addListener(@NonNull DeferredProvider.Setter<T> setter) {
        DeferredValue<T> currentValue = delegate;
        if (currentValue != uninitializedProvider) {
            //already set
            setter.set(currentValue);
            return;
        }
        DeferredValue<T> valueSetInTheMeanwhileValue = null;
        // Rechecks under the lock because provide2 may have swapped the value after the unlocked
        // read; otherwise the listener could join a chain that was already detached and never be
        // called.
        synchronized (this) {
            //maybe the value was set in the meantime
            DeferredValue<T> anotherCurrentValue = delegate;
            if (anotherCurrentValue != uninitializedProvider) {
                valueSetInTheMeanwhileValue = anotherCurrentValue;
            }else {
                Setter<T> existingSetter = delegateSetter;
                // For listeners A then B, the chain becomes noOp, then A, then B, all called with
                // the same value.
                delegateSetter = instance -> dispatchToBoth(existingSetter, setter, instance);
            }
        }
        //the listener is called after the synchronized block has been exited
        if (valueSetInTheMeanwhileValue != null) {
            //new value was set between uninitializedProvider check and later synchronized block
            setter.set(valueSetInTheMeanwhileValue);
        }
    }

    private static void noOp(DeferredValue<?> instance) {
    }

    private static void dispatchToBoth(Setter<?> setter1, Setter<?> setter2, DeferredValue<?> instance) {
        @SuppressWarnings("unchecked")
        Setter<Object> castSetter1 = (Setter<Object>) setter1;
        @SuppressWarnings("unchecked")
        Setter<Object> castSetter2 = (Setter<Object>) setter2;

        castSetter1.set((DeferredValue<Object>) instance);
        castSetter2.set((DeferredValue<Object>) instance);
    }

    @Override
    public T get() {
        return delegate.get();
    }

    void provide2(DeferredValue<T> delegateValue) {
        DeferredProvider.Setter<T> setter;

        if (delegate != uninitializedProvider) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        // Swapping the value and detaching the chain in one locked step means a concurrent
        // addListener either sees the value or joins the chain before it is taken.
        synchronized (this) {
            setter = delegateSetter;
            delegateSetter = null;
            delegate = delegateValue;
        }
        //the setter is called outside the synchronized block
        setter.set(delegateValue);
    }
}
