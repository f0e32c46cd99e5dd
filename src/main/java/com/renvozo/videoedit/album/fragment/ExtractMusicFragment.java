/*
 * Lets the user pick a media item from an album grid and extract its audio to a save path given at
 * creation. It hosts two child fragments: a thumbnail grid, which it adds itself, and a
 * full-screen preview gallery declared in the layout. Both report to one shared selection
 * listener, which tracks the chosen item and enables the extract button. A click runs the
 * extraction on a background executor, deletes the output if the result is negative, then returns
 * to the main thread to hide the preview and notify ExtractListener. onResume loads either the
 * preset bucket or the full bucket list through the view model.
 */
package com.renvozo.videoedit.album.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import album.MediaGridFragment;

import app.async.BackgroundExecutor;
import app.file.FileUtils;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.media.tools.editor.VideoEditorFactory;
import com.renvozo.pug.core.PugLog;
import com.renvozo.videoedit.R;

import selection.ImageSelectListener;

import java.util.List;

public class ExtractMusicFragment extends BaseAlbumFragment {
    private View extractButton = null;
    /**
     * The last item chosen in either the grid or the preview; the extract click does nothing while
     * it is null.
     */
    private ImageInfo selectedImage = null;
    private ExtractListener extractListener = null;
    /**
     * When set before onResume, this bucket is selected directly instead of refreshing the whole
     * bucket list.
     */
    private BucketInfo bucketInfo = null;
    /**
     * Read from the arguments in onCreate; if null or empty, the extract click is ignored.
     */
    private String savePath;
    /**
     * Passed to refreshBucketList on the first resume only, and cleared after every resume.
     */
    private boolean firstResume = true;
    private MediaGridFragment thumbnailFragment;
    private GalleryAlbumFragment galleryFragment;


    /**
     * Runs in onCreate, so thumbnailFragment is non-null before onViewCreated reads isAdded on it.
     */
    private void initThumbnailFragment(Bundle savedInstanceState) {
        // thumbnails
        final FragmentManager childFragmentManager = getChildFragmentManager();

        // Reuse the instance restored under this tag so onViewCreated sees it as added and does not
        // add a second copy.
        if (savedInstanceState != null) {
            thumbnailFragment = (MediaGridFragment) childFragmentManager.findFragmentByTag("THUMBNAIL_FRAGMENT_TAG_VIDEO");
        }

        if (thumbnailFragment == null) {
            thumbnailFragment = MediaGridFragment.newInstanceWithOptions(1, true, true, true);
        }
        // Set on both new and restored instances so the grid always shares this fragment's view
        // model.
        thumbnailFragment.setViewModel(getViewModel());
    }

    /**
     * The path goes into the arguments so it survives fragment recreation; onCreate reads it back
     * under the same key.
     */
    public static ExtractMusicFragment newInstance(@NonNull String pathToSaveMusic) {
        ExtractMusicFragment fragment = new ExtractMusicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_PATH_TO_SAVE_MUSIC", pathToSaveMusic);
        fragment.setArguments(bundle);
        return fragment;
    }

    /* bind the selection listener to the child fragments */
    private void bindListeners() {
        // Both children share one listener, so a pick in either place updates the same
        // selectedImage and button state.
        thumbnailFragment.setListener(albumSelectionListener);
        galleryFragment.setListener(albumSelectionListener);
    }

    private void setGalleryVisible(boolean isVisible) {
        if (isVisible) {
            // commitAllowingStateLoss lets this run from the main-thread callback after
            // extraction, even if state has already been saved.
            getChildFragmentManager().beginTransaction().show(galleryFragment).commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
            // When the preview hides, the selected bucket's name is pushed back into
            // bucketNameData so the title shows the bucket again.
            BucketInfo bucketInfo = getViewModel().getSelectedBucket().getValue();
            if (bucketInfo != null) getViewModel().bucketNameData.setValue(bucketInfo.getBucketName());
        }
    }

    /**
     * Returns true only when it consumed the press by closing a visible preview; the gallery's
     * empty listener also calls it.
     */
    public boolean handleBackPress(){
        if (galleryFragment != null && galleryFragment.isAdded() && !galleryFragment.isHidden()) {
            setGalleryVisible(false);
            if ((thumbnailFragment != null) && (thumbnailFragment.getRecyclerView() != null)) {
                // Scrolls the grid to the item last shown in the preview so the two views line up
                // after closing.
                thumbnailFragment.getRecyclerView().scrollToPosition(galleryFragment.getCurrentPosition());
            }
            return true;
        }
        return false;
    }

    /* listen image click listener and update the interact button ui */
    private ImageSelectListener albumSelectionListener = new ImageSelectListener() {
        @Override
        public void onImageSelected(@NonNull ImageInfo photo, String mimeType) {
            // A selection made inside the visible preview is mirrored onto the matching grid item.
            if (galleryFragment != null && !galleryFragment.isHidden()) {
                thumbnailFragment.updateItem(photo);
            }
            selectedImage = photo;
            if (extractButton != null) {
                extractButton.setEnabled(selectedImage != null);
            }
        }

        @Override
        public void onPreviewRequested(@NonNull List<ImageInfo> imageList, int position, int position2) {
            galleryFragment.setCurrentPosition(position);
            galleryFragment.setFilterType(position2);
            // Position and filter are set before redispatching so the gallery reloads with both
            // applied, then it is shown.
            galleryFragment.redispatchResource();
            setGalleryVisible(true);

            selectedImage = imageList.get(position);
            thumbnailFragment.updateItem(selectedImage);
            if (extractButton != null) {
                extractButton.setEnabled(selectedImage != null);
            }
        }
    };

    public void setBucketInfo(BucketInfo bucketInfo) {
        this.bucketInfo = bucketInfo;
    }

    public void setExtractListener(ExtractListener listener) {
        extractListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            savePath = bundle.getString("ARG_PATH_TO_SAVE_MUSIC");
        }

        initThumbnailFragment(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_thumbnail_and_extract, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no context (detached) loading is skipped, but firstResume is still cleared below.
        if (getContext() != null) {
            /* load video files */
            if (bucketInfo == null) {
                getViewModel().refreshBucketList(getContext(), firstResume);
            } else {
                getViewModel().selectBucket(getContext(), bucketInfo, false, false);
            }
        }
        firstResume = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        extractButton = view.findViewById(R.id.textview_bt_extract);
        extractButton.setOnClickListener(extractClickListener);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // After a restore the tagged instance is already added, so only a new one is added; it is
        // shown either way.
        if (!thumbnailFragment.isAdded()) {
            transaction.add(R.id.framelayout_video_thumbnails_container, thumbnailFragment, "THUMBNAIL_FRAGMENT_TAG_VIDEO");
        }
        transaction.show(thumbnailFragment);
        transaction.commitAllowingStateLoss();

        // The gallery comes from the layout, so it is looked up by id rather than added here.
        galleryFragment = (GalleryAlbumFragment) getChildFragmentManager().findFragmentById(R.id.gallery_fragment);
        if (galleryFragment != null) {
            galleryFragment.setEmptyListener(ExtractMusicFragment.this::handleBackPress);
            galleryFragment.setSelectMode(true);
            // Start with the preview hidden so only the thumbnail grid is visible.
            setGalleryVisible(false);
        }

        bindListeners();
    }

    private View.OnClickListener extractClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textview_bt_extract) {
                // All three are required; if any is missing the click does nothing and no event is
                // reported.
                if (selectedImage != null && extractListener != null && !TextUtils.isEmpty(savePath)) {
                    extractListener.onExtractStarted(getString(R.string.extracting_music));
                    // The path is captured on the main thread so a later selection cannot change
                    // what this run extracts.
                    final String imagePath = selectedImage.getImagePath();
                    PugLog.recordLevel2Format("VideoThumbnailAndExtractFragment", "start extracting music from %s to %s", imagePath, savePath);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // By the time this runs the fragment may be detached or its activity
                            // finishing, so extraction is skipped silently.
                            Activity activity = getHostActivity();

                            if (activity == null || activity.isFinishing()) {
                                PugLog.recordLevel3("VideoThumbnailAndExtractFragment", "NOT going to extract music, since activity is null or finishing");
                                return;
                            }

                            // Blocks this background thread until stripVideo returns; the int
                            // result decides success below.
                            final int stripVideo = VideoEditorFactory.obtainFFmpegVideoEditor(activity)
                                    .stripVideo(imagePath, savePath, 0.0f, -1.0f);

                            PugLog.recordLevel2Format("VideoThumbnailAndExtractFragment", "end extracting music to %s, result is %d", savePath, stripVideo);

                            // A negative result counts as failure, and any file left at savePath
                            // is deleted.
                            if(stripVideo< 0) {
                                FileUtils.deletePath(savePath);
                            }
                            // UI and listener calls must happen on the main thread, so the result
                            // is posted there.
                            BackgroundExecutor.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentActivity activity = getHostActivity();
                                    // hide gallery if needed
                                    if (galleryFragment != null && galleryFragment.isAdded() && !galleryFragment.isHidden()) {
                                        setGalleryVisible(false);
                                    }
                                    if (activity != null && extractListener != null) {
                                        // Success means a result of at least 0: a result of 0
                                        // reports true, and -1 reports false.
                                        extractListener.onExtractFinished(stripVideo > -1, savePath);
                                    } else {
                                        PugLog.recordLevel3Format("VideoThumbnailAndExtractFragment", "activity is %s, onExtractedMusicCallback is %s", activity, extractListener);
                                    }
                                }
                            });
                        }
                    });
                    // Reported once the work is scheduled, not when it finishes, so it counts
                    // attempts.
                    EventReporter.onEvent("sp_extract_music_camera");
                }
            }
        }
    };

    /**
     * onExtractStarted is called on the main thread at click time, and onExtractFinished later on
     * the main thread with the outcome and the same savePath.
     */
    public interface ExtractListener {
        void onExtractStarted(String tips);

        void onExtractFinished(boolean isSuccess, String savePath);
    }
}
