/*
 * getText has no result: throw null raises a NullPointerException on each call.
 */
package app.model2;

public class StringSource {
    public String getText() {
        throw null;
    }
}
