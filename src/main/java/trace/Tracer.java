package trace;

import android.os.Trace;

/**
 * Marks a named section of the frame pipeline in the system trace; sections nest, and end() closes
 * the innermost one on the same thread.
 */
public final class Tracer {
    private Tracer() {
    }

    public static void begin(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void end() {
        Trace.endSection();
    }
}
