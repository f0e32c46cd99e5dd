/*
 * Holds its own copy of a byte array and gives read access, content equality and writing to a
 * stream.
 */
package org.apache.commons.imaging.common;

import java.io.OutputStream;
import java.util.Arrays;

public class a_2 implements Cloneable {
    private final byte[] a;

    public a_2(byte[] bytes) {
        this.a = (byte[]) bytes.clone();
    }

    /**
     * The clone shares the same array, which no method here modifies, so both copies stay equal.
     */
    @Override
    public a_2 clone() {
        try {
            return (a_2) super.clone();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public boolean b(byte[] array2) {
        return Arrays.equals(this.a, array2);
    }

    /**
     * An index outside 0 to d() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public byte c(int index) {
        return this.a[index];
    }

    public int d() {
        return this.a.length;
    }

    /**
     * Writes one byte per call to the stream. An IOException propagates unchecked.
     */
    public void e(OutputStream os) {
        try {
            for (byte b : this.a) {
                os.write(b);
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Equality and hashCode both depend only on the array contents, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof a_2)) {
            return false;
        }
        return b(((a_2) other).a);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.a);
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
