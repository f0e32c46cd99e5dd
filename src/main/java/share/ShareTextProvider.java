package share;

/**
 * The text (or topic) that the next share carries in place of the default one; null or empty
 * for the default. A screen or a web redirect sets it, the share panel reads it.
 */
public final class ShareTextProvider {

    private static volatile String shareText;

    private ShareTextProvider() {
    }

    public static String getShareText() {
        return shareText;
    }

    public static void setShareText(String text) {
        shareText = text;
    }

    public static void setText(String text) {
        setShareText(text);
    }

    public static void setShareTopic(String topic) {
        setShareText(topic);
    }
}
