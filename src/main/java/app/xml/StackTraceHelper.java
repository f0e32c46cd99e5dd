/*
 * Returns the name of the method found at index three of the current thread's stack trace.
 */
package app.xml;

public class StackTraceHelper {

    public static String currentMethodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

}
