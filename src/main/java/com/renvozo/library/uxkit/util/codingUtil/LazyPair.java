package com.renvozo.library.uxkit.util.codingUtil;

/**
 * Two forms of one value, each made from the other on first use: the second from the first with
 * forward, the first from the second with backward. A side stays null when it and the other side
 * (or the converter) are missing.
 */
public class LazyPair<F, S> {

    public interface Forward<F, S> {
        S convert(F first);
    }

    public interface Backward<F, S> {
        F convert(S second);
    }

    private F first;
    private S second;
    private final Forward<F, S> forward;
    private final Backward<F, S> backward;

    public LazyPair(F first, S second, Forward<F, S> forward, Backward<F, S> backward) {
        this.first = first;
        this.second = second;
        this.forward = forward;
        this.backward = backward;
    }

    public synchronized F getFirst() {
        if (first == null && second != null && backward != null) {
            first = backward.convert(second);
        }
        return first;
    }

    public synchronized S getSecond() {
        if (second == null && first != null && forward != null) {
            second = forward.convert(first);
        }
        return second;
    }
}
