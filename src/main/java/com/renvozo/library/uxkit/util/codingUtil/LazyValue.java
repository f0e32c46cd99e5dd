package com.renvozo.library.uxkit.util.codingUtil;

/**
 * A value made by its provider on first use and kept; a null result is asked for again next time.
 */
public class LazyValue<T> {

    public interface Provider<T> {
        T get();
    }

    private final Provider<T> provider;
    private T value;

    public LazyValue(Provider<T> provider) {
        this.provider = provider;
    }

    public synchronized T get() {
        if (value == null) {
            value = provider.get();
        }
        return value;
    }
}
