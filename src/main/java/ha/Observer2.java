package ha;

/** An observer of named events; implementers override the form they take. */
public interface Observer2<T> {
    default void notifyAll(String eventName, Object... args) {
    }

    default void onAction(String action, Object[] args) {
    }

    default void onNotify(String action, Object[] args) {
    }
}
