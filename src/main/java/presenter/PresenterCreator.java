/*
 * Creation hook that takes a PresenterArgs bundle of model M and listener C.
 */
package presenter;

public interface PresenterCreator<M extends AdInfo2, C extends PresenterListener> {
    void create(PresenterArgs<M, C> args);
}
