/*
 * Lets the user choose a time interval in each video from a list passed in the fragment arguments,
 * with a horizontal strip of frame thumbnails under a seek bar. onCreateView builds the views,
 * then loadImageInfos turns each item's crop start and duration into an interval entity and
 * selects the first one. selectImage sizes the strip from the video length, resets the preset tabs
 * and later applies the stored interval. Strip scrolling feeds onRecyclerScrolled, which updates
 * the seek bar's offset and limits; dragging the seek bar's handles scrolls the strip back and
 * sends the trim range and seek position to the host activity's player controller. The 10, 15 and
 * 20 second and original-length tabs set the interval and store a crop mode per entity, and
 * reportClickOk reports changed entries.
 */
package com.renvozo.puzzle;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.app.VideoEditConstants;
import com.renvozo.puzzle.entity.VideoDurationEntity;
import com.renvozo.util.ListUtils;
import com.renvozo.view.VideoSeekView;

import app.video.edit.VideoEditController;
import thumbnail.VideoFrameLoader;
import app.datepicker.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger2;
import display.DensityUtils;

/**
 * 视频拖拽，裁剪入口fragment
 */
public class VideoSeekFragment extends Fragment implements View.OnClickListener {
    /**
     * Horizontal strip holding pageCount + 2 items: a padding item at each end, full-width frame
     * items, and a last frame item of partial width.
     */
    private RecyclerView previewRecycler;
    private VideoSeekView seekView;

    private TextView tenSecondsTab;
    private TextView fifteenSecondsTab;
    private TextView twentySecondsTab;
    private TextView originalSecondsTab;

    /**
     * Named integers used as plain numbers in position arithmetic; for example getItemCount() -
     * indexOne - indexOne is the position of the last frame item.
     */
    private final int indexZero = 0;
    private final int indexOne = 1;
    private final int indexTwo = 2;
    private final int indexThree = 3;
    private final int indexFour = 4;

    /**
     * Milliseconds of video covered by one full-width preview item, taken from the timeline
     * position's totalLength in selectImage and used to derive each item's frame time.
     */
    private float pixelsPerSegment;

    private TextView currentTimeView;
    private TextView durationView;

    // 视频全长
    private long videoDuration = 0;

    // recycler item的个数
    private int pageCount = 0;

    // 当前视频路径
    private String imagePath = "";

    /**
     * Pixel width of each full frame item; the last, partial item is scaled down from it.
     */
    private int itemWidth = VideoEditConstants.PREVIEW_ITEM_WIDTH;

    // seekview选中的开始时间和结束时间
    private long selectedStart = 0;
    /**
     * Zero means no interval has been reported yet, so onSeekFinished then skips setTrimRange.
     */
    private long selectedEnd = 0;

    // 当前视频索引
    private int currentIndex;
    /**
     * One entity per ImageInfo, in the same order, so an index into imageInfos also indexes this
     * list; each entity keeps the chosen interval and crop mode.
     */
    private List<VideoDurationEntity> durationEntities = new ArrayList<>();
    private PreviewAdapter previewAdapter;
    /**
     * Stays false while selectImage prepares a video, so interval callbacks caused by layout do
     * not move the player; applyDurationEntity sets it to true.
     */
    private boolean seekChanged = false;
    /**
     * While true, onRecyclerScrolled does not snap the strip's first or last frame item to a
     * handle.
     */
    private boolean scrollBlocked = false;
    private ArrayList<ImageInfo> imageInfos;

    /**
     * The arguments must carry the ImageInfo list under the key that loadImageInfos reads.
     */
    public static VideoSeekFragment newInstance(Bundle args) {
        VideoSeekFragment fragment = new VideoSeekFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Enables the tabs the video is long enough for, then selects the tab whose length is within
     * 100 ms of the selected duration and stores its crop mode. Example: duration 18000 and
     * selection 15000 disable the 20 s tab and select the 15 s tab with cropmodel 1. When nothing
     * matches, no tab is selected and cropmodel keeps its old value.
     */
    private void updateTabsForDuration(long duration , long selectDuration) {
        VideoDurationEntity entity = getCurrentEntity();
        // 每次初始化都重置状态
        setTabEnabled(tenSecondsTab, true);
        setTabEnabled(fifteenSecondsTab, true);
        setTabEnabled(twentySecondsTab, true);
        setTabEnabled(originalSecondsTab, true);
        setTabSelected(tenSecondsTab, false);
        setTabSelected(fifteenSecondsTab, false);
        setTabSelected(twentySecondsTab, false);
        setTabSelected(originalSecondsTab, false);
        // A video of 20 s or more disables only the original tab. A shorter video disables each
        // preset longer than itself; for example, 12000 ms disables the 20 s and 15 s tabs and
        // keeps the 10 s and original tabs.
        if (duration >= 20000L) {
            setTabEnabled(originalSecondsTab, false);
        } else {
            if (duration < 20000L) {
                setTabEnabled(twentySecondsTab, false);
            }
            if (duration < 15000L) {
                setTabEnabled(fifteenSecondsTab, false);
            }
            if (duration < 10000L) {
                setTabEnabled(tenSecondsTab, false);
            }
        }

        //默认选中原始
        if (Math.abs(selectDuration - duration) < 100) {//duration相比原始重复太高
            // Matches are tried in the order original, 20 s, 15 s, 10 s, and the first hit wins;
            // cropmodel 3 stands for original.
            if(entity != null){
                entity.cropmodel = 3;
            }
            setTabSelected(originalSecondsTab, true);
        } else if (Math.abs(selectDuration - 20000L) < 100) {//duration相比20s重复太高
            if(entity != null){
                entity.cropmodel = 2;
            }
            setTabSelected(twentySecondsTab, true);
        } else if (Math.abs(selectDuration - 15000L) < 100) {//duration相比15s重复太高
            if(entity != null){
                entity.cropmodel = 1;
            }
            setTabSelected(fifteenSecondsTab, true);
        } else if (Math.abs(selectDuration - 10000L) < 100) {//duration相比10s重复太高
            if(entity != null){
                entity.cropmodel = 0;
            }
            setTabSelected(tenSecondsTab, true);
        }

    }

    /**
     * Must run before loadImageInfos, because selectImage uses the seek view, the adapter and the
     * time views set up here. The seek view is also registered as the playback listener of the
     * host controller, if there is one.
     */
    private void initViews(View view) {
        tenSecondsTab = view.findViewById(R.id.tv_ten_seconds);
        fifteenSecondsTab = view.findViewById(R.id.tv_fiften_seconds);
        twentySecondsTab = view.findViewById(R.id.tv_twenty_seconds);
        originalSecondsTab = view.findViewById(R.id.tv_original_seconds);
        previewRecycler = view.findViewById(R.id.rv_video_preview);
        previewAdapter = new PreviewAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        previewRecycler.setLayoutManager(layoutManager);
        previewRecycler.setAdapter(previewAdapter);
        previewRecycler.addOnScrollListener(scrollListener);
        seekView = view.findViewById(R.id.vsv_seekbar);
        seekView.lockScroll();
        seekView.setCropMode(VideoEditConstants.CROP_MODE);
        VideoEditController controller = getCropHost();
        if (controller != null) {
            controller.setPlaybackListener(seekView);
        }
        seekView.setVideoSeekListener(new VideoSeekView.VideoSeekListener() {
            @Override
            public void onSeekFinished() {
                // Hides the time bubble, pushes the trim range when an end exists, and seeks to
                // the start only once a stored interval has been applied. It then calls afterSeek,
                // which pairs with the beforeSeek call in onSeekBegin.
                currentTimeView.setVisibility(View.INVISIBLE);

                VideoEditController c = getCropHost();
                if (c == null) {
                    return;
                }

                if (selectedEnd != 0) {
                    c.setTrimRange(selectedStart, selectedEnd);
                }
                if (seekChanged) {
                    c.seekTo(selectedStart, false);
                }
                c.afterSeek();
            }

            @Override
            public void onSeekTouched() {
                // Stops a fling so that the strip does not keep moving while a handle is being
                // grabbed.
                if (previewRecycler != null && previewRecycler.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    previewRecycler.stopScroll();
                }
            }

            @Override
            public void onScroll(float distance) {
                // Turns a handle drag into a strip scroll, clamped so that the handle cannot pass
                // the edge of the first or last frame item. Example: left handle at 100, item 1
                // left edge at 80, distance -30; 70 <= 80, so the distance becomes -20.
                LinearLayoutManager manager = (LinearLayoutManager) previewRecycler.getLayoutManager();

                if (seekView.getAction() == VideoSeekView.Action.SEEKING_LEFT) {
                    View view = manager.findViewByPosition(indexOne);
                    // Clamps only when item 1 is laid out and its left edge is right of the
                    // strip's start, that is, when the start of the video is on screen.
                    if (view != null && view.getLeft() > indexZero) {
                        // 左侧边界
                        if (seekView.getCurrentLeft() + distance <= view.getLeft()) {
                            distance = view.getLeft() - seekView.getCurrentLeft();
                        }
                    }
                } else if (seekView.getAction() == VideoSeekView.Action.SEEKING_RIGHT) {
                    View view = manager.findViewByPosition(previewAdapter.getItemCount() - indexOne - indexOne);
                    if (view != null && view.getRight() > indexZero) {
                        // 右侧边界
                        if (seekView.getCurrentRight() + distance >= view.getRight()) {
                            distance = view.getRight() - seekView.getCurrentRight();
                        }
                    }
                }

                Logger2.debug("zbqScrollDistance", "mRecyclerPreView.scrollBy:" + distance);

                // The distance is cut to whole pixels before scrolling.
                previewRecycler.scrollBy((int) distance, indexZero);
            }

            @Override
            public void onIntervalChanged(long start, long end) {
                // Clamps the reported interval to [0, videoDuration] and moves the time bubble. It
                // also seeks the player live, but only once a stored interval has been applied.
                selectedStart = start;
                selectedEnd = end;

                if (selectedStart <= indexZero)
                    selectedStart = indexZero;
                if (selectedEnd >= videoDuration)
                    selectedEnd = videoDuration;

                updateCurrentTime(selectedStart);
                if (seekChanged) {
                    VideoEditController c = getCropHost();
                    if (c == null) {
                        return;
                    }

                    c.seekTo(selectedStart, true);
                }
            }

            @Override
            public void onTimeTextChanged(String timeText) {
                if (durationView != null) {
                    // Fills the selected-duration resource string with the text the seek view
                    // supplies.
                    durationView.setText(String.format(getResources().getString(R.string.meitu_camera__selected_duration), timeText));
                }
            }

            @Override
            public void onSeekBegin(VideoSeekView.Action action) {
                // Dragging either handle means a free crop (cropmodel 4) and clears every tab. Any
                // seek action also lifts the snapping block, shows the time bubble and calls
                // beforeSeek.
                if (action == VideoSeekView.Action.SEEKING_LEFT || action == VideoSeekView.Action.SEEKING_RIGHT) {
                    VideoDurationEntity entity = getCurrentEntity();
                    if(entity != null){
                        entity.cropmodel = 4;
                    }
                    setTabSelected(tenSecondsTab, false);
                    setTabSelected(fifteenSecondsTab, false);
                    setTabSelected(twentySecondsTab, false);
                    setTabSelected(originalSecondsTab, false);
                }
                setScrollBlocked(true);

                currentTimeView.setVisibility(View.VISIBLE);

                VideoEditController c = getCropHost();
                if (c == null) {
                    return;
                }

                c.beforeSeek();
            }
        });

        // The callbacks above read these views only when they fire, so they are looked up here;
        // updateCurrentTime needs both them and seekView.
        currentTimeView = view.findViewById(R.id.tv_current_time);
        durationView = view.findViewById(R.id.tv_duration);
        updateCurrentTime(0);
        currentTimeView.setVisibility(View.INVISIBLE);
        bindTabClicks(view);
    }

    /**
     * When not restoring, runs a zero-distance scroll pass first so that the seek view's offset
     * and limits match the strip's current layout. It then copies the entity's interval, enables
     * player seeking and sets the interval on the seek view.
     */
    private void applyDurationEntity(boolean restore, VideoDurationEntity entity) {
        if (!restore) {
            onRecyclerScrolled(0, 0);
        }
        selectedStart = entity.startTime;
        selectedEnd = entity.endTime;
        seekChanged = true;
        seekView.setInterval(selectedStart, selectedEnd);
    }

    /**
     * The parameter is inverted: passing true clears scrollBlocked and allows snapping, and
     * passing false sets it.
     */
    private void setScrollBlocked(boolean needScroll) {
        scrollBlocked = !needScroll;
    }

    private void bindTabClicks(View container) {
        tenSecondsTab.setOnClickListener(this);
        fifteenSecondsTab.setOnClickListener(this);
        twentySecondsTab.setOnClickListener(this);
        originalSecondsTab.setOnClickListener(this);
    }

    /**
     * A disabled tab gets translucent white text and loses its background, so onClick's background
     * check no longer treats it as selected.
     */
    private void setTabEnabled(TextView tab, boolean enabled) {
        if (enabled) {
            tab.setTextColor(Color.parseColor("#ffffff"));
            tab.setEnabled(true);
        } else {
            tab.setTextColor(Color.parseColor("#66ffffff"));
            tab.setBackground(null);
            tab.setEnabled(false);
        }
    }

    /**
     * The background marks the selected tab, and onClick relies on it to ignore repeat taps. The
     * tag is 1 for selected, 0 for unselected and enabled, and -1 for unselected and disabled, so
     * setTabEnabled must run first for the tag to be right.
     */
    private void setTabSelected(TextView tab, boolean selected) {
        if (selected) {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_puzzle__video_duration_shape);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tab.setBackground(drawable);
            tab.setTag(1);
        } else {
            tab.setBackground(null);
            if (!tab.isEnabled()) {
                tab.setTag(-1);
            } else {
                tab.setTag(0);
            }
        }
    }

    /**
     * Places the time bubble over the left handle. middle is half of the 74 dp bubble width; for
     * example, if 74 dp is 148 px, middle is 74. When the handle, less half its width, is within
     * that distance of the left edge, a left-pointing background is used and the bubble is shifted
     * only 15 dp; otherwise the bubble is centred on the handle.
     */
    private void updateCurrentTime(long currentTime) {
        String timeText = DateTimeUtils.formatDuration(currentTime);
        currentTimeView.setText(timeText);

        int middle = DensityUtils.dpToPx(74.0F) / 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentTimeView.getLayoutParams();
        if (seekView.getCurrentLeft() - VideoEditConstants.SEEK_HANDLE_WIDTH / 2 <= middle) {
            currentTimeView.setBackgroundResource(R.drawable.meitu_camera__icon_video_import_left);
            params.leftMargin = seekView.getCurrentLeft() - DensityUtils.dpToPx(15.0F);
        } else {
            currentTimeView.setBackgroundResource(R.drawable.meitu_camera__icon_video_import_middle);
            params.leftMargin = seekView.getCurrentLeft() - middle;
        }
        currentTimeView.requestLayout();
    }

    @Nullable
    public VideoEditController getCropHost() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityVideoCrop) {
            return ((ActivityVideoCrop) activity).currentPlayer();
        } else {
            return null;
        }
    }

    /**
     * Returns the entity at currentIndex, or null when the index is past the end or negative,
     * since no loop index then matches.
     */
    public VideoDurationEntity getCurrentEntity() {
        if (currentIndex >= durationEntities.size()) {
            return null;
        }
        for (int i = 0; i < durationEntities.size(); i++) {
            if (i == currentIndex) {
                return durationEntities.get(i);
            }
        }
        return null;
    }

    public VideoSeekView getSeekView() {
        return seekView;
    }

    /**
     * Returns the live list itself, so callers read and change the same entities.
     */
    public List<VideoDurationEntity> getDurationEntities() {
        return durationEntities;
    }

    /**
     * A missing or empty list leaves the entities as they are and selects nothing. Each entity
     * spans cropStart to cropStart + cropDuration; for example, 2000 and 10000 give 2000..12000.
     * Index 0 is selected with restore=true, so the seek view's initial interval is not saved over
     * entity 0.
     */
    public void loadImageInfos() {
        Bundle bundle = getArguments();
        imageInfos = bundle.getParcelableArrayList("extra_key_puzzle_image_info");
        if (imageInfos == null || imageInfos.size() == 0) {
            return;
        }

        durationEntities.clear();
        for (ImageInfo imageInfo : imageInfos) {
            imageInfo.getImagePath();
            long startTime = imageInfo.getCropStart();
            long endTime = imageInfo.getCropStart() + imageInfo.getCropDuration();
            durationEntities.add(new VideoDurationEntity(startTime, endTime));
        }
        selectImage(0, true);
    }

    /**
     * Sends one event for each entity whose interval differs from its ImageInfo crop, with the
     * duration in whole seconds (for example, 15500 ms gives "15") and the crop mode label. Only
     * stored entities are read, so the current video's latest handle positions count only after
     * saveCurrentInterval. A cropmodel outside 0–4 adds no crop entry.
     */
    public void reportClickOk(){
        for (int i = 0; i < durationEntities.size(); i++) {
            VideoDurationEntity entity = durationEntities.get(i);
            HashMap<String , String> map=new HashMap<>();
            ImageInfo info = imageInfos.get(i);
            long startTime = info.getCropStart();
            long endTime = info.getCropDuration() + startTime;
            long seekStartTime = entity.startTime;
            long seekEndTime = entity.endTime;
            if(startTime != seekStartTime || endTime != seekEndTime){//改变了时长
                //视频时长
                map.put("视频时长",((int)entity.getCropDuration()/1000)+"");
                //裁剪
                int cropmodel = entity.cropmodel;
                if(cropmodel == 0){
                    map.put("裁剪","10秒");
                }else if(cropmodel == 1){
                    map.put("裁剪","15秒");
                }else if(cropmodel == 2){
                    map.put("裁剪","20秒");
                }else if(cropmodel == 3){
                    map.put("裁剪","原始");
                }else if(cropmodel == 4){
                    map.put("裁剪","自由");
                }
                EventReporter.onEvent("pt_videoeditpage_clickok",map);
            }
        }
    }

    /**
     * Unless restoring, saves the outgoing video's interval into its entity before switching. An
     * invalid index returns after currentIndex has already changed, with scrolling unblocked and
     * seeking disabled.
     */
    public void selectImage(int index, boolean restore) {
        if (!restore) {
            saveCurrentInterval();
        }
        currentIndex = index;
        setScrollBlocked(true);
        seekChanged = false;
        if (!ListUtils.isValidIndex(imageInfos, currentIndex)) {
            return;
        }

        ImageInfo imageInfo = imageInfos.get(currentIndex);
        imagePath =  imageInfo.getImagePath();

        videoDuration = imageInfo.getDuration();
        VideoEditConstants.TimelinePosition position = VideoEditConstants.createPosition(videoDuration, VideoEditConstants.CROP_MODE);
        // For example, videoDuration 25000 and totalLength 10000 give pageCount 3: two full items
        // and one half-width item. An exact multiple leaves the last item with zero width.
        pageCount = (int) (videoDuration / position.totalLength) + 1;
        pixelsPerSegment = position.totalLength;

        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
            previewRecycler.requestLayout();
        }
        scrollToCurrentPosition();
        // Indexed without a bounds check, because loadImageInfos builds one entity per ImageInfo.
        VideoDurationEntity entity = durationEntities.get(currentIndex);
        updateTabsForDuration(videoDuration , entity.getCropDuration());

        // From here on the strip keeps the position set by scrollToCurrentPosition until a seek
        // begins or a tab is tapped.
        setScrollBlocked(false);
        // Posted to the seek view so that it runs after the current work on the UI thread, once
        // the refreshed strip and the new seek range have been processed.
        seekView.post(() -> applyDurationEntity(restore, entity));
    }

    /**
     * Puts padding item 0 at the seek view's range start minus the padding width; since item 0 is
     * exactly that wide, the first frame item starts at the value initVideoRange returns.
     */
    public void scrollToCurrentPosition() {
        if (seekView == null || previewRecycler == null) {
            return;
        }

        float offset = seekView.initVideoRange(videoDuration) - VideoEditConstants.PADDING_ITEM_WIDTH;

        LinearLayoutManager layoutManager = (LinearLayoutManager) previewRecycler.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(indexZero, (int) offset);
        }
    }

    /**
     * A strip at rest releases the seek view; dragging or settling tells the seek view that a seek
     * has started.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                seekView.release();
            } else {
                seekView.notifySeekStart();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onRecyclerScrolled(dx, dy);
        }
    };

    /**
     * Works out where the first frame item lies, snaps the strip's ends to the handles when
     * allowed, and derives how far the handles may move, then hands all of it to the seek view.
     */
    public void onRecyclerScrolled(int dx, int dy) {
        // 左右两端超出seek范围的距离，两端共用
        int edgeDistance = 0;
        // Without a visible strip edge, the left limit stays 0 and the right limit stays at the
        // default constant.
        int scrollLimitLeft = 0;
        int absoluteDistance = 0;

        int paddingWidth = VideoEditConstants.DEFAULT_RIGHT_LIMIT;
        int segmentWidth = VideoEditConstants.PREVIEW_ITEM_WIDTH;
        int scrollLimitRight = paddingWidth;

        int firstPosition;
        int rightPosition;
        View leftView;
        View rightView;

        LinearLayoutManager layoutManager = (LinearLayoutManager) previewRecycler.getLayoutManager();
        firstPosition = layoutManager.findFirstVisibleItemPosition();

        Logger2.debug("zbqScrollDistance", "firstPosition:" + firstPosition);

        // When position 0 is visible, item 1's left edge is read directly. Otherwise it is
        // extrapolated: first visible item 3 at left -40 with 100 px items gives -40 - 200 = -240.
        if (firstPosition == indexZero) {
            leftView = layoutManager.findViewByPosition(indexOne);
            if (leftView != null) {
                absoluteDistance = leftView.getLeft();
            }
        } else {
            View firstView = layoutManager.findViewByPosition(firstPosition);
            if (firstView != null) {
                absoluteDistance = firstView.getLeft() - (firstPosition - 1) * segmentWidth;
            }
        }


        Logger2.debug("zbqScrollDistance", "distances:" + absoluteDistance);

        leftView = layoutManager.findViewByPosition(indexOne);
        rightPosition = previewAdapter.getItemCount() - indexOne - indexOne; // 以ItemCount - 2 作为最后一个可见View的索引
        rightView = layoutManager.findViewByPosition(rightPosition);

        Logger2.debug("zbqScrollDistance", "rightPosition:" + rightPosition);

        // Left-side handling applies unless the right handle is being dragged, and only when item
        // 1's left edge is on screen.
        if (seekView.getAction() != VideoSeekView.Action.SEEKING_RIGHT) {
            if (leftView != null && leftView.getLeft() > indexZero) {
                if (seekView.getAction() == VideoSeekView.Action.SEEKING_LEFT
                        || (seekView.getAction() == VideoSeekView.Action.RELEASE && seekView.getMode() == VideoEditConstants.SeekMode.MODE_CENTER)) {
                    if (leftView.getLeft() >= seekView.getCurrentLeft()) {
                        if (!scrollBlocked) {
                            // Snaps item 1's left edge to the left handle so that the strip never
                            // starts right of it.
                            layoutManager.scrollToPositionWithOffset(indexOne, seekView.getCurrentLeft());

                            Logger2.debug("zbqScrollDistance", "offset:" + seekView.getCurrentLeft());

                        }
                    }
                }

                // Example: item 1 at 150 and handle at 120 give edgeDistance -30 and left limit
                // 120; the right limit then comes from the last frame item, if visible.
                scrollLimitLeft = leftView.getLeft();
                if (scrollLimitLeft > seekView.getCurrentLeft()) {
                    edgeDistance = seekView.getCurrentLeft() - scrollLimitLeft;
                    scrollLimitLeft = seekView.getCurrentLeft();

                    if (rightView != null && rightView.getRight() > indexZero) {
                        scrollLimitRight = rightView.getRight();
                    }
                }
            }
        }


        // Mirrors the left-side logic for the right handle and the last frame item.
        if (seekView.getAction() != VideoSeekView.Action.SEEKING_LEFT) {
            if (rightView != null && rightView.getRight() > indexZero) {
                if (seekView.getAction() == VideoSeekView.Action.SEEKING_RIGHT
                        || (seekView.getAction() == VideoSeekView.Action.RELEASE && seekView.getMode() == VideoEditConstants.SeekMode.MODE_CENTER)) {
                    if (rightView.getRight() <= seekView.getCurrentRight()) {
                        if (!scrollBlocked) {
                            Logger2.debug("zbqScrollDistance", "rightPosition:" + rightPosition + " , offset:" + (seekView.getCurrentRight() - rightView.getWidth()));

                            layoutManager.scrollToPositionWithOffset(rightPosition, seekView.getCurrentRight() - rightView.getWidth());
                        }
                    }
                }

                // Runs only when the left side recorded no overshoot, so one shared edgeDistance
                // serves both ends. Example: item right edge 600 and handle at 640 give
                // edgeDistance 40 and right limit 640.
                if (edgeDistance == 0) {
                    scrollLimitRight = rightView.getRight();
                    if (scrollLimitRight < seekView.getCurrentRight()) {
                        edgeDistance = seekView.getCurrentRight() - scrollLimitRight;
                        scrollLimitRight = seekView.getCurrentRight();
                    }
                }
            }
        }

        // The overshoot shifts the limit on the side the strip is moving toward, and also the
        // start offset below.
        if (dx > 0) {
            scrollLimitLeft += edgeDistance;
        }

        if (dx < 0) {
            scrollLimitRight += edgeDistance;
        }

        absoluteDistance += edgeDistance;

        // The offset and limits are set before scrollBy, so the handles move within the updated
        // bounds.
        seekView.setStartOffset(absoluteDistance);
        seekView.setLimits(scrollLimitLeft, scrollLimitRight);
        seekView.scrollBy(dx);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        VideoDurationEntity entity = getCurrentEntity();
        if (viewId == R.id.tv_ten_seconds) {
            if (tenSecondsTab.getBackground() != null) {
                return;
            }
            setScrollBlocked(true);

            setTabSelected(tenSecondsTab, true);
            setTabSelected(fifteenSecondsTab, false);
            setTabSelected(twentySecondsTab, false);
            setTabSelected(originalSecondsTab, false);
            seekView.seekToTime(10000L);
            EventReporter.onEvent("pt_videoeditpage_tabclick", "分类", "10秒");
            if(entity != null){
                entity.cropmodel = 0;
            }
        } else if (viewId == R.id.tv_fiften_seconds) {
            if (fifteenSecondsTab.getBackground() != null) {
                return;
            }
            setScrollBlocked(true);

            setTabSelected(tenSecondsTab, false);
            setTabSelected(fifteenSecondsTab, true);
            setTabSelected(twentySecondsTab, false);
            setTabSelected(originalSecondsTab, false);
            seekView.seekToTime(15000L);
            EventReporter.onEvent("pt_videoeditpage_tabclick", "分类", "15秒");
            if(entity != null){
                entity.cropmodel = 1;
            }
        } else if (viewId == R.id.tv_twenty_seconds) {
            if (twentySecondsTab.getBackground() != null) {
                return;
            }
            setScrollBlocked(true);

            setTabSelected(tenSecondsTab, false);
            setTabSelected(fifteenSecondsTab, false);
            setTabSelected(twentySecondsTab, true);
            setTabSelected(originalSecondsTab, false);
            seekView.seekToTime(20000L);
            EventReporter.onEvent("pt_videoeditpage_tabclick", "分类", "20秒");
            if(entity != null){
                entity.cropmodel = 2;
            }
        } else if (viewId == R.id.tv_original_seconds) {
            if (originalSecondsTab.getBackground() != null) {
                return;
            }
            setScrollBlocked(true);

            setTabSelected(tenSecondsTab, false);
            setTabSelected(fifteenSecondsTab, false);
            setTabSelected(twentySecondsTab, false);
            setTabSelected(originalSecondsTab, true);
            seekView.seekToTime(videoDuration);
            EventReporter.onEvent("pt_videoeditpage_tabclick", "分类", "原始");
            if(entity != null){
                entity.cropmodel = 3;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must come before loadImageInfos, because selecting the first video needs the
        // views and the adapter.
        View view = inflater.inflate(R.layout.meitu_puzzle__video_seek_fragment, null, false);
        initViews(view);
        loadImageInfos();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared frame loader used by onBindViewHolder.
        VideoFrameLoader.getInstance().release();
    }

    /**
     * Copies the seek view's current interval, as [start, end], into the current entity; does
     * nothing before the views exist or when the index is out of range.
     */
    public void saveCurrentInterval() {
        if (seekView != null && currentIndex < durationEntities.size()) {
            VideoDurationEntity currentEntity = durationEntities.get(currentIndex);

            currentEntity.startTime = seekView.getVideoInterval()[0];
            currentEntity.endTime = seekView.getVideoInterval()[1];
        }
    }

    private class PreviewViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cached in onCreateViewHolder so that binding does not look it up again.
         */
        private ImageView imageView;

        public PreviewViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PreviewAdapter extends RecyclerView.Adapter<PreviewViewHolder> {
        /**
         * Width of the partial last item, also passed to the loader as its clip width.
         */
        private int lastWidth = 0;

        @Override
        public int getItemCount() {
            return pageCount + indexTwo;
        }

        @Override
        public int getItemViewType(int position) {
            final int itemCount = getItemCount() - indexOne - indexOne; // 以ItemCount - 2 作为最后一个可见View的索引
            if (position == itemCount) {
                return 2;
            }

            // With pageCount 3 (5 items), the types are 0, 1, 1, 2, 0: both ends are padding, and
            // position count - 2 is the partial last item.
            position += indexOne;
            return (position > indexOne && position <= itemCount + indexOne) ? 1 : 0;
        }

        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = View.inflate(parent.getContext(), R.layout.meitu_puzzle__item_video_preview, null);

            PreviewViewHolder holder = new PreviewViewHolder(layout);
            holder.imageView = layout.findViewById(R.id.image);

            return holder;
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, int position) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();

            // Padding items get the padding width, a transparent background and no frame.
            if (holder.getItemViewType() == indexZero) {
                params.width = VideoEditConstants.PADDING_ITEM_WIDTH;
                holder.imageView.setBackgroundColor(0x00000000);
                holder.imageView.requestLayout();
                return;
            }

            float time = 0;
            if (holder.getItemViewType() == 2) {
                // 把position转成最后剩余毫秒数等比缩放到item宽度上
                final float rate = ((float) (videoDuration - (pageCount - 1) * pixelsPerSegment)) / pixelsPerSegment;
                lastWidth = (int) (itemWidth * rate);
                params.width = lastWidth;
                time = (position - indexOne) * pixelsPerSegment + (pixelsPerSegment * rate);
                holder.imageView.requestLayout();
            } else {
                params.width = itemWidth;
                // A full item at position p shows the frame at p × the milliseconds per item, for
                // example 10000 and 20000 for positions 1 and 2.
                time = position * pixelsPerSegment;
                holder.imageView.requestLayout();
            }

            Logger2.debug("zbqTime",time+"");

            int width = 0;
            // For videos under 3500 ms, every requested frame time is moved 100 ms earlier.
            if (videoDuration < 3500) {
                time = time - 100;
            }
            // Full items pass width 0 to the loader; only the partial item passes its scaled
            // width.
            holder.imageView.setTag(time);
            boolean enableClip = (holder.getItemViewType() == 2);

            if (enableClip) {
                width = lastWidth;
            }

            VideoFrameLoader.getInstance().loadFrame(holder.imageView, imagePath, time, width);
        }
    }
}
