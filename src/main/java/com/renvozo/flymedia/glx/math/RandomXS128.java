package com.renvozo.flymedia.glx.math;

import java.util.Random;

/**
 * A fast random generator (xorshift128+): two 64-bit words of state, seeded from the time of
 * creation; every Random method draws from next(bits).
 */
public class RandomXS128 extends Random {
    private long seed0;
    private long seed1;

    public RandomXS128() {
        this(System.nanoTime());
    }

    public RandomXS128(long seed) {
        setSeed(seed);
    }

    @Override
    public synchronized void setSeed(long seed) {
        // Spread the one seed over both words; the state must not be all zero.
        long s0 = mix(seed == 0 ? Long.MIN_VALUE : seed);
        seed0 = s0;
        seed1 = mix(s0);
    }

    private static long mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return x;
    }

    @Override
    public long nextLong() {
        long s1 = seed0;
        final long s0 = seed1;
        seed0 = s0;
        s1 ^= s1 << 23;
        seed1 = s1 ^ s0 ^ (s1 >>> 17) ^ (s0 >>> 26);
        return seed1 + s0;
    }

    @Override
    protected int next(int bits) {
        return (int) (nextLong() >>> (64 - bits));
    }
}
