/*
 * Builds the page's views in code: a full-size preview with an OK button over its bottom centre.
 * The image info travels in the fragment arguments, which newInstance sets and each use reads
 * back. The preview decodes the video's first frame from the info's path, and confirming hands
 * that same path on together with the host activity's camera configuration.
 */
package app.videoimport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.mediaImport.MediaImportActivity;
import com.renvozo.app.video.LormeRixActivity;

/**
 * The import page of a video longer than the camera's limit: shows the video's first frame and,
 * on confirm, opens the video confirm page for it (which cuts it to the allowed length).
 */
public class VideoImportFragment extends Fragment {

    private static final String KEY_IMAGE_INFO = "IMAGE_INFO";

    public static VideoImportFragment newInstance(ImageInfo imageInfo) {
        VideoImportFragment fragment = new VideoImportFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE_INFO, imageInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private ImageInfo getImageInfo() {
        // Null when the fragment was made without newInstance or the key is absent; both callers
        // then treat it as nothing to show or import.
        return getArguments() == null ? null : getArguments().getParcelable(KEY_IMAGE_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ImageView preview = new ImageView(inflater.getContext());
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button confirm = new Button(inflater.getContext());
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(v -> confirmImport());
        root.addView(confirm, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ImageInfo info = getImageInfo();
        if (info != null) {
            // A null bitmap from a failed read leaves the preview empty rather than failing the
            // page.
            preview.setImageBitmap(firstFrame(info.getImagePath()));
        }
        return root;
    }

    @Nullable
    private static Bitmap firstFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Time 0 is in microseconds; with the default option the retriever returns the sync
            // frame nearest to it.
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    private void confirmImport() {
        Activity activity = getActivity();
        ImageInfo info = getImageInfo();
        // Nothing happens unless the fragment sits in a MediaImportActivity and has its image
        // info, since the camera configuration comes from that activity.
        if (activity instanceof MediaImportActivity && info != null) {
            LormeRixActivity.startFromImport(activity, ((MediaImportActivity) activity).getCameraConfiguration(), info.getImagePath());
        }
    }
}
