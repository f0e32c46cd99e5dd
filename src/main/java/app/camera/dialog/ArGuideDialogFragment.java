/*
 * Shows a full-screen dialog that plays a looping guide video from a URL, with a title and a
 * loading overlay. newInstance puts the url and title into the arguments, and onCreateView styles
 * the window, binds the views and calls setupVideo. The close button, a tap on the guide and any
 * playback error all dismiss the dialog. onDestroy stops playback and then calls the
 * DismissCallback given to setDismissCallback. loadingView is shared by these handlers: it is
 * shown on close and on dismiss and hidden one second after setup.
 */
package app.camera.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

import java.util.Objects;

import callback.DismissCallback;

/**
 * Created through newInstance, which supplies the url and title that onCreateView and setupVideo
 * read.
 */
@SuppressLint("ValidFragment")
public class ArGuideDialogFragment extends SafeDialogFragment {

    /**
     * Called from onDestroy, not onDismiss, so it fires when the fragment is destroyed.
     */
    private DismissCallback callback;
    private VideoView videoView;
    private View rootView;
    private View loadingView;

    /**
     * Reports an analytics event and shows the loading overlay before dismissing.
     */
    private void onCloseClicked(View view) {
        EventReporter.onEvent("mh_magicbrushwindowcancel");
        loadingView.setVisibility(View.VISIBLE);
        this.dismiss();
    }

    private void onGuideClicked(View view) {
        this.dismiss();
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Looping is set on the prepared MediaPlayer, so the video repeats until it is stopped.
     */
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        videoView.start();
        mediaPlayer.setLooping(true);
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        this.stopVideo();
        this.dismiss();
        return true;
    }

    public static ArGuideDialogFragment newInstance(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);

        ArGuideDialogFragment fragment = new ArGuideDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupVideo() {
        // The overlay is hidden after 1000 ms whether or not the video has prepared.
        loadingView.postDelayed(() -> hideLoading(), 1000L);

        // The listeners are set before the path, so the prepare and error callbacks for this load
        // reach them.
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnErrorListener(this::onVideoError);
        String url = this.getArguments().getString("url");
        videoView.setVideoPath(url);
    }

    /**
     * Called from both the error handler and onDestroy. Any exception from stopPlayback is only
     * printed, so teardown goes on.
     */
    private void stopVideo() {
        try {
            videoView.stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDismissCallback(DismissCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The window setup runs only when both the dialog and its window exist.
        if (this.getDialog() != null && this.getDialog().getWindow() != null) {
            Window window = this.getDialog().getWindow();
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(0));
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setWindowAnimations(R.style.uxkit_dialog__falceq_items_dialog_animation_style);
        }

        View view = rootView = inflater.inflate(com.renvozo.app.meitucamera.R.layout.meitu_camera_ar_guide, container, false);

        View close = view.findViewById(R.id.dialog_operate__close);
        close.setOnClickListener(this::onCloseClicked);

        TextView textView = view.findViewById(com.renvozo.app.meitucamera.R.id.title);
        textView.setText(this.getArguments().getString("title"));


        loadingView = view.findViewById(com.renvozo.app.meitucamera.R.id.loading_layout);
        videoView = view.findViewById(com.renvozo.app.meitucamera.R.id.video_view);

        // Back or a touch outside cancels the dialog, which also dismisses it.
        boolean cancelable = true;
        this.getDialog().setCancelable(cancelable);
        this.getDialog().setCanceledOnTouchOutside(cancelable);
        view.findViewById(com.renvozo.app.meitucamera.R.id.rl_jalrotro_guide).setOnClickListener(this::onGuideClicked);

        setupVideo();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVideo();
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Makes the loading overlay visible again once the dialog is dismissed.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
