package common;

/** Holds the data handed to the next ad activity until that activity takes it (once). */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private Object sessionData;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setSessionData(Object sessionData) {
        this.sessionData = sessionData;
    }

    public synchronized Object getSessionData() {
        return sessionData;
    }

    public synchronized void clearSession() {
        sessionData = null;
    }
}
