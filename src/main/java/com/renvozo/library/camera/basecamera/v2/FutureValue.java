package com.renvozo.library.camera.basecamera.v2;

import java.util.concurrent.CompletableFuture;

/** A value that one thread sets once and another waits for. */
public class FutureValue<T> extends CompletableFuture<T> {

    public void setResult(T value) {
        complete(value);
    }
}
