package stub;

import android.util.Log;

/**
 * Marks a call into a placeholder that returns fixed values: the first call from each caller is
 * logged under the tag "StubSupport", with the calling method named.
 */
public class StubSupport {

    private static final java.util.Set<String> reported = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    public static void onStubCalled() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String caller = trace.length > 3 ? trace[3].getClassName() + "." + trace[3].getMethodName() : "unknown";
        if (reported.add(caller)) {
            Log.w("StubSupport", "placeholder called: " + caller);
        }
    }
}
