/*
 * Holds the strip of media the user has picked in the album and hands it to the video editor.
 * Items arrive through setSelectedImages or addImage. Still images and GIFs go into the adapter at
 * once. Videos are probed on a background thread, and may be re-encoded behind a progress dialog,
 * before they are added. Each change recounts videos, photos and total duration for the header
 * text and the start button. Tapping start drops items whose files are gone, reports statistics,
 * compresses stills off the UI thread behind a waiting dialog, and then opens the editor in
 * function mode or normal mode.
 */
package album;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsUtil;

import app.async.BackgroundExecutor;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.dialog.VideoProgressDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.media.tools.editor.MTMVVideoEditor;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ActivityUtils;
import com.renvozo.video.util.VideoBean;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.VideoEditActivity;
import com.renvozo.videoedit.edit.video.VideoPhotoCompressor;

import gallery.SelectedThumbnailAdapter;

import app.file.FileUtils;

import clickutil.RapidActionGuard;

import toast.ToastUtil;

import display.DensityUtils;

import recycler.RecyclerViewUtils;

import videoedit.core.GifFileUtils;

import video.flashback.FlashbackListener;
import video.flashback.ImportVideoFactory;
import video.flashback.VideoInfoProbe;

import app.datepicker.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment arguments come from one of the two factories. Function mode is on only when a type id
 * other than -1 was supplied. Most state here is touched on the UI thread; background work hands
 * results back through BackgroundExecutor.runOnUiThread.
 */
public class AlbumSelectedFragment extends Fragment {

    private static final String TAG = "AlbumSelectedFragment";

    private TextView startEditText;
    private TextView totalDurationText;
    private TextView selectDescText;
    private RecyclerView thumbnailRecycler;
    private SelectedThumbnailAdapter selectedAdapter;
    /**
     * Holds a list passed to setSelectedImages before the views exist; initViews applies it once
     * and clears it.
     */
    private List<ImageInfo> pendingImages;
    private WaitingDialog waitingDialog;
    /**
     * 是否是草稿状态
     */
    private boolean showDraft;
    /**
     * Forwarded unchanged to the normal editor launch.
     */
    private boolean fromHome;
    /**
     * Starts as the argument value, but goToVideoEdit overwrites it before every launch, so it
     * only matters when showDraft is true on the first launch.
     */
    private String activityFrom;
    /**
     * Counts editor launches from this fragment; once it is above zero, normal-mode launches are
     * tagged with the "other" source label.
     */
    private int editCount = 0;
    /**
     * mode 功能打开模式，功能入口不为空进行触发
     */
    private boolean isFunctionMode;

    /**
     * Stays -1 when the normal factory was used, and that -1 is what keeps isFunctionMode false.
     */
    private int functionTypeId;
    private long functionModuleId;
    private long[] functionMaterialIds;
    /**
     * 视频保存的对话框
     */
    private VideoProgressDialog progressDialog;
    /**
     * 剩馀的时间
     */
    private long retainDuration = 0;
    /**
     * 是否是处理视频中
     */
    private boolean isProcessing = false;
    /**
     * Passed to the function-mode launch and then set to false after any launch, so only the first
     * editor start gets true.
     */
    private boolean isFirstEdit = true;

    /**
     * Normal-mode factory. It leaves out the function type id, so the fragment reads -1 and runs
     * in normal mode.
     */
    public static AlbumSelectedFragment newInstance(boolean showDraft, boolean fromHome, String activityFrom, long retainDuration) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_DRAFT", showDraft);
        args.putLong("RETAIN_DURATION", retainDuration);
        args.putBoolean("KEY_FROM_HOME", fromHome);
        args.putString("KEY_ACTIVITY_FROM", activityFrom);
        AlbumSelectedFragment fragment = new AlbumSelectedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Function-mode factory. It sets no retain duration or source, so those read back as 0 and
     * null.
     */
    public static AlbumSelectedFragment newInstanceForFunction(boolean showDraft, int typeId, long moduleId, long[] materialIds) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_DRAFT", showDraft);
        args.putInt("extra_function_on_type_id", typeId);
        args.putLongArray("extra_function_material_ids", materialIds);
        args.putLong("extra_function_on_module_id", moduleId);

        AlbumSelectedFragment fragment = new AlbumSelectedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_selected, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read in onViewCreated rather than onCreate, so fields such as
        // isFunctionMode are still at their defaults until the view exists.
        if (getArguments() != null) {
            showDraft = getArguments().getBoolean("SHOW_DRAFT", false);
            retainDuration = getArguments().getLong("RETAIN_DURATION", 0);
            //提取出的数据，与不同模式对应
            functionTypeId = getArguments().getInt("extra_function_on_type_id", -1);
            functionModuleId = getArguments().getLong("extra_function_on_module_id", 0);
            functionMaterialIds = getArguments().getLongArray("extra_function_material_ids");
            fromHome = getArguments().getBoolean("KEY_FROM_HOME", false);
            activityFrom = getArguments().getString("KEY_ACTIVITY_FROM");
            isFunctionMode = (functionTypeId != -1);
        }
        initViews(view);
        bindListeners();
    }

    private void initViews(View view) {
        startEditText = view.findViewById(R.id.tv_start_edit);
        totalDurationText = view.findViewById(R.id.tv_total_duration);
        selectDescText= view.findViewById(R.id.tv_select_desc);
        thumbnailRecycler = view.findViewById(R.id.rv_select_thumbnail);
        // The right padding lets the last thumbnail scroll clear of the strip's edge.
        thumbnailRecycler.setPadding(0,0,DensityUtils.dpToPx(20.0F),0);
        thumbnailRecycler.setLayoutManager(new LinearLayoutManager(thumbnailRecycler.getContext(), RecyclerView.HORIZONTAL, false));
        selectedAdapter = new SelectedThumbnailAdapter();
        thumbnailRecycler.setAdapter(selectedAdapter);
        thumbnailRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            // The 6dp offset on both sides gives a 12dp gap between neighbouring thumbnails.
            final int offset = DensityUtils.dpToPx(6.0F);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.left = offset;
                outRect.right = offset;
            }
        });
        // Applies a selection that arrived before the adapter existed; see setSelectedImages.
        if (pendingImages != null) {
            setSelectedImages(pendingImages);
            pendingImages = null;
        }
        updateSelectionUi();
    }

    private void bindListeners() {
        // The delete callback re-runs the count and duration summary whenever a thumbnail is
        // removed from the strip.
        startEditText.setOnClickListener(this::onConfirmClicked);
        selectedAdapter.setDeleteListener(this::updateSelectionUi);
    }

    /**
     * Safe to call before the view is created: the list is parked in pendingImages and applied in
     * initViews.
     */
    public void setSelectedImages(List<ImageInfo> images) {
        if (selectedAdapter == null) {
            pendingImages = images;
        } else {
            selectedAdapter.replaceItems(images);
            // Scrolls to the last index so the newest item is visible. With an empty list the
            // target is -1.
            RecyclerViewUtils.scrollToPosition((LinearLayoutManager) thumbnailRecycler.getLayoutManager(), thumbnailRecycler, selectedAdapter.getItemCount() - 1);
            updateSelectionUi();
        }
    }

    /**
     * Unlike setSelectedImages, this uses selectedAdapter directly, so it must not be called
     * before onViewCreated. It returns false only when a still image or GIF would pass the
     * duration limit. A video always returns true at once, even though its insertion happens later
     * or not at all.
     */
    public boolean addImage(ImageInfo imageInfo, String addMethod) {
        List<ImageInfo> items = selectedAdapter.getItems();
        // The running total starts from retainDuration, so time already used elsewhere counts
        // toward the limit. Each video or GIF adds its own duration and each still image adds a
        // flat 3000 ms.
        long totalDurationMs = this.retainDuration;
        for (ImageInfo info : items) {
            if (info.isVideo() || info.isGif()) {
                totalDurationMs += info.getDuration();
            } else {
                totalDurationMs += 3_000;
            }
        }

        if (imageInfo.isVideo()) {//添加的是视频
            // Only one video is processed at a time; a second video added while one is processing
            // only gets a toast.
            if (!isProcessing) {
                processVideoAsync(imageInfo, addMethod, totalDurationMs);
            } else {
                ToastUtil.showResToast(R.string.meitu_app__video_edit_input_video_coding_fial);
            }
        } else {//添加的是图片
            // GIFs are detected from the file and get their real duration, so later totals treat
            // them like videos rather than 3-second stills.
            if (GifFileUtils.Companion.isGifFile(imageInfo.getImagePath())) {
                imageInfo.setIsGif();
                imageInfo.setDuration(GifFileUtils.Companion.getGifDuration(imageInfo.getImagePath()));
            }
            long videoDuration = imageInfo.isVideo() || imageInfo.isGif() ? imageInfo.getDuration() : 3_000L;
            int imageMaxDuration = 1000;
            // The limit is 24 * 3600 * 1000 = 86,400,000 ms, and a 1000 ms margin is added.
            // Example: existing items total 86,000,000, a new still adds 3000, and 86,004,000
            // stays below the limit, so the still is accepted.
            if (totalDurationMs + videoDuration + imageMaxDuration >= 24 * 3600 * 1000) {//超长提示
                ToastUtil.showResToast(R.string.meitu_app__video_edit_album_duration_limit);
                return false;
            }
            selectedAdapter.addItem(imageInfo);
            RecyclerViewUtils.scrollToPosition((LinearLayoutManager) thumbnailRecycler.getLayoutManager(), thumbnailRecycler, selectedAdapter.getItemCount() - 1);
            updateSelectionUi();
            if (addMethod != null) {
                EventReporter.onEvent("sp_addmethod", "添加方式", addMethod);
            }
        }
        return true;
    }

    /**
     * 异步处理视频
     *
     * @param addMethod          视频添加方式统计参数
     * @param imageInfo          准备处理的视频
     * @param totalDurationMs    总体时长
     */
    private void processVideoAsync(final ImageInfo imageInfo, final String addMethod, final long totalDurationMs) {
        // Set on the UI thread before the background task starts, so a second addImage call sees
        // the flag straight away.
        isProcessing = true;
        BackgroundExecutor.runAsync(() -> processVideo(imageInfo, totalDurationMs, addMethod));
    }

    /**
     * Runs on the background thread. Every branch that touches views or the adapter posts its work
     * back with runOnUiThread.
     */
    private void processVideo(final ImageInfo imageInfo, final long totalDurationMs, final String addMethod) {
        final VideoBean videoBean = VideoInfoProbe.probeAndReport(imageInfo.getImagePath());
        imageInfo.setWidth(videoBean.getShowWidth());
        imageInfo.setHeight(videoBean.getShowHeight());
        // The probe reports seconds as a floating value, so 12.5 becomes 12500 ms.
        imageInfo.setDuration((long) (videoBean.getVideoDuration() * 1000));
        final String targetPath = VideoInfoProbe.getDefaultTargetPath(imageInfo.getImagePath());
        // Three outcomes follow: an invalid video gets only a toast, a video above the maximum
        // resolution is re-encoded to targetPath, and any other video is added as it is.
        if (!VideoInfoProbe.isValidVideo(videoBean)) {
            BackgroundExecutor.runOnUiThread(this::showVideoTooLargeToast);
        } else if (!VideoInfoProbe.fitsMaxResolution(videoBean)) {
            // Re-encoding runs only on API 26 and above; older devices get the too-large toast
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The dialog is created once and reused for later imports. Cancelling it aborts
                // the editor through ImportVideoFactory.abort.
                if (progressDialog == null) {
                    progressDialog = VideoProgressDialog.newInstance(1001);
                    progressDialog.setProgress(0, false);
                    progressDialog.setOnCancelListener(() -> {
                        abortVideoEditor();
                    });
                } else {
                    progressDialog.setProgress(0, false);
                }

                // The listener callbacks may arrive on other threads. Each UI change is posted to
                // the main thread, and the fragment's attachment is checked before results are
                // applied.
                ImportVideoFactory.importVideo(videoBean, targetPath, new FlashbackListener() {
                    @Override
                    public void onBegan(MTMVVideoEditor editor) {
                        PugLog.d(TAG, "videoEditorStart -> ");
                        BackgroundExecutor.runOnUiThread(this::showProgressDialog);
                    }

                    @Override
                    public void onProgress(MTMVVideoEditor editor, int progress) {
                        PugLog.d(TAG, "videoEditorProgress -> " + progress);
                        BackgroundExecutor.runOnUiThread(() -> updateProgress(progress));
                    }

                    @Override
                    public void onCanceled(MTMVVideoEditor editor) {
                        PugLog.d(TAG, "videoEditorCancel -> ");
                    }

                    @Override
                    public void onResult(int result) {
                        // isAdded is checked both here and on the UI thread, because the fragment
                        // can be removed between the post and its run.
                        if (!isAdded()) {
                            return;
                        }
                        BackgroundExecutor.runOnUiThread(() -> handleResult(result, imageInfo, targetPath, videoBean, totalDurationMs, addMethod));
                    }

                    private void handleResult(int result, ImageInfo imageInfo, String targetPath, VideoBean videoBean, long totalDurationMs, String addMethod) {
                        if (!isAdded()) {
                            return;
                        }
                        // Clearing the flag here frees addImage to take another video, whatever
                        // the result code.
                        isProcessing = false;
                        PugLog.d(TAG, "videoEditorEnd -> ");
                        if (progressDialog != null) {
                            progressDialog.setProgress(0, false);
                            progressDialog.dismissAllowingStateLoss();
                        }
                        // For result 4097 the item is switched to the re-encoded file at
                        // targetPath with the output dimensions and then added. For 4098 only an
                        // error toast is shown. Any other code adds nothing.
                        switch (result) {
                            case 4097:
                                imageInfo.setImagePath(targetPath);
                                imageInfo.setWidth(videoBean.getOutputWidth());
                                imageInfo.setHeight(videoBean.getOutputHeight());
                                // Over the limit this branch only shows the toast; the item is
                                // still added below.
                                if (totalDurationMs + imageInfo.getDuration() + 1000 >= 24 * 3600 * 1000) {//超长提示
                                    ToastUtil.showResToast(R.string.meitu_app__video_edit_album_duration_limit);
                                }

                                selectedAdapter.addItem(imageInfo);
                                RecyclerViewUtils.scrollToPosition((LinearLayoutManager) thumbnailRecycler.getLayoutManager(), thumbnailRecycler, selectedAdapter.getItemCount() - 1);
                                updateSelectionUi();
                                if (addMethod != null) {
                                    EventReporter.onEvent("sp_addmethod", "添加方式", addMethod);
                                }
                                break;
                            case 4098:
                                if (progressDialog != null) {
                                    progressDialog.setProgress(0, false);
                                    progressDialog.dismissAllowingStateLoss();
                                }
                                ToastUtil.showResToast(R.string.meitu_app__video_edit_input_video_coding_fial);
                                break;
                        }
                    }

                    // The second argument passed to setProgress is true only for a non-zero
                    // progress value.
                    private void updateProgress(int progress) {
                        if (progressDialog != null) {
                            progressDialog.setProgress(progress, progress != 0);
                        }
                    }

                    private void showProgressDialog() {
                        if (progressDialog != null) {
                            progressDialog.setProgress(0, false);
                            // Uses the fragment manager and the tag "VideoSaveProgressDialog". The
                            // dialog is shown only once the editor reports that it has begun.
                            progressDialog.show(getFragmentManager(), "VideoSaveProgressDialog");
                        }
                    }
                });
            } else {
                // The old-SDK and invalid-video paths both go to a UI-thread handler that clears
                // isProcessing before showing the toast.
                BackgroundExecutor.runOnUiThread(this::showVideoTooLargeForOldSdk);
            }
        } else {//满足条件直接增加
            BackgroundExecutor.runOnUiThread(() -> {
                // The flag is cleared before the isAdded check, so a detached fragment does not
                // stay locked out of video processing.
                isProcessing = false;
                if (!isAdded()) {
                    return;
                }
                if (totalDurationMs + imageInfo.getDuration() + 1000 >= 24 * 3600 * 1000) {//超长提示
                    ToastUtil.showResToast(R.string.meitu_app__video_edit_album_duration_limit);
                }
                selectedAdapter.addItem(imageInfo);
                RecyclerViewUtils.scrollToPosition((LinearLayoutManager) thumbnailRecycler.getLayoutManager(), thumbnailRecycler, selectedAdapter.getItemCount() - 1);
                updateSelectionUi();
                if (addMethod != null) {
                    EventReporter.onEvent("sp_addmethod", "添加方式", addMethod);
                }
            });
        }
    }

    private void showVideoTooLargeForOldSdk() {
        isProcessing = false;
        ToastUtil.showResToast(R.string.meitu_video_too_large);
    }

    private void showVideoTooLargeToast() {
        isProcessing = false;
        ToastUtil.showResToast(R.string.meitu_video_too_large);
    }

    /**
     * Static, so the dialog's cancel listener holds no reference to the fragment. Any exception
     * from abort is logged and swallowed.
     */
    private static void abortVideoEditor() {
        try {
            PugLog.d(TAG, "mtmvVideoEditor.abort()");
            ImportVideoFactory.abort();
        } catch (Exception e) {
            e.printStackTrace();
            PugLog.d(TAG, "mtmvVideoEditor.abort() Exception");
        }
    }

    private void onConfirmClicked(View view) {
        // Repeated taps in quick succession are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        List<ImageInfo> items = selectedAdapter.getItems();
        // 功能打开模式，单张图片，禁止进
        if (isFunctionLimitMode() && items.size() <= 1) {
            ToastUtil.showResToast(R.string.meitu_app__video_edit_first_select_min_2);
            return;
        }

        if (items.isEmpty()) {
            return;
        }

        // Removes entries whose files have been deleted since they were selected, then refreshes
        // the strip only if something was removed.
        boolean hasRemovedItem = false;
        for (Iterator<ImageInfo> iterator = items.iterator(); iterator.hasNext(); ) {
            ImageInfo internal = iterator.next();
            if (!FileUtils.fileExists(internal.getImagePath())) {
                iterator.remove();
                hasRemovedItem = true;
            }
        }

        // Statistics are reported after pruning, so they describe what will actually be sent to
        // the editor.
        reportImportStats(items);

        if (hasRemovedItem) {
            selectedAdapter.notifyDataSetChanged();
        }
        updateSelectionUi();

        if (isFunctionLimitMode() && items.size() <= 1) {
           ToastUtil.showResToast(R.string.meitu_app__video_edit_first_select_min_2);
           return;
        }
        // Compression starts only when something is left after pruning.
        if (!items.isEmpty()) {
            compressInBackground(items);
        }
    }
    private boolean isFunctionLimitMode() {
        return isFunctionMode && functionTypeId == 8;
    }

    /**
     * Nothing happens if no Activity is found, and then no waiting dialog is shown either. The
     * copy lets the loop iterate safely while the original list can still change on the UI thread.
     */
    private void compressInBackground(List<ImageInfo> result) {
        final Activity activity = ActivityUtils.getActivity(this);
        if (activity != null) {
            showWaitingDialog();
            final List<ImageInfo> snapshot = new ArrayList<>(result);
            BackgroundExecutor.executeAsync(() -> processMediaItems(snapshot, result, activity));
        }
    }

    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(getContext());
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(true);
            // The cancel listener does nothing, so cancelling only hides the dialog and the
            // background work still runs to its end.
            waitingDialog.setOnCancelListener(AlbumSelectedFragment::onWaitingDialogCancel);
            waitingDialog.setOnKeyListener(this::onDialogKey);
        }
        if (waitingDialog != null) {
            waitingDialog.show();
        }
    }

    /**
     * Back cancels the dialog while it is showing. Returning false leaves the key unconsumed, so
     * the dialog's own default handling also runs.
     */
    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog.isShowing()) {
            try {
                waitingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static void onWaitingDialogCancel(DialogInterface dialog) {

    }

    /**
     * Runs off the UI thread. Any exception aborts the whole batch: the waiting dialog is
     * dismissed and the editor does not open. It walks a copy taken on the UI thread; the editor
     * gets the selection as it is when the walk ends.
     */
    private void processMediaItems(List<ImageInfo> snapshot, List<ImageInfo> result, Activity activity) {
        try {
            for (ImageInfo item : snapshot) {
                // Still images are compressed ahead for the editor (its cached copy is reused
                // there); GIFs are recognised here by file content, not by the flag.
                if (!item.isVideo() && !GifFileUtils.Companion.isGifFile(item.getImagePath())) {
                    VideoPhotoCompressor.Companion.getCompressPhotoPathAndCompress(item.getImagePath());
                }
                if (item.isVideo()) {
                    // This path uses probe rather than probeAndReport, and it refreshes only the
                    // width and height before the item goes to the editor.
                    VideoBean videoBean = VideoInfoProbe.probe(item.getImagePath());
                    item.setWidth(videoBean.getShowWidth());
                    item.setHeight(videoBean.getShowHeight());
                    HashMap<String, String> map = new HashMap<>(5);
                    map.put("分类", "视频美化");
                    map.put("尺寸", AnalyticsUtil.getRatioLabel(item));
                    // The seconds value is truncated by the int cast, so 12.9 is reported as "12".
                    map.put("视频时长", String.valueOf((int) videoBean.getVideoDuration()));
                    map.put("分辨率", AnalyticsUtil.getResolutionLabel(item));
                    EventReporter.onEvent("camere_videochoose", map);
                }
            }
        } catch (Exception e) {
            // On any failure the editor is not opened; only the waiting dialog is dismissed.
            BackgroundExecutor.runOnUiThread(this::dismissWaitingDialog);
            return;
        }
        BackgroundExecutor.runOnUiThread(() -> goToVideoEdit(result, activity));
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void goToVideoEdit(List<ImageInfo> result, Activity activity) {
        dismissWaitingDialog();
        // The selection may have been emptied while compression ran; in that case the launch is
        // skipped.
        if (result.isEmpty()) {
            // 进入时又清空了已选照片
            PugLog.log(TAG, "compressPhotoAndGoVideoEdit: 进入时又清空了已选照片");
            return;
        }
        // Function mode always tags the launch with a fixed source label and passes the type,
        // module and material ids through.
        if (isFunctionMode){
            activityFrom = "协议跳转";
            editCount++;
            VideoEditActivity.Companion.startForFunction(activity, result, functionTypeId, functionModuleId, functionMaterialIds, isFirstEdit, activityFrom);
        }else{
            // In normal mode the source is the home-plus label unless this is a draft, and any
            // launch after the first becomes "other". Example: with showDraft false, the first
            // launch uses the home-plus label, editCount becomes 1, and the second launch uses
            // "other".
            if (showDraft) {
                // do nothing
            } else {
                activityFrom = "首页加号";
            }
            if (editCount > 0) {
                activityFrom = "其他";
            }
            editCount++;
            VideoEditActivity.Companion.startNormal(activity, result, fromHome, activityFrom);
        }
        isFirstEdit = false;
    }

    /**
     * Sends a goedit event, one size event per item, and one summary event. The summary name
     * depends on showDraft.
     */
    private void reportImportStats(List<ImageInfo> items) {
        EventReporter.onEvent("sp_goedit");
        long totalDuration = 0;
        int videoCount = 0;
        int photoCount = 0;
        for (ImageInfo info : items) {
            if (info.isVideo()) {
                videoCount++;
                totalDuration += info.getDuration();
            } else {
                photoCount++;
                // Unlike updateSelectionUi, GIFs here count as photos with a flat 3000 ms.
                totalDuration += 3_000;
            }
            EventReporter.onEvent("sp_import_size", "尺寸", AnalyticsUtil.getRatioLabel(info));
        }


        HashMap<String, String> map = new HashMap<>(4);
        map.put("视频段数", String.valueOf(videoCount));
        map.put("图片张数", String.valueOf(photoCount));
        // The value is rounded to whole seconds: 7499 ms gives 7, and 7500 ms gives 8.
        int duration = Math.round((float) totalDuration / 1000);
        map.put("时长", String.valueOf(duration));
        // A mixed selection gets the combined label, photos only get the image label, and every
        // other case gets the video label.
        if (photoCount > 0 && videoCount > 0) {
            map.put("类型", "视频和图片");
        } else if (photoCount > 0) {
            map.put("类型", "图片");
        } else {
            map.put("类型", "视频");
        }
        EventReporter.onEvent(showDraft ? "sp_startimport" : "sp_addbutt_import", map);
    }

    private void updateSelectionUi() {
        // Stops early once the fragment is detached, because getString and getResources need an
        // attached context.
        if (isDetached()) {
            return;
        }
        List<ImageInfo> items = selectedAdapter.getItems();

        // 选中图片和视频个数统计
        int videoCount = 0;
        int photoCount = 0;
        // Videos and GIFs add their real duration and stills add 3000 ms. Example: one 10,000 ms
        // video plus two stills gives 16,000 ms.
        int totalDurationMs = 0;
        for (ImageInfo info : items) {
            if (info.isVideo()) {
                videoCount++;
                totalDurationMs += info.getDuration();
            } else {
                photoCount++;
                if (info.isGif()) {
                    totalDurationMs += info.getDuration();
                } else {
                    totalDurationMs += 3_000;
                }
            }
        }
        // 功能打开限制
        boolean isFunctionLimit = isFunctionLimitMode();

        // 单张图片，禁止进
        if (isFunctionLimit && (videoCount + photoCount) < 2) {
            selectDescText.setText(R.string.meitu_app__video_edit_select_min_2);
        } else {
            String videoTip = getString(R.string.meitu_app__video_edit_album_video_count, videoCount);
            String photoTip = getString(R.string.meitu_app__video_edit_album_photo_count, photoCount);
            selectDescText.setText(String.format("%s    %s", videoTip, photoTip));
        }
        // 单张图片，禁止进
        if ((isFunctionLimit) && (videoCount + photoCount) > 1 || (!isFunctionLimit)
            && (videoCount + photoCount) > 0) {
            startEditText.setBackgroundResource(R.drawable.shape_video_edit_common_gradient_bg);
            startEditText.setTextColor(getResources().getColor(R.color.white));
        } else {
            // The inactive look is a translucent white fill with 2dp rounding on all four corners,
            // one x and one y radius per corner.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0x31ffffff);
            float radius = DensityUtils.dpToPx(2.0F);
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            drawable.setCornerRadii(radii);
            startEditText.setBackground(drawable);
            startEditText.setTextColor(getResources().getColor(R.color.color_808080));
        }
        // The total shown is formatted from the same millisecond sum computed above.
        totalDurationText.setText(DateTimeUtils.formatDurationRounded(totalDurationMs, false, true));
    }

    /**
     * Files may be deleted while the user is away, so items whose paths no longer exist are pruned
     * on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Drop selected items whose files no longer exist
        List<ImageInfo> items = selectedAdapter.getItems();
        if (!items.isEmpty()) {
            boolean hasRemovedItem = false;
            for (Iterator<ImageInfo> iterator = items.iterator(); iterator.hasNext(); ) {
                ImageInfo internal = iterator.next();
                if (!FileUtils.fileExists(internal.getImagePath())) {
                    iterator.remove();
                    hasRemovedItem = true;
                }
            }
            // The adapter is refreshed only when something was removed and an Activity is found;
            // the summary updates whenever something was removed.
            final Activity activity = ActivityUtils.getActivity(this);
            if (activity != null && hasRemovedItem) {
                selectedAdapter.notifyDataSetChanged();
            }
            if (hasRemovedItem) {
                updateSelectionUi();
            }
        }
    }


}
