package com.renvozo.meitupic.app;

import display.DensityUtils;

/**美拍视频编辑界面的常量*/
public class VideoEditConstants {

    public static final int itemWidth = DensityUtils.dip2px(60);

    public static final int itemSpacing = DensityUtils.dip2px(20);

    public static final int itemWidthX4 = itemWidth * 4;

    public static final int edgePadding = DensityUtils.dip2px(16);

    public static final int itemStride = itemWidth + itemSpacing;


    /** initiate duration*/
    public static long maxDuration = 5 * 60 * 1000;
    public static long minDuration = 20 * 1000;

    public static final int screenWidth = DensityUtils.getScreenWidth();

    public static final int displayWidth = screenWidth;

    /**视频编辑界面滚动模式*/
    public enum SeekMode {
        /**跟随*/
        MODE_FOLLOW,
        /**居中*/
        MODE_CENTER,

    }

    /**滚动模式，默认为 SeekMode.MODE_CENTER*/
    public final static SeekMode seekMode = SeekMode.MODE_CENTER;

    /* The values above under the names the seek bar and the crop screen read. */
    public static final int PREVIEW_ITEM_WIDTH = itemWidth;
    // Half the bar, so the strip's first and last frames can reach handles centred in the bar.
    public static final int PADDING_ITEM_WIDTH = displayWidth / 2;
    public static final int DEFAULT_RIGHT_LIMIT = edgePadding;
    public static final int EDGE_LIMIT = edgePadding;
    public static final int HANDLE_PADDING = edgePadding;
    public static final int HANDLE_WIDTH = itemSpacing;
    public static final int SEEK_HANDLE_WIDTH = itemSpacing;
    public static final int SEEK_BAR_WIDTH = displayWidth;
    public static final int CENTER_MODE_MAX_WIDTH = itemWidthX4;
    public static final SeekMode DEFAULT_SEEK_MODE = seekMode;
    /** The length a crop starts with: the shortest one. */
    public static final long CROP_MODE = 20 * 1000;
    public static final long DEFAULT_CROP_DURATION = CROP_MODE;


    /**
     * 根据视频总时长和开始时间计算出相对应的offset
     * @param startTime 视频开始时间
     * @param videoDuration 视频时长
     */
    public static TimelinePosition createPosition(long startTime, long videoDuration) {
        TimelinePosition position = new TimelinePosition();
        position.startTime = startTime;
        position.totalLength = 3500L;
        position.secondWidth = (int) ((float) 1000 / position.totalLength * itemWidth);//每秒初始界面上占了多少象素
        position.widthInRange = (int) ((float) videoDuration / position.totalLength * itemWidth);
        position.scale = (float) position.totalLength / itemWidth;
        position.offset = position.startTime > videoDuration ? (int) ((float) videoDuration / position.totalLength * itemWidth)
                : (int) ((float) position.startTime / position.totalLength * itemWidth);
        return position;
    }

    public static class TimelinePosition {
        public long startTime;
        /**每像素对应的毫秒数*/
        public float scale;
        /** 一个缩略图宽度对应的视频时长(毫秒) */
        public long totalLength;
         /**每秒时间在视图中所占的宽度*/
        public int secondWidth;
        /**可截长度在视图中所占的宽度 */
        public int widthInRange;
        /**视图中开始时间*/
        public long offset;
    }

    public static void setMaxDuration(long theMaxDuration){
        maxDuration = theMaxDuration;
    }
}
