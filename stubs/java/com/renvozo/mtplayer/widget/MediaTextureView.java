/*
 * Stand-in for the maker's media player library (not served by any registry): a TextureView that
 * a player draws into. It hands its surface to the player once the texture exists, sizes itself to
 * the video's aspect, and asks the player (a Downloader.OnSurfaceTextureDestroyListener) whether
 * a texture that goes away may be released.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.renvozo.mtplayer.BasePlayer;
import com.renvozo.mtplayer.Downloader;
import com.renvozo.mtplayer.MediaInfo;

import app.player.RenderView;

public class MediaTextureView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    /** The render view type of a texture view. */
    public static final int RENDER_VIEW_TYPE = 1;

    private MediaInfo player;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private int sarNum = 1;
    private int sarDen = 1;
    private int layoutMode;
    private int displayWidth;
    private int displayHeight;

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
        setRotation(degree);
    }

    @Override
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int num, int den) {
        if (num > 0 && den > 0) {
            sarNum = num;
            sarDen = den;
            requestLayout();
        }
    }

    @Override
    public void setPlayer(MediaInfo player) {
        this.player = player;
        if (surface != null && player instanceof BasePlayer) {
            ((BasePlayer) player).setSurface(surface);
        }
    }

    @Override
    public void setLayoutMode(int mode) {
        layoutMode = mode;
        requestLayout();
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    @Override
    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        requestLayout();
    }

    @Override
    public void setMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    public void releaseSurface() {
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
        return RENDER_VIEW_TYPE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = displayWidth > 0 ? displayWidth : getDefaultSize(videoWidth, widthMeasureSpec);
        int height = displayHeight > 0 ? displayHeight : getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Fit the video's display aspect inside the given box.
            float aspect = videoWidth * (float) sarNum / sarDen / videoHeight;
            if (width > height * aspect) {
                width = Math.round(height * aspect);
            } else {
                height = Math.round(width / aspect);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player instanceof BasePlayer) {
            ((BasePlayer) player).setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        boolean release = !(player instanceof Downloader.OnSurfaceTextureDestroyListener)
                || ((Downloader.OnSurfaceTextureDestroyListener) player).onSurfaceTextureDestroying(texture);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
