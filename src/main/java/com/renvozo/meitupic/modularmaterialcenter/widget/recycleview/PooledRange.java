/*
 * Holds range records of type, start, end and an extra int, reused through a static pool of at
 * most five instances shared by all threads. obtain takes a pooled instance or allocates one, then
 * fills it. recycle hands it back. An instance must not be used after recycle, since a later
 * obtain can return it with new values.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import java.util.ArrayList;

/** Small pool of reusable range objects. **/
public class PooledRange {
    /**
     * Recycled instances beyond this count are not kept and are left to garbage collection.
     */
    private static final int MAX_POOLED_SIZE = 5;

    private static ArrayList<PooledRange> pool = new ArrayList<PooledRange>(MAX_POOLED_SIZE);

    private static PooledRange acquire() {
        synchronized (pool) {
            if (pool.size() > 0) {
                // Takes from the front while holding the pool lock, so two threads never get the
                // same instance.
                PooledRange pooledRange = pool.remove(0);
                pooledRange.reset();
                return pooledRange;
            }
        }
        // Reached only when the pool is empty; the allocation happens outside the lock.
        return new PooledRange();
    }

    public int type;
    public int start;
    public int end;
    int extra;

    private PooledRange() {
    }

    static PooledRange obtain(int type, int start, int end, int extra) {
        PooledRange range = acquire();
        range.type = type;
        range.start = start;
        range.end = end;
        range.extra = extra;
        return range;
    }

    private void reset() {
        type = 0;
        start = 0;
        end = 0;
        extra = 0;
    }

    public void recycle() {
        synchronized (pool) {
            // When the pool already holds five instances, this instance is simply not kept.
            if (pool.size() < MAX_POOLED_SIZE) {
                pool.add(this);
            }
        }
    }
}
