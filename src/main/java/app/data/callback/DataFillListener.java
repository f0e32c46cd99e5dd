/*
 * Single-method callback signalling that data filling has finished.
 */
package app.data.callback;

public interface DataFillListener {

    /**
     * 数据填充完成
     */
    void onDataFillFinished();
}
