package com.renvozo.library.camera.util;

import java.util.ArrayDeque;

/**
 * Keeps up to a fixed number of released objects for reuse. acquire returns null when none is kept,
 * and release drops the object when the pool is full.
 */
public class ObjectPool<T> {
    private final ArrayDeque<T> pool = new ArrayDeque<>();
    private final int capacity;

    public ObjectPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized T acquire() {
        return pool.pollFirst();
    }

    public synchronized void release(T object) {
        if (object != null && pool.size() < capacity && !pool.contains(object)) {
            pool.addLast(object);
        }
    }
}
