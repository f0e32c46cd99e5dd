package app.player;

import com.renvozo.mtplayer.MediaInfo;

/**
 * 播放画面承载的View,如{@link android.view.SurfaceView} 或者 {@link android.view.TextureView} 等能提供有效
 * {@link android.view.Surface}或{@link android.view.SurfaceHolder} 的视图
 */
public interface RenderView {
  /** 当存在{@link android.view.Surface}或{@link android.view.SurfaceHolder}时返回true */
  public boolean hasSurface();

  /** 设置视频旋转角度 */
  public void setVideoRotation(int degree);

  /** 设置播放内容的大小 */
  public void setVideoSize(int width, int height);

  /**
   * 设置视频的采样高宽比
   *
   * @param num 分子
   * @param den 分母
   */
  public void setVideoSampleAspectRatio(int num, int den);

  /** 设置是否保持屏幕常亮 */
  public void setKeepScreenOn(boolean keepScreenOn);

  /** 绑定播放器 */
  public void setPlayer(MediaInfo player);

  /** 设置播放框大小适配的模式 */
  public void setLayoutMode(int mode);

  /** 设置显示区域的尺寸 */
  public void setDisplaySize(int width, int height);

  /** 设置播放View尺寸 */
  public void setMeasuredSize(int width, int height);

  /** 释放View的Surface */
  public void releaseSurface();

  /** 设置左右和上下翻转 */
  public void setFlipped(boolean horFlip, boolean verFlip);

  /** 渲染视图的类型 */
  public int getRenderViewType();
}
