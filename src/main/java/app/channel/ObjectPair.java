/*
 * Immutable pair built only through of, with a getter for the first value alone. Equality and
 * hashing cover both values and accept nulls.
 */
package app.channel;

final class ObjectPair<K, V> {
    private final K first;
    private final V second;

    private ObjectPair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public static <K, V> ObjectPair<K, V> of(K first, V second) {
        return new ObjectPair<K, V>(first, second);
    }

    public K getFirst() {
        return first;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ObjectPair other = (ObjectPair) o;
        // A null field equals only another null field, and a non-null field uses its own equals.
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields count as 0 in the 31-based combination; with both fields null, the result is
        // 31 × (31 × 1 + 0) + 0 = 961.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }
}
