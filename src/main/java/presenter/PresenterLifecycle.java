/*
 * Enter and exit hooks for a presenter, typed by its view holder.
 */
package presenter;

//表述一个Presenter生命周期的抽象
public interface PresenterLifecycle<V extends PresenterViewHolder> {
    void onEnter();
    void onExit();
}
