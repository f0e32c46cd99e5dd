/*
 * Draws one AdInfo2 into a PresenterViewHolder, given a PresenterListener.
 */
package presenter;

public interface AdRenderer {
    void render(AdInfo2 adInfo, PresenterViewHolder viewHolder, PresenterListener listener);
}
