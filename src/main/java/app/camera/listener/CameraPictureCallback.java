package app.camera.listener;

import app.callback.AnalyticsWrapper;

import filter.FilterSelectorFragment;

public interface CameraPictureCallback extends AnalyticsWrapper {

    /**
     * 处理完成回调
     */
    void onDataProcessed(FilterSelectorFragment fragment);

}
