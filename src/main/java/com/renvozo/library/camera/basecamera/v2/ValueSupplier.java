package com.renvozo.library.camera.basecamera.v2;

/**
 * Hands a request builder the current value of a camera setting when it builds a request.
 */
public interface ValueSupplier<T> {
    T get();
}
