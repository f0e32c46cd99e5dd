package app.skeleton;

import app.player.base.Feature;

/**
 * 人体特征点检测结果的获取接口
 */
public interface BodyposeConsumer extends Feature {
    /**
     * 回调更新特征点结果数据
     *
     * @param result shapes 数量
     * @param points 点数量
     * @param shapes shape 点坐标 [0,1]
     * @param rawPoints 原始点坐标
     */
    public void onBodyposeResult(int result, int points, float[] shapes, float[] rawPoints, int[] bbox2ds, float[] scores);
    /**
     * A consumer returning false is skipped. If none returns true, the detector reports itself
     * inactive.
     */
    public boolean isBodyposeEnabled();
}
