/*
 * Lets the user trim the videos picked for a puzzle: it keeps only the video entries of the
 * incoming list, shows them as a horizontal thumbnail strip, plays the selected one and hosts a
 * seek fragment for choosing intervals. onCreate runs initData, initView and addSeekFragment in
 * that order, since the views and the fragment both need the filtered list. selectedIndex is the
 * shared state: it picks the entry in imageInfos, the highlighted thumbnail and the controller in
 * playerMap, whose players are created lazily per index. Pressing finish returns the fragment's
 * duration entities to the caller.
 */
package com.renvozo.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.mtplayer.widget.MTVideoView;
import com.renvozo.puzzle.entity.VideoDurationEntity;
import com.renvozo.view.VideoSeekView;
import com.renvozo.util.AudioFocusHelper;
import com.renvozo.analyticswrapper.EventReporter;

import app.video.edit.PlaybackCallback;
import app.video.edit.VideoEditController;
import notch.ActivityCallbacks;
import frame.GlideRequestsFactory;
import display.DensityUtils;
import player.PlayerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼图选择视频界面，提供滑块剪切视频功能
 */
public class ActivityVideoCrop extends BaseActivity implements View.OnClickListener, PlaybackCallback, ActivityCallbacks {
    // 所有图片，包括视频和照片
    private ArrayList<ImageInfo> imageInfos = new ArrayList<>();
    //缩略图列表
    private RecyclerView thumbnailList;
    private ThumbnailAdapter thumbnailAdapter;
    private VideoSeekFragment seekFragment;

    //当前选中的位置
    private int selectedIndex = 0;
    //各位置对应的播放控制器
    private HashMap<Integer, VideoEditController> playerMap = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Mirrors the play icon: true while the icon is hidden, set together with its visibility by
     * hidePlayIcon and showPlayIcon.
     */
    private boolean isPlaying = true;
    private ImageView playIcon, coverView;
    private ConstraintLayout rootLayout;
    private AudioFocusHelper screenHelper = null;
    private WaitingDialog waitingDialog;
    private Drawable placeholderDrawable;

    /**
     * Returns null for any index outside the list, including on an empty list; with 3 videos,
     * index 3 or -1 gives null.
     */
    private ImageInfo getImageInfo(int index) {
        //检查边界
        if (index < 0 || imageInfos == null || imageInfos.size() == 0 || index >= imageInfos.size())
            return null;
        return imageInfos.get(index);
    }


    private void removeNonVideoImages() {
        //仅提取视频
        List<ImageInfo> onlyVideoInfos = new ArrayList<>();
        // Filters in place and keeps order, so every index used by thumbnails, playerMap and the
        // fragment refers to the video-only list: [photo, A, photo, B] becomes [A, B] with B at
        // index 1.
        for (ImageInfo imageInfo : imageInfos) {
            if (imageInfo.isVideo()) {
                onlyVideoInfos.add(imageInfo);
            }
        }
        //仅提取视频
        imageInfos.clear();
        imageInfos.addAll(onlyVideoInfos);
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void addSeekFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Reuses a fragment already registered under this tag, so only one is ever added; a new
        // one receives the filtered video list.
        seekFragment = (VideoSeekFragment) fragmentManager.findFragmentByTag("PuzzleVideoSeekFragment");
        if (seekFragment == null) {
            Bundle aguments = new Bundle();
            //仅处理视频
            aguments.putParcelableArrayList("extra_key_puzzle_image_info", imageInfos);
            seekFragment = VideoSeekFragment.newInstance(aguments);
            transaction.add(R.id.frame_bottom_container, seekFragment, "PuzzleVideoSeekFragment");
        }
        // commitAllowingStateLoss lets the commit proceed even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    private void pausePlayback() {
        showPlayIcon();
        currentPlayer().pausePlayback();
    }

    private void showPlayIcon() {
        isPlaying = false;
        playIcon.setVisibility(View.VISIBLE);
    }

    private void releasePlayers() {
        // Releases every controller ever created, not only the visible one, since each visited
        // index keeps its own player.
        for (Map.Entry<Integer, VideoEditController> integerVideoEditControllerEntry : playerMap.entrySet()) {
            integerVideoEditControllerEntry.getValue().release();
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.finish).setOnClickListener(this);
        coverView.setOnClickListener(this);
    }

    /**
     * context must be an Activity because of the cast; the caller's extras are copied and the
     * result comes back under request code 5.
     */
    public static void start(Context context, Intent intent) {
        Intent startIntent = new Intent(context, ActivityVideoCrop.class);
        startIntent.putExtras(intent);
        ((Activity) context).startActivityForResult(startIntent, 5);
    }

    private void resumePlayback() {
        hidePlayIcon();
        currentPlayer().resume();
    }

    private void hidePlayIcon() {
        isPlaying = true;
        playIcon.setVisibility(View.GONE);
    }

    private void initData() {
        placeholderDrawable = ContextCompat.getDrawable(
                BaseApplication.getApplication(),
                com.renvozo.app.meitucamera.R.drawable.meitu_camera__sticker_default_gray
        );

        //传递过来个的数据列表
        imageInfos = getIntent().getParcelableArrayListExtra("extra_key_puzzle_image_info");
        // A missing extra becomes an empty list so the filtering and bounds check below can run.
        if (imageInfos == null)
            imageInfos = new ArrayList<>();
        removeNonVideoImages();
        //没有视频数据时直接结束
        if (getImageInfo(selectedIndex) == null) {
            // Closes when no video is left, since index 0 then has no entry.
            finish();
        }
    }

    private void initView() {
        rootLayout = (ConstraintLayout) findViewById(R.id.root_view);
        playIcon = (ImageView) findViewById(R.id.iv_play);
        coverView = (ImageView) findViewById(R.id.iv_cover);
        thumbnailList = (RecyclerView) findViewById(R.id.rv_video);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailList.setAdapter(thumbnailAdapter);

        //初始化第一个视图
        ImageInfo imageInfo = getImageInfo(selectedIndex);

        // The player for index 0 is built here before any thumbnail is tapped; its tag is the
        // index as a string, as in switchToVideo.
        VideoEditController videoEditController = new VideoEditController(createPlayerView(), imageInfo, this, true);
        videoEditController.setTag("0");
        playerMap.put(selectedIndex, videoEditController);

        bindClickListeners();
    }

    private MTVideoView createPlayerView() {
        MTVideoView videoView = new MTVideoView(this);
        videoView.setRenderViewType(this, 1);
        videoView.setId(View.generateViewId());

        // The view is added before cloning so the constraint set includes it; each call stacks
        // another player between view_guide and the bottom container, and visibility decides which
        // one shows.
        rootLayout.addView(videoView);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // A size of 0 means match constraints, so the view fills the space between its connected
        // edges.
        constraintSet.constrainWidth(videoView.getId(), 0);
        constraintSet.constrainHeight(videoView.getId(), 0);

        constraintSet.connect(videoView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.TOP, R.id.view_guide, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(videoView.getId(), ConstraintSet.BOTTOM, R.id.frame_bottom_container, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootLayout);

        return videoView;
    }

    /**
     * Picks the player by selectedIndex, set by the thumbnail click, and does nothing while the
     * fragment or its seek view does not exist yet.
     */
    public void switchToVideo(ImageInfo imageInfo) {
        if (seekFragment == null || seekFragment.getSeekView() == null)
            return;
        VideoSeekView seekView = seekFragment.getSeekView();
        for (int i = 0; i < imageInfos.size(); i++) {
            ImageInfo info = getImageInfo(i);
            VideoEditController controller = playerMap.get(i);
            if (selectedIndex == i) {
                // On the first visit to an index, creates its controller, wires the seek view as
                // its playback listener and calls setReady(false); later visits reuse it.
                if (controller == null) {
                    controller = new VideoEditController(createPlayerView(), info, this, true);
                    controller.setTag(selectedIndex + "");
                    controller.setPlaybackListener(seekView);
                    controller.setReady(false);
                    playerMap.put(selectedIndex, controller);
                }
                controller.getVideoView().setVisibility(View.VISIBLE);
                PlayerHelper.getInstance().update();
                seekFragment.selectImage(selectedIndex, false);
            } else {
                // Every other existing player is hidden and gets beforeSeek; indices never visited
                // have no controller and are skipped.
                if (controller != null) {
                    controller.getVideoView().setVisibility(View.GONE);
                    controller.beforeSeek();
                }
            }
        }
        hidePlayIcon();
    }

    @Override
    public void onSeekFinished() {
        hidePlayIcon();
    }

    @Override
    public void onPlayReady() {
        dismissWaitingDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        //取消选择
        if (id == R.id.cancel) {
            finish();
        } else if (id == R.id.finish) {
            // Falls back to an empty result without the fragment; otherwise the interval being
            // edited is saved first so getDurationEntities includes it.
            List<VideoDurationEntity> entities = new ArrayList<>();
            if (seekFragment != null) {
                seekFragment.saveCurrentInterval();
                entities = seekFragment.getDurationEntities();
                //打点
                seekFragment.reportClickOk();
            }
            Intent intent = new Intent();
            // The caller reads the list under key_video_duration with RESULT_OK; cancel finishes
            // without setting a result.
            intent.putParcelableArrayListExtra("key_video_duration", (ArrayList) entities);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.iv_cover) {
            //在暂停与播放状态之间切换
            if (isPlaying) {
                // coverView's tag records the state: 0 after pausing, 1 after resuming.
                pausePlayback();
                // 切换图标状态为-暂停
                coverView.setTag(0);
            } else {
                resumePlayback();
                // 切换图标状态为-播放
                coverView.setTag(1);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);

        initData();

        initView();

        addSeekFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayers();
        if (screenHelper != null) {
            screenHelper.release();
            screenHelper = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        currentPlayer().pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming always hides the play icon, so a video the user paused plays again when the
        // activity comes back.
        currentPlayer().resume();
        hidePlayIcon();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helper is created once and reused; focus is requested on every start and abandoned
        // in onStop.
        if (screenHelper == null) {
            screenHelper = new AudioFocusHelper(this);
        }
        screenHelper.requestFocus(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (screenHelper != null) {
            screenHelper.abandonFocus();
        }
    }

    /**
     * @return 当前编辑控制器
     */
    public VideoEditController currentPlayer() {
        // Returns null if no controller exists for selectedIndex; callers such as onPause and
        // onResume use the result directly.
        return playerMap.get(selectedIndex);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage;
        ImageView selectIcon;

        ThumbnailViewHolder(View view) {
            super(view);
            view.setOnClickListener(v -> {
                onThumbnailClick(v);
            });
            thumbImage = view.findViewById(R.id.img);
            selectIcon = view.findViewById(R.id.img_select);
        }

        private void onThumbnailPicked(ImageInfo imageInfo) {
            switchToVideo(imageInfo);
        }

        private void onThumbnailClick(View v) {
            // The position comes from the layout manager; tapping the already selected thumbnail
            // does nothing.
            int clickPosition = thumbnailList.getLayoutManager().getPosition(v);
            if (clickPosition == selectedIndex) {
                return;
            }
            selectedIndex = clickPosition;
            // Redraws all rows so only the new position shows the select icon.
            thumbnailAdapter.notifyDataSetChanged();
            ImageInfo imageInfo = getImageInfo(selectedIndex);
            if (imageInfo != null) {
                EventReporter.onEvent("pt_videoeditpage_thumclick");
                // The switch is posted so it runs after this click callback returns; the event is
                // reported only for a valid entry.
                handler.post(() -> {
                    onThumbnailPicked(imageInfo);
                });
            }
        }
    }

    public class ThumbnailAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Counts the filtered videos, so rows line up with playerMap keys.
            return imageInfos.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder) holder;
            ImageInfo imageInfo = getImageInfo(position);
            if (imageInfo != null) {
                // Center-cropped with 5 dp rounded corners; the gray placeholder shows while
                // loading and on error.
                GlideRequestsFactory.with(ActivityVideoCrop.this)
                        .load(imageInfo.getImagePath())
                        .transform(
                                new MultiTransformation<Bitmap>(
                                        new CenterCrop(),
                                        new RoundedCorners(DensityUtils.dpToPx(5.0F))
                                )
                        )
                        .placeholder(placeholderDrawable)
                        .error(placeholderDrawable)
                        .into(thumbnailViewHolder.thumbImage);

                if (selectedIndex == position) {
                    thumbnailViewHolder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    thumbnailViewHolder.selectIcon.setVisibility(View.GONE);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated with no parent, so the item root's layout attributes are not turned into
            // layout params here.
            View view = View.inflate(parent.getContext(), R.layout.meitu_puzzle_video_select_item, null);
            return new ThumbnailViewHolder(view);

        }
    }

}
