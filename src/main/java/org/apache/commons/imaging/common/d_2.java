/*
 * Wraps an output stream, forwards every write to it and counts the bytes, with helpers that write
 * 16- and 32-bit values in the byte order given at construction. The int helpers go through
 * write(int), so each byte they emit is counted once. The array writes pass straight to the
 * wrapped stream and add their length. IOExceptions from the wrapped stream are rethrown
 * unchecked.
 */
package org.apache.commons.imaging.common;

import java.io.OutputStream;
import java.nio.ByteOrder;

public class d_2 extends OutputStream {
    /**
     * Running byte count, raised only after the wrapped write returns.
     */
    private int c;
    private ByteOrder b;
    private final OutputStream a;

    /**
     * The BIG_ENDIAN default is overwritten at once. Any order other than BIG_ENDIAN, null
     * included, selects little-endian output.
     */
    public d_2(OutputStream out, ByteOrder byteOrder) {
        this.b = ByteOrder.BIG_ENDIAN;
        this.b = byteOrder;
        this.a = out;
    }

    /**
     * Writes the low 16 bits: 0x1234 becomes 12 34 big-endian or 34 12 otherwise. Higher bits are
     * dropped.
     */
    public final void a(int value) {
        if (this.b == ByteOrder.BIG_ENDIAN) {
            write((value >> 8) & 255);
            write(value & 255);
            return;
        }
        write(value & 255);
        write((value >> 8) & 255);
    }

    /**
     * Writes all 32 bits: 0x12345678 becomes 12 34 56 78 big-endian or 78 56 34 12 otherwise.
     */
    public final void b(int value) {
        if (this.b == ByteOrder.BIG_ENDIAN) {
            write((value >> 24) & 255);
            write((value >> 16) & 255);
            write((value >> 8) & 255);
            write(value & 255);
            return;
        }
        write(value & 255);
        write((value >> 8) & 255);
        write((value >> 16) & 255);
        write((value >> 24) & 255);
    }

    @Override
    public void close() {
        try {
            this.a.close();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void flush() {
        try {
            this.a.flush();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public void write(int b) {
        try {
            this.a.write(b);
            this.c++;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void write(byte[] buffer) {
        try {
            this.a.write(buffer, 0, buffer.length);
            this.c += buffer.length;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) {
        try {
            this.a.write(buffer, offset, length);
            this.c += length;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
