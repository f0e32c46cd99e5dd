package account.eventbus;

/**
 * A login session the host app keeps: started once a login succeeds, unless already active.
 */
public interface Session {
    boolean isActive();

    void onStart();
}
