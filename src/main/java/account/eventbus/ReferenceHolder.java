package account.eventbus;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Holds a value either strongly or weakly; get() gives null once a weakly held value is gone.
 */
public abstract class ReferenceHolder<T> {

    @Nullable
    public abstract T get();

    /** True when the value is held strongly, so it stays whatever else lets go of it. */
    public abstract boolean hasValue();

    public static <T> ReferenceHolder<T> ofStrong(final T value) {
        return new ReferenceHolder<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public boolean hasValue() {
                return true;
            }
        };
    }

    public static <T> ReferenceHolder<T> ofWeak(T value) {
        final WeakReference<T> reference = new WeakReference<>(value);
        return new ReferenceHolder<T>() {
            @Override
            public T get() {
                return reference.get();
            }

            @Override
            public boolean hasValue() {
                return false;
            }
        };
    }
}
