/*
 * Stand-in for the maker's media player library (not served by any registry): a TextureView that
 * hands its surface to the player it shows (render type 1).
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import app.player.RenderView;
import com.renvozo.mtplayer.Downloader;
import com.renvozo.mtplayer.MediaInfo;

public class MediaTextureView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    private final RenderViewSizer sizer = new RenderViewSizer();
    private MediaInfo player;
    private Surface surface;

    public MediaTextureView(Context context) {
        this(context, null);
    }

    public MediaTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public boolean hasSurface() {
        return surface != null;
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
        if (player != null && surface != null) {
            player.setSurface(surface);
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
        if (player != null) {
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void setFlipped(boolean horFlip, boolean verFlip) {
        setScaleX(horFlip ? -1f : 1f);
        setScaleY(verFlip ? -1f : 1f);
    }

    @Override
    public int getRenderViewType() {
        return 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        sizer.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(sizer.measuredWidth, sizer.measuredHeight);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /** A player that keeps the texture (to show it again elsewhere) answers false. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        boolean release = !(player instanceof Downloader.OnSurfaceTextureDestroyListener)
                || ((Downloader.OnSurfaceTextureDestroyListener) player).onSurfaceTextureDestroying(texture);
        if (release) {
            releaseSurface();
        }
        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
