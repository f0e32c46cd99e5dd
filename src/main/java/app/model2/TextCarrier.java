package app.model2;

/**
 * Mutable holder exposing a single string through a public field.
 */
public class TextCarrier {
    public String text;

    public TextCarrier(String text) {
        this.text = text;
    }
}
