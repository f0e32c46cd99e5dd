/*
 * Keeps three flags in one process-wide instance, all false until set. A flag keeps its value
 * until it is set again, so one set during a start is still seen by later readers unless cleared.
 */
package openscreen;

/** State of the webp-animation open-screen ad between the start and the page it plays over. */
public final class WebpAnimOpenScreenState {
    private static final WebpAnimOpenScreenState INSTANCE = new WebpAnimOpenScreenState();
    private boolean webpAnimStarted;
    private boolean coldStartup;
    private boolean dplinkDialogAllowed;

    private WebpAnimOpenScreenState() {
    }

    public static WebpAnimOpenScreenState getInstance() {
        return INSTANCE;
    }

    /**
     * Returns this so calls chain, e.g.
     * getInstance().setWebpAnimStarted(true).setColdStartup(true); setDplinkDialogAllowed returns
     * nothing.
     */
    public WebpAnimOpenScreenState setWebpAnimStarted(boolean webpAnimStarted) {
        this.webpAnimStarted = webpAnimStarted;
        return this;
    }

    public boolean isWebpAnimStarted() {
        return webpAnimStarted;
    }

    public WebpAnimOpenScreenState setColdStartup(boolean coldStartup) {
        this.coldStartup = coldStartup;
        return this;
    }

    public boolean isColdStartup() {
        return coldStartup;
    }

    public boolean isDplinkDialogAllowed() {
        return dplinkDialogAllowed;
    }

    public void setDplinkDialogAllowed(boolean dplinkDialogAllowed) {
        this.dplinkDialogAllowed = dplinkDialogAllowed;
    }
}
