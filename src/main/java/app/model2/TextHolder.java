/*
 * Mutable holder keeping one string in a public field.
 */
package app.model2;

public class TextHolder {
    public String text;
    public TextHolder(String text) {
        this.text = text;
    }
}
