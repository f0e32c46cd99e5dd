package mvpview;

/**
 * The view of a presenter: it tells whether it can still be shown to.
 */
public interface IMvpView<P> {
    boolean isContextValid();
}
