/*
 * Holds a byte order, which is big-endian until d changes it. Its helpers render an int as
 * per-byte characters, decimal, hex and binary for debugging.
 */
package org.apache.commons.imaging.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class b_2 {
    private static final Logger b = Logger.getLogger(b_2.class.getName());
    private ByteOrder a = ByteOrder.BIG_ENDIAN;

    /**
     * Prints bytes least significant first. For example, what "x", value 65 and size 1 print "x:
     * 65 (A [65]) [0x41, 1000001]". The shift is arithmetic, so with a negative value every extra
     * byte prints as 255.
     */
    protected final void a(PrintWriter pw, String what, int value, int size) {
        pw.print(new StringBuilder().append(what).append(": ").append(value).append(" (").toString());
        int remaining = value;
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                pw.print(",");
            }
            int t = remaining & 255;
            pw.print(new StringBuilder().append((char) t).append(" [").append(t).append("]").toString());
            remaining >>= 8;
        }
        pw.println(new StringBuilder().append(") [").append("0x").append(Integer.toHexString(value)).append(", ").append(Integer.toBinaryString(value)).append("]").toString());
        pw.flush();
    }

    /**
     * The dump reaches the logger only at FINE level. The caught IOException comes from closing
     * the writers and is logged as SEVERE.
     */
    protected final void b(String what, int value, int size) {
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            a(pw, what, value, size);
            pw.flush();
            sw.flush();
            b.fine(sw.toString());
        } catch (IOException ex) {
            b.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public ByteOrder c() {
        return this.a;
    }

    protected void d(ByteOrder byteOrder) {
        this.a = byteOrder;
    }
}
