package com.renvozo.library.uxkit.util.codingUtil;

import java.util.Objects;

/**
 * A value that tells its observer each time it changes to a different value.
 */
public class ObservableValue<T> {

    public interface Observer<T> {
        void onChanged(T newValue);
    }

    private final Observer<? super T> observer;
    private T value;

    public ObservableValue(Observer<? super T> observer) {
        this.observer = observer;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T newValue) {
        if (Objects.equals(value, newValue)) {
            return;
        }
        value = newValue;
        if (observer != null) {
            observer.onChanged(newValue);
        }
    }
}
