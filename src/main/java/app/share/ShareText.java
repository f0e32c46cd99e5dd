/*
 * Holds one share text string, set in the constructor and only readable afterwards.
 */
package app.share;

public class ShareText {
    private String text;

    public ShareText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
