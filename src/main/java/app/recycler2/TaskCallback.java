/*
 * Declares one no-argument callback method for implementers to receive.
 */
package app.recycler2;

public interface TaskCallback {
    void onLoadMore();
}
