/*
 * Wraps a native object that is configured with a file path, a time range, a key color and one of
 * the MV_ file type constants. The constructor creates the native object, and every setter then
 * passes the stored handle, which stays 0 until that call returns. nativeInstance exposes the
 * handle to other code, and finalize hands it to nFinalizer.
 */
package com.renvozo.core.mvtexteffect;

public class VideoInfo extends NativeBaseClass {

	/** 视频(前台视频) */
	public static final int MV_VIDEO        = 0;
    /** 照片(背景图) */
	public static final int MV_IMAGE        = 1;
    /** 照片(前景图)*/
	public static final int MV_OUT_IMAGE    = 2;
    /** 文字(前景视频) */
	public static final int MV_VIDEO_STROKE = 3;
    /** 描边照片(背景图) */
	public static final int MV_IMAGE_STROKE = 4;
    /** 描边照片(前景图) */
	public static final int MV_OUT_IMAGE_STROKE = 5;
    /** 纯色 */
	public static final int MV_COLOR        = 6;

	/**
	 * Native handle, 0 until the constructor's nCreate call returns.
	 */
	private long instance = 0;

	/**
     * 该类构造函数
     */
    public VideoInfo() {
        // Creation runs inside trySyncRunNativeMethod, so an unlinked library is loaded again and
        // creation is retried once.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                instance = nCreate();
            }});
    }

    /**
     * 设置视频文件路径
     * @param filePath 视频文件路径
     */
    public void setVideoFilePath(String filePath) {
        nSetVideoFilePath(instance, filePath);
    }

    /***
     * 设置抠取视频的播放时间段
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public void setVideoTime(int startTime, int endTime) {
        nSetVideoTime(instance, startTime, endTime);
    }

    /**
     * 设置抠图颜色
     * @param r 红色分量[0,1]
     * @param g 绿色分量[0,1]
     * @param b 蓝色分量[0,1]
     */
    public void setVideoColor(float r, float g, float b) {
        // Components pass through unscaled, so callers give 0-1 values, not the 0-255 ints that
        // TextInfo.setTextColor converts.
        nSetVideoColor(instance, r, g, b);
    }

    /**
     * 设置输入文件类型{MV_VIDEO, MV_IMAGE, MV_OUT_IMAGE, MV_VIDEO_STROKE, MV_IMAGE_STROKE, MV_OUT_IMAGE_STROKE, MV_COLOR}
     * @param nFileType 输入文件类型
     */
    public void setFileType(int nFileType) {
        // The value is not checked against the MV_ constants here; it goes to native code as
        // given.
        nSetFileType(instance, nFileType);
    }

    public long nativeInstance() {
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // super.finalize still runs if the native cleanup throws.
            nFinalizer(instance);
        } finally {
            super.finalize();
        }
    }

    private native long nCreate();

    private native void nFinalizer(long instance);

    private native void nSetVideoFilePath(long instance, String filePath);

    private native void nSetVideoTime(long instance, int startTime, int endTime);

    private native void nSetVideoColor(long instance, float r, float g, float b);

    private native void nSetFileType(long instance, int type);
}
