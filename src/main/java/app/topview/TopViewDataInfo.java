/*
 * Plain holder that TopView.initDataInfo fills once per ad with the video URL, its local cache
 * path, and the pass-through type and parameter; toString is for debug logs.
 */
package app.topview;

/**
 * topview 实际使用到的数据项
 */
public class TopViewDataInfo {

    public String videoUrl;
    public String videoPath;

    public int passThroughType;
    public String passThroughParam;

    @Override
    public String toString() {
        return "MtbTopViewDataInfo{"
                + "mVideoUrl='" + videoUrl + '\''
                + ", mVideoPath='" + videoPath + '\''
                + ", mPassThroughType=" + passThroughType
                + ", mPassThroughParam='" + passThroughParam + '\''
                + '}';
    }
}
