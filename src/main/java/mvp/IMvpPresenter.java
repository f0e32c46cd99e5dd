package mvp;

/** Marks a presenter that an MVP view creates for itself. */
public interface IMvpPresenter {
}
