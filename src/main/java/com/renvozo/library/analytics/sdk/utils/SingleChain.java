package com.renvozo.library.analytics.sdk.utils;

/** A singly linked list of nodes: with() starts one, append() adds at its end, next() walks it. */
public final class SingleChain<T> {
    public final T mNode;
    private SingleChain<T> mNext;

    private SingleChain(T node) {
        mNode = node;
    }

    public static <T> SingleChain<T> with(T node) {
        return new SingleChain<>(node);
    }

    public SingleChain<T> append(T node) {
        SingleChain<T> last = this;
        while (last.mNext != null) {
            last = last.mNext;
        }
        last.mNext = new SingleChain<>(node);
        return last.mNext;
    }

    public SingleChain<T> next() {
        return mNext;
    }
}
