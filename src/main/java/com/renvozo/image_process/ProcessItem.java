package com.renvozo.image_process;

import com.renvozo.album2.provider.ImageInfo;

/**
 * selected, verified, faceCount and imageInfo are not set by the constructor. They start as false,
 * 0 and null.
 */
public class ProcessItem {

  private ImageInfo imageInfo; //业务参数
  private String path;// 图片路径

  private long startTime;
  private long endTime;
  private boolean selected;//是否被选中
  private boolean primary;//是否为主图片
  private boolean verified;//是否是符合条件的图片
  private int faceCount;
  /**
   * Only running is volatile, so it is the only field with cross-thread visibility.
   */
  private volatile boolean running;
  private int rotation;
  private boolean horizontalFlipped;
  private boolean verticalFlipped;

  public ProcessItem(String path,
    long startTime,
    long endTime,
    boolean primary,
    boolean running
  ) {
    this.path = path;
    this.startTime = startTime;
    this.endTime = endTime;
    this.primary = primary;
    this.running = running;
  }

  public long getEndTime() {
    return endTime;
  }

  public ImageInfo getImageInfo() {
    return imageInfo;
  }

  public int getFaceCount() {
    return faceCount;
  }

  public long getStartTime() {
    return startTime;
  }

  public String getPath() {
    return path;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isPrimary() {
    return primary;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setImageInfo(ImageInfo imageInfo) {
    this.imageInfo = imageInfo;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  public void setPrimary(boolean primary) {
    this.primary = primary;
  }

  public void setFaceCount(int faceCount) {
    this.faceCount = faceCount;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void setVerified(boolean verified) {
    this.verified = verified;
  }

  /** The clip's length: the constructor's third value. */
  public long getDuration() {
    return endTime;
  }

  /** The clip plays its own sound (the constructor's fourth value, kept as primary). */
  public boolean isVolumeOn() {
    return primary;
  }

  /** The clip loops (the constructor's fifth value, kept as running). */
  public boolean isLoopPlay() {
    return running;
  }

  /** True unless the clip is a part of its video: it starts at 0 and lasts the whole video. */
  public boolean isFullLength() {
    return imageInfo == null || (startTime == 0 && endTime >= imageInfo.getDuration());
  }

  public int getRotation() {
    return rotation;
  }

  public boolean isHorizontalFlipped() {
    return horizontalFlipped;
  }

  public boolean isVerticalFlipped() {
    return verticalFlipped;
  }
}
