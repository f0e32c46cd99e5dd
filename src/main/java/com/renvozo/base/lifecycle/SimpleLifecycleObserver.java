package com.renvozo.base.lifecycle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A lifecycle observer that registers itself on its owner when created, so a subclass's
 * OnLifecycleEvent methods follow the owner's screen.
 */
public class SimpleLifecycleObserver implements LifecycleObserver {

    public SimpleLifecycleObserver(@NonNull LifecycleOwner owner) {
        owner.getLifecycle().addObserver(this);
    }
}
