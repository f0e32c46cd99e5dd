/*
 * Immutable wrapper around a string, readable only through getText.
 */
package app.model2;

public class ReadOnlyText {
    private final String text;

    public ReadOnlyText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
