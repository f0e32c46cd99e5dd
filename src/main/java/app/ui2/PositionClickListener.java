/*
 * Binds a fixed list position to a callback, so each item gets its own listener that reports its
 * position together with the clicked view.
 */
package app.ui2;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {

    public interface ItemClickCallback {

        void onItemClick(int position, View view);
    }

    /**
     * Must be non-null; onClick calls it without a check.
     */
    final ItemClickCallback callback;

    final int position;


    public PositionClickListener(ItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }
}
