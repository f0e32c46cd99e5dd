package app.player.dispatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;

/**
 * Puts the video core's play view into the container that PlayViewInfo names, with a frame view
 * above it. A captured frame (before a save, or the last frame kept while saving in the
 * background) shows in the frame view until the core reports its first rendered frame.
 */
public class PlayViewContainer {
    private final PlayViewInfo playViewInfo;
    private final MTMVCoreApplication application;
    private final View playView;
    private final ImageView frameView;
    private boolean firstFrameDrawn;
    private boolean backgroundSaved;

    public PlayViewContainer(Context context, PlayViewInfo playViewInfo, MTMVCoreApplication application, View playView) {
        this.playViewInfo = playViewInfo;
        this.application = application;
        this.playView = playView;
        this.frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frameView.setVisibility(View.GONE);
        ViewGroup container = playViewInfo.getPlayViewContainer();
        if (container != null) {
            if (playView != null) {
                container.addView(playView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.addView(frameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The core drew its first frame: the play view shows it, so a shown frame is hidden. */
    public void onRenderReady() {
        firstFrameDrawn = true;
        frameView.setVisibility(View.GONE);
        frameView.setImageBitmap(null);
    }

    public boolean isFirstFrameDrawn() {
        return firstFrameDrawn;
    }

    /** Shows a captured frame above the play view. */
    public void showFrame(Bitmap frame) {
        frameView.setImageBitmap(frame);
        frameView.setVisibility(View.VISIBLE);
    }

    /** Keeps the last frame on screen while the video is saved in the background. */
    public void saveBackground(Bitmap lastFrame) {
        showFrame(lastFrame);
        backgroundSaved = true;
    }

    public boolean isBackgroundSaved() {
        return backgroundSaved;
    }

    public void release() {
        ViewGroup container = playViewInfo.getPlayViewContainer();
        if (container != null) {
            container.removeView(frameView);
            if (playView != null) {
                container.removeView(playView);
            }
        }
        frameView.setImageBitmap(null);
        backgroundSaved = false;
    }
}
