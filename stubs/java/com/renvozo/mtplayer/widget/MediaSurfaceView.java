/*
 * Stand-in for the maker's media player library (not served by any registry): a SurfaceView that
 * hands its holder to the player it shows (render type 0).
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.player.RenderView;
import com.renvozo.mtplayer.BasePlayer;
import com.renvozo.mtplayer.MediaInfo;

public class MediaSurfaceView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    private final RenderViewSizer sizer = new RenderViewSizer();
    private MediaInfo player;
    private boolean hasSurface;

    public MediaSurfaceView(Context context) {
        this(context, null);
    }

    public MediaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public boolean hasSurface() {
        return hasSurface;
    }

    @Override
    public void setVideoRotation(int degree) {
        sizer.rotation = degree;
        setRotation(degree);
        requestLayout();
    }

    @Override
    public void setVideoSize(int width, int height) {
        sizer.videoWidth = width;
        sizer.videoHeight = height;
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int num, int den) {
        sizer.sarNum = num;
        sizer.sarDen = den;
        requestLayout();
    }

    @Override
    public void setPlayer(MediaInfo player) {
        this.player = player;
        if (player instanceof BasePlayer && hasSurface) {
            ((BasePlayer) player).setDisplay(getHolder());
        }
    }

    @Override
    public void setLayoutMode(int mode) {
        sizer.layoutMode = mode;
        requestLayout();
    }

    @Override
    public void setDisplaySize(int width, int height) {
        sizer.displayWidth = width;
        sizer.displayHeight = height;
        requestLayout();
    }

    @Override
    public void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    public void releaseSurface() {
        if (player instanceof BasePlayer) {
            ((BasePlayer) player).setDisplay(null);
        }
    }

    @Override
    public void setFlipped(boolean horFlip, boolean verFlip) {
        setScaleX(horFlip ? -1f : 1f);
        setScaleY(verFlip ? -1f : 1f);
    }

    @Override
    public int getRenderViewType() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sizer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(sizer.measuredWidth, sizer.measuredHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (player instanceof BasePlayer) {
            ((BasePlayer) player).setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        releaseSurface();
    }
}
