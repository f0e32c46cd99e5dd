package event;

/**
 * Event on the app's bus: a user was put on (or taken off) the blacklist, so lists showing that
 * user reset its follow state or drop it.
 */
public class BlackListEvent {

    private final long uid;
    private final boolean black;

    public BlackListEvent(long uid, boolean black) {
        this.uid = uid;
        this.black = black;
    }

    public long getUid() {
        return uid;
    }

    public boolean isBlack() {
        return black;
    }
}
