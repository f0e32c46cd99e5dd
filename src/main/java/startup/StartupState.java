package startup;

/** Where the app's start stands: whether this is still the cold start, and whether every page has closed. */
public final class StartupState {
    private static final StartupState INSTANCE = new StartupState();
    private volatile boolean coldStartup = true;
    private volatile boolean allPageDestroyed;

    private StartupState() {
    }

    public static StartupState getInstance() {
        return INSTANCE;
    }

    public boolean isColdStartup() {
        return coldStartup;
    }

    public void setColdStartup(boolean coldStartup) {
        this.coldStartup = coldStartup;
    }

    public boolean isAllPageDestroyed() {
        return allPageDestroyed;
    }

    public void setAllPageDestroyed(boolean allPageDestroyed) {
        this.allPageDestroyed = allPageDestroyed;
    }
}
