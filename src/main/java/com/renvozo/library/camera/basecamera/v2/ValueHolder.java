package com.renvozo.library.camera.basecamera.v2;

/** A camera setting's current value, which the request builders read each time they build. */
public class ValueHolder<T> implements ValueSupplier<T> {

    private volatile T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
