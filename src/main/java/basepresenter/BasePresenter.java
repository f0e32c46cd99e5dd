package basepresenter;

public abstract class BasePresenter<T0, T1, T2> {
}
