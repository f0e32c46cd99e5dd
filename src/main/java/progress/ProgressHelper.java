package progress;

/**
 * Whether the account flow's loading indicator is to be shown; the login screens hide it when
 * the account pages close or their web page is shown.
 */
public class ProgressHelper {
    private static volatile boolean visible;

    /**
     * @param visible   whether the indicator shows
     * @param immediate whether the change applies at once, without the indicator's fade
     */
    public static void setProgressVisible(boolean visible, boolean immediate) {
        ProgressHelper.visible = visible;
    }

    public static boolean isProgressVisible() {
        return visible;
    }
}
