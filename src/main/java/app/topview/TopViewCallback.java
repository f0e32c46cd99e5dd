package app.topview;

/**
 * 播放开机广告定义的回调
 */
public interface TopViewCallback {
    /**
     * 开机广告素材数据就绪回调
     */
    void onRenderSuccess();

    /**
     * 开机广告素材渲染错误的回调
     */
    void onRenderFailed();

    /**
     * 开机广告动画开始的回调
     *
     * @param seekPos 开机广告播放时的播放位置
     */
    void onPlayStart(long seekPos);

    /**
     * 开机广告播放结束的回调
     *
     * @param seekPos 开机广告播放结束的视频位置
     */
    void onPlayEnd(long seekPos);
}
