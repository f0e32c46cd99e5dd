package com.renvozo.library.uxkit.util.codingUtil;

/**
 * Tells whether an object's content in one digest dimension changed since the digest it stored.
 */
public class DigestTracker {

    private final EssenceDigest digest;
    private int stored = EssenceDigest.NULL_DIGEST;

    public DigestTracker(Class<?> clazz, String dimension) {
        digest = EssenceDigest.getInstance(clazz, dimension);
    }

    public void store(Object target) {
        stored = digest.computeDigest(target, false);
    }

    /** Whether target's digest differs from the stored one; with remember, the new digest is stored. */
    public boolean update(Object target, boolean remember) {
        int current = digest.computeDigest(target, false);
        boolean changed = current != stored;
        if (remember) {
            stored = current;
        }
        return changed;
    }
}
