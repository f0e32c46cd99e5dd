/*
 * Describes how video playback is shown: the container view, surface size, background colour, play
 * view type (GL surface or texture), navigation bar hiding, immersive mode, system UI flags and
 * native touch handling. Only part of this state crosses a Parcel. writeToParcel writes surface
 * width and height, background colour, the navigation-bar and native-touch flags and the system UI
 * value, and the Parcel constructor reads them back in that order. Fields that are not read, the
 * container view among them, keep their declared defaults in an instance rebuilt from a parcel.
 */
package com.renvozo.library.media.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

/**
 * 控制视频播放相关参数。
 */

public class PlayViewInfo implements Parcelable {
    /**
     * A live view cannot go into a Parcel, so it is never written there and a parcelled copy holds
     * null.
     */
    private transient ViewGroup mPlayViewContainer;
    private boolean mHideNavigationBar = true;
    /**
     * Starts at -1 until setSystemUiVisibility stores a value; it crosses the parcel as a plain
     * int.
     */
    private int mSystemUiVisibility = -1;
    private boolean mUseImmersiveMode = true;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mBackgroundColor;

    /**
     * setPlayViewType stores its argument without checking it, so an int other than 0 or 1 is kept
     * as is.
     */
    public static final int PLAY_VIEW_TYPE_GL_SURFACE = 0;
    public static final int PLAY_VIEW_TYPE_TEXTURE = 1;

    private int mPlayViewType = PLAY_VIEW_TYPE_GL_SURFACE;
    private boolean mIsEnableNativeTouch;

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns the surface height, which is set only through the private setter in this class or
     * from a parcel; the width getter below works the same way.
     */
    public int getDisplayHeight() {
        return mSurfaceHeight;
    }

    private void setDisplayHeight(int displayHeight) {
        mSurfaceHeight = displayHeight;
    }

    public int getDisplayWidth() {
        return mSurfaceWidth;
    }

    private void setDisplayWidth(int displayWidth) {
        mSurfaceWidth = displayWidth;
    }

    /**
     * 获取播放容器
     *
     * @return
     */
    public ViewGroup getPlayViewContainer() {
        return mPlayViewContainer;
    }

    /**
     * 获取播放View类型
     *
     * @return
     */
    public int getPlayViewType() {
        return mPlayViewType;
    }

    public int getSystemUiVisibility() {
        return mSystemUiVisibility;
    }

    public boolean isEnableNativeTouch() {
        return mIsEnableNativeTouch;
    }

    /**
     * @return 是否隐藏导航栏
     */
    public boolean isHideNavigationBar() {
        return mHideNavigationBar;
    }

    public boolean isUseImmersiveMode() {
        return mUseImmersiveMode;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * 设置是否隐藏虚拟按键。
     *
     * @param hideNavigationBar
     */
    public void setHideNavigationBar(boolean hideNavigationBar) {
        this.mHideNavigationBar = hideNavigationBar;
    }

    /**
     * 参见{@link PlayViewInfo#isEnableNativeTouch()}
     *
     * @param enableNativeTouch
     */
    public void setIsEnableNativeTouch(boolean enableNativeTouch) {
        this.mIsEnableNativeTouch = enableNativeTouch;
    }

    /**
     * 设置播放容器
     *
     * @param playViewContainer
     */
    public void setPlayViewContainer(ViewGroup playViewContainer) {
        this.mPlayViewContainer = playViewContainer;
    }

    /**
     * 选择播放容器View类型。
     * 有两种可选类型。
     * 1{@link PlayViewInfo#PLAY_VIEW_TYPE_GL_SURFACE},默认选项。
     * <p>
     * 2、{@link PlayViewInfo#PLAY_VIEW_TYPE_TEXTURE}
     *
     * @param playViewType
     */
    public void setPlayViewType(int playViewType) {
        mPlayViewType = playViewType;
    }

    /**
     * {@link android.view.View#setSystemUiVisibility(int)}
     *
     * @param systemUiVisibility
     */
    public void setSystemUiVisibility(int systemUiVisibility) {
        mSystemUiVisibility = systemUiVisibility;
    }

    /**
     * 设置是否使用沉浸模式。
     * <p>
     * 参考为{@link android.view.View#setSystemUiVisibility(int)}
     *
     * @param useImmersiveMode
     */
    public void setUseImmersiveMode(boolean useImmersiveMode) {
        mUseImmersiveMode = useImmersiveMode;
    }

    public PlayViewInfo() {

    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Six values, in the order the Parcel constructor reads them: three ints, two flag bytes, then
     * the system UI int; both methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mSurfaceWidth);
        dest.writeInt(this.mSurfaceHeight);
        dest.writeInt(this.mBackgroundColor);
        // True is written as 1 and false as 0, and reading treats any non-zero byte as true, so a
        // hidden bar round-trips as true.
        dest.writeByte(this.mHideNavigationBar ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsEnableNativeTouch ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mSystemUiVisibility);
    }

    protected PlayViewInfo(Parcel in) {
        this.mSurfaceWidth = in.readInt();
        this.mSurfaceHeight = in.readInt();
        this.mBackgroundColor = in.readInt();
        this.mHideNavigationBar = in.readByte() != 0;
        this.mIsEnableNativeTouch = in.readByte() != 0;
        this.mSystemUiVisibility = in.readInt();
    }

    /**
     * The framework calls createFromParcel to rebuild a PlayViewInfo through the protected
     * constructor and newArray for typed arrays.
     */
    public static final Creator<PlayViewInfo> CREATOR = new Creator<PlayViewInfo>() {
        @Override
        public PlayViewInfo createFromParcel(Parcel source) {
            return new PlayViewInfo(source);
        }

        @Override
        public PlayViewInfo[] newArray(int size) {
            return new PlayViewInfo[size];
        }
    };
}
