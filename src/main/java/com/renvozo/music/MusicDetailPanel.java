/*
 * Runs a paged music picker in which each ViewPager page is a RecyclerView listing one category's
 * songs, and each row can be previewed, cropped to a start offset and applied. Category data
 * arrives through the MusicListLoader callbacks. Apply and select requests made before that data
 * exists are parked in pending fields and replayed from onMusicLoaded. Two songs are tracked:
 * selectedItem is the one being previewed, and confirmedItem is the one applied or auto-selected,
 * with selectedPageIndex and selectedPosition marking where it sits. Player callbacks update row
 * icons and send preview events, and applying an online song first downloads it through
 * MusicDownloader. Rows that scroll into view are collected and later reported in one batch by
 * reportVisibleItems.
 */
package com.renvozo.music;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.requests.MusicApi2;

import clickutil.RapidActionGuard;

import display.DensityUtils;

import frame.GlideRequestsFactory;

import toast.ToastUtil;

/**
 * 音乐详情面板
 */
public class MusicDetailPanel implements MusicListLoader.MusicListCallback {
    /**
     * Shared by every instance and computed lazily in scrollToShowBelow; zero means it has not
     * been computed yet.
     */
    private static int bottomMargin;
    /**
     * Set only when the callback passed to the constructor is a MusicSelectFragment; drag-finish,
     * apply, download-loading and delayed-scroll paths call it directly, so they need that case.
     */
    private MusicSelectFragment fragment;
    private ViewPager pager;
    /**
     * The page list the ViewPager last reported through setPrimaryItem; null until the first page
     * is set, in which case getAdapter returns null.
     */
    private RecyclerView currentList = null;
    private DetailCallback callback;
    /**
     * Replaced as a whole on each onMusicLoaded; index i here is pager page i.
     */
    private List<SubCategoryMusic> categories; // 音乐列表
    /**
     * Searched before categories by findEntityById.
     */
    private SubCategoryMusic defaultCategory; // 默认分类


    private MusicPlayController player;
    /**
     * Milliseconds; it is the preview window length in onProgress and is passed to
     * player.setSourceId before each playback.
     */
    private int videoDuration;
    private int themeType;
    private int accentColor;
    // 待上报曝光的音乐
    private List<MusicItemEntity> reportedItems = new ArrayList<>();
    /**
     * The order of the two signals does not matter: whichever arrives second sees 3 and triggers
     * the refresh.
     */
    private int pendingRefreshFlags; // bit0: onPageSelected 已触发，bit1: setPrimaryItem 切换了页面，两者都到齐后才刷新
    /**
     * Sends play reports, with code 4 from onPlayUrl and code 5 after a download succeeds.
     */
    private MusicApi2 reporter = new MusicApi2();

    /**
     * Also set by onLoadFailed, so after a failed load requestApplySelection applies at once
     * instead of waiting for data.
     */
    private boolean dataLoaded; // 数据是否已加载（用于判断应用选择的时序）
    private boolean pendingApply; // 是否有待处理的应用选择请求
    private long pendingMaterialId; // 待应用选择的 materialId
    /**
     * Converted in applyPendingSelection by multiplying by 1000, so 2.5 becomes 2500 ms.
     */
    private float pendingStartSeconds; // 待应用选择的起始时间（秒）
    
    /**
     * Set only when selectMaterialById runs before categories exist; 0 means nothing is waiting,
     * and onMusicLoaded replays and zeroes it.
     */
    private long pendingSelectTid; // 待选中的音乐 materialId
    private long pendingSelectLastStartTime; // 待设置的起始时间（毫秒）
    
    @Nullable
    private MusicDownloader.DownloadCallback pendingCallback; // 外部下载回调
    /**
     * Read from resources only when the callback is the fragment; otherwise it stays null and
     * updateTimeLabel shows the bare time.
     */
    private String startTimePrefix;
    private int overlayColor;
    private int selectedColor;
    private int normalTitleColor;
    private int unselectedTextColor;

    /**
     * The host is told when a song is applied, asked for the source name used in every event, told
     * of a network load failure before any data exists, and told before each new preview starts.
     */
    public interface DetailCallback {
        void onMusicApplied(MusicItemEntity item);
        String getSourceName();
        void onLoadFailed();
        void onPlaybackReset();
    }

    /**
     * The type argument only tunes setup: 2 applies the fragment's default volume (a percentage
     * divided by 100), and 5 or 6 skip the progress listener, so the crop dot never follows
     * playback for those types.
     */
    public MusicDetailPanel(DetailCallback callback, ViewPager pager, int videoDuration, int themeType, int type, MusicPlayController player) {
        this.callback = callback;
        if (callback instanceof MusicSelectFragment) {
            this.fragment = (MusicSelectFragment) callback;
            this.startTimePrefix = fragment.getString(R.string.meitu_music_select_detail_start_time);
        }
        this.themeType = themeType;
        // -1 in both index fields means no confirmed song.
        this.selectedPageIndex = -1;
        this.selectedPosition = -1;
        this.unselectedTextColor = Color.parseColor("#a0a3a6");
        this.normalTitleColor = Color.parseColor("#2c2e30");
        this.selectedColor = Color.parseColor("#FF3960");  // 默认的红色
        this.overlayColor = Color.parseColor("#80ffffff");
        this.accentColor = Color.parseColor("#45d9fc");  //制定主色调
        // Pixel width of the crop track, the screen's short side minus 32dp; every time-to-pixel
        // conversion in this class multiplies or divides by it.
        this.trackWidth = ScreenInfo.getInstance().getShortSide() - DensityUtils.dipToPx(16 * 2);
        this.player = player;
        // Registered before anything can play, so pause, resume, change and failure events always
        // reach this panel.
        this.player.setListener(playControllerListener);

        if (type == 2) {
            this.player.setVolume(MusicSelectFragment.defaultMusicVolume / 100f);
        }
        this.videoDuration = videoDuration;
        this.pager = pager;
        // With categories still null, getCount returns 0 and no pages exist until onMusicLoaded
        // notifies the adapter.
        this.pager.setAdapter(pagerAdapter);
        this.pager.addOnPageChangeListener(pageChangeListener);

        if (type != 5 && type != 6) {
            this.player.setPlayerListener(playerProgressListener);
        }

    }

    // 把已确认音乐的滚动偏移还原为其起始时间
    private void syncScrollStart() {
        // Called from restoreSelection, so a drag that was never applied is dropped and the crop
        // view shows the saved start again.
        if (confirmedItem != null) {
            confirmedItem.setScrollStartTime(confirmedItem.getStartTime());
        }
    }

    /**
     * Rebuilds the current page's rows only after both page-change signals have arrived (flags
     * equal 3) and then clears them; one signal on its own stays stored until the other comes.
     */
    private void refreshAdapterIfNeeded() {
        if (pendingRefreshFlags == 3) {
            if (currentList != null) {
                currentList.getAdapter().notifyDataSetChanged();
            }
            pendingRefreshFlags = 0;
        }
    }

    /*页面切换回调*/
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // pager.getCurrentItem() already returns the new position here, so the event carries
            // the newly chosen category.
            reportCategoryChoice();
            collectVisibleItems();

            // Bit 1 of the refresh handshake; setPrimaryItem supplies bit 2.
            pendingRefreshFlags |= 1;
            refreshAdapterIfNeeded();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 播放进度回调
     *
     */
    private MusicSelectMediaPlayer.ProgressListener playerProgressListener = new MusicSelectMediaPlayer.ProgressListener() {
        // Acts only while the adapter's playing flag is set (the crop panel is open) and a song is
        // previewed; while the user drags, the dot is left alone so it does not fight the finger.
        @Override
        public void onProgress(long progress) {
            if (getAdapter().playing && selectedItem != null) {
                //拖动时不更新
                if (dragging) {
                    return;
                }
                //如果超过了视频时长，再播放一次
                if (progress > selectedItem.getScrollStartTime() + videoDuration) {
                    // Loops the preview over the part the video will use: with a scroll start of
                    // 10000 ms and a videoDuration of 15000 ms, progress 25001 seeks back.
                    player.seekToLastPosition();
                }
                //根据播放进度更新拖动条位置
                if (currentHolder != null) {
                    // Maps playback time to track pixels, with getDuration in seconds: 30000 ms of
                    // a 120 s song on a 900 px track gives a dot at 225 px.
                    int dotPosition = (int) (progress * trackWidth / (selectedItem.getDuration() * 1000f));
                    currentHolder.cropRangeView.setDotPosition(dotPosition);
                }
            }
        }
    };

    private MusicPlayController.PlaybackCallback playControllerListener = new MusicPlayController.PlaybackCallback() {
        @Override
        public void onPlayUrl(String playUrl) {
            // Null when the previewed song is not on the current page, and then no event is sent.
            MusicItemEntity entity = getCurrentEntity();
            if (entity == null) {
                return;
            }
            // One-shot flag set by scheduleScrollToSelected before an automatic restart, so
            // restored playback is not counted as a user preview.
            if (suppressTryReport) {
                suppressTryReport = false;
                return;
            }

            //如果是用户导入，则不上报试听
            if (entity.isUserVoice()) {
                return;
            }

            HashMap<String, String> map = new HashMap<>(16);
            map.put("\u97f3\u4e50", String.valueOf(entity.getMaterialId()));
            // The category id comes from the page being shown, not from the song's own
            // sub-category.
            map.put("\u5206\u7c7b", String.valueOf(categories.get(pager.getCurrentItem()).getSub_category_id()));
            map.put("\u7c7b\u578b", String.valueOf(entity.getSource()));
            map.put("\u6765\u6e90", callback.getSourceName());
            EventReporter.onEvent("music_try", map);

            //上报播放事件
            reporter.reportPlay(entity.getTid(), 4, entity.getSource());
        }

        @Override
        public void onPaused() {
            // Only the selected row's icon is redrawn, so the crop panel and scroll position are
            // not rebound.
            getAdapter().loading = false;
            if (selectedItem != null) {
                selectedItem.setPlaying(false);
            }
            refreshPlayIcon();
        }

        @Override
        public void onResumed() {
            getAdapter().loading = true;
            if (selectedItem != null) {
                selectedItem.setPlaying(true);
            }
            refreshPlayIcon();
        }

        @Override
        public void onMusicChanged() {
            // A new track is starting: playing is cleared so rebinding closes any open crop panel,
            // while the song is marked playing so its row shows the pause icon.
            DetailAdapter adapter = getAdapter();
            adapter.loading = true;
            adapter.playing = false;
            if (selectedItem != null) {
                selectedItem.setPlaying(true);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFinished() {

        }


        @Override
        public void onPlayFailed() {
            // Clears the row selection and the previewed song and redraws the page, leaving
            // nothing highlighted.
            stopPlayback(true);
        }
    };

    /**
     * Set by setAutoSelected, selectMaterialById, applyItem and the delayed scroll; the
     * hide-use-button rule and click start positions compare against it.
     */
    protected MusicItemEntity confirmedItem; // 已确认（应用/初始化）的音乐
    protected MusicItemEntity selectedItem; // 当前正在播放/试听的音乐

    /**
     * Read and reset in onPlayUrl; set true only on the applySelection path of
     * scheduleScrollToSelected.
     */
    private boolean suppressTryReport;

    /**
     * The row whose crop panel is open, set by bindCropState when it shows the panel and cleared
     * when it hides it or a different song is tapped; onProgress and drag labels write to it.
     */
    private DetailViewHolder currentHolder;
    private MusicCropDragView.UserScrollListener cropScrollListener = new MusicCropDragView.UserScrollListener() {
        @Override
        public void onScrollChanged(int scrollX) {
            //防止未加载出来刚播放就崩拉
            if (currentHolder == null || selectedItem == null) {
                return;
            }
            // While true, onProgress skips dot updates; onScrollFinished clears it.
            dragging = true;
            // Pixels to milliseconds in long math: 300 px of a 120 s song on a 900 px track gives
            // 40000 ms, shown as 00:40.
            long scrollTime = (long) scrollX * (long) (selectedItem.getDuration() * 1000f) / trackWidth;
            updateTimeLabel(scrollTime, currentHolder.timeText);
        }

        @Override
        public void onScrollFinished(int scrollX) {
            dragging = false;
            if (player != null) {
                // millisToFraction turns pixels into seconds, so the same 300 px gives 40 s, times
                // 1000 is 40000 ms, which matches the live label.
                long scrollTime = (long) (millisToFraction(scrollX) * 1000);
                if (selectedItem != null) {
                    selectedItem.setScrollStartTime(scrollTime);
                }
                // The new offset is stored on the song first, so a later tap on the same row or
                // applyItem with the panel open uses it.
                player.seekAndResume(scrollTime);
                fragment.onTimeChanged(scrollTime);
            }
        }
    };


    private int trackWidth;
    private boolean dragging;

    /**
     * Pages are RecyclerViews kept in a pool (recycledLists), so switching categories reuses lists
     * instead of building new ones.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pooled lists keep their old adapter contents until instantiateItem reloads them.
            if (object instanceof RecyclerView) {
                RecyclerView view = (RecyclerView) object;
                container.removeView(view);
                recycledLists.add(view);
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            // Zero before the first load, so the pager shows no pages.
            if (categories == null) {
                return 0;
            }
            return categories.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getName();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A pooled list has its own DetailAdapter, which is given this category's song list
            // directly (the same list object, so edits to it show on the next notify).
            RecyclerView view = obtainPageRecycler(container);
            DetailAdapter adapter = (DetailAdapter) view.getAdapter();
            adapter.setItems(categories.get(position).getMusicItemEntities());

            // A pooled list may carry another page's row index; resetting to -1 makes rows derive
            // selection from selectedItem alone.
            adapter.setSelectedIndex(-1);

            container.addView(view);
            adapter.notifyDataSetChanged();

            return view;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only a real page change stops the preview, and it keeps selectedItem so the
            // highlight returns when the user goes back; the very first call (currentList null)
            // sets no flag.
            if (currentList != object && currentList != null) {
                stopPlayback(false);
                pendingRefreshFlags |= 2;
            }
            currentList = (RecyclerView) object;
            refreshAdapterIfNeeded();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are the RecyclerViews themselves, so the page object and its view are the same
            // instance.
            return object == view;
        }
    };

    /**
     * Null until the first page becomes primary; callers such as clearPlayingState and
     * restoreSelection check for that.
     */
    public DetailAdapter getAdapter() {
        if (currentList == null) {
            return null;
        }
        return ((DetailAdapter) currentList.getAdapter());
    }

    /**
     * 获取当前播放(或选中)的歌曲
     *
     * @return MusicItemEntity
     */
    public MusicItemEntity getCurrentEntity() {
        // Returns the row on the current page equal to selectedItem, or null when the previewed
        // song is not on this page.
        return ((DetailAdapter) currentList.getAdapter()).getPlayingItem();
    }

    /**
     * Searches the current page by equality with selectedItem only; unlike
     * DetailAdapter.findSelectedPosition it ignores the stored row index, and returns -1 when
     * absent.
     */
    public int findSelectedPosition() {
        DetailAdapter adapter = (DetailAdapter) currentList.getAdapter();
        List<MusicItemEntity> entities = adapter.items;
        for (int i = 0; i < entities.size(); i++) {
            MusicItemEntity entity = entities.get(i);
            if (isSelectedItem(entity)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isPlayingItem(MusicItemEntity entity) {
        // Stricter than isSelectedItem: the previewed song must also be flagged playing, which
        // picks the pause icon.
        return selectedItem != null && selectedItem.equals(entity) && selectedItem.isPlaying();
    }

    private boolean isSelectedItem(MusicItemEntity entity) {
        return selectedItem != null && selectedItem.equals(entity);
    }

    private boolean isPendingSelection(MusicItemEntity item) {
        // True for the row that is already confirmed; bindUseVisibility uses it to hide the apply
        // button.
        return item != null && confirmedItem != null && item.equals(confirmedItem);
    }

    /**
     * Selecting the item's row on the first page (row 0 when it is not there yet) matches
     * applyPendingSelection, which places the item in the first category.
     */
    private void setAutoSelected(MusicItemEntity item) {
        selectedPageIndex = 0;
        selectedPosition = categories != null && !categories.isEmpty() ? Math.max(0, categories.get(0).getMusicItemEntities().indexOf(item)) : 0;
        // Only confirmedItem changes here; selectedItem and playback are untouched, so
        // auto-selection never starts a preview.
        confirmedItem = item;
        // 自动选中的认为是默认选中而非用户主动选中
        confirmedItem.setUserSelectedMusic(false);
    }
    /**
     * Returns "00:00" for zero or negative input. 125000 ms gives 125 s, so m is 2 and s is 5,
     * producing "02:05"; minutes are not capped, so 6000000 ms gives "100:00". With needTransform
     * the input goes through millisToFraction and is treated as pixels.
     */
    private String formatTime(long millisTime, boolean needTransform) {
        if (millisTime <= 0) {
            return "00:00";
        }
        float seconds;
        if (needTransform) {
            seconds = millisToFraction(millisTime);
        } else {
            seconds = millisTime / 1000f;
        }
        int s = (int) (seconds % 60);
        int m = (int) (seconds / 60);

        StringBuilder sb = new StringBuilder();
        if (m == 0) {
            sb.append("00");
        } else if (m < 10) {
            sb.append(0).append(m);
        } else {
            sb.append(m);
        }
        sb.append(":");
        if (s == 0) {
            sb.append("00");
        } else if (s < 10) {
            sb.append(0).append(s);
        } else {
            sb.append(s);
        }
        return sb.toString();
    }


    /**
     * Adds each song in the visible range to reportedItems at most once (contains uses equals), so
     * repeated scrolling does not double-count before reportVisibleItems drains the list.
     */
    public void collectVisibleItems() {
        if (currentList == null) {
            return;
        }

        LinearLayoutManager lm = (LinearLayoutManager) currentList.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        // -1 means no rows are laid out yet, for example on a page just attached.
        if (first == -1 || last == -1) {
            return;
        }
        DetailAdapter adapter = getAdapter();
        List<MusicItemEntity> entities = adapter.items;
        for (int i = first; i <= last; i++) {
            // Guards against layout positions that run past the adapter's list after a data
            // change.
            if (entities.size() > i) {
                MusicItemEntity item = entities.get(i);
                if (!reportedItems.contains(item)) {
                    reportedItems.add(item);
                }
            }
        }

    }
    /**
     * Needs a current page. With clearItem false, selectedItem survives, so the highlight can
     * return; with true, the song is forgotten and the page redrawn.
     */
    public void stopPlayback(boolean clearItem) {
        DetailAdapter adapter = getAdapter();
        adapter.setSelectedIndex(-1);
        adapter.loading = false;
        adapter.playing = false;
        if (clearItem) {
            selectedItem = null;
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Rebinds only the play icon of the selected row, and only if its holder is attached; when the
     * previewed song is not on this page the search gives -1, no holder is found and nothing
     * changes.
     */
    public void refreshPlayIcon() {
        int position = findSelectedPosition();
        RecyclerView.ViewHolder vh = currentList.findViewHolderForAdapterPosition(position);
        if (vh instanceof DetailViewHolder) {
            bindPlayIcon((DetailViewHolder) vh, isPlayingItem(getAdapter().getPlayingItem()));
        }
    }

    /**
     * No-op base, so anonymous download listeners override only the callbacks they care about.
     */
    public abstract static class EmptyDownloadListener implements MusicDownloader.DownloadCallback {
        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onDownloadProgress(MusicItemEntity item, int loaded) {

        }

        @Override
        public void onDownloadError(boolean networkError) {

        }

        @Override
        public void onDownloadSuccess(MusicItemEntity item) {

        }
    }

    private List<RecyclerView> recycledLists = new ArrayList<>();
    /**
     * Takes the oldest pooled list when one exists; otherwise builds a vertical list with its own
     * DetailAdapter and the shared scroll listener.
     */
    private RecyclerView obtainPageRecycler(ViewGroup container) {
        if (!recycledLists.isEmpty()) {
            return recycledLists.remove(0);
        } else {
            RecyclerView view = new RecyclerView(container.getContext());
            // Fixed page height of 230 + 151 + 22 = 403dp.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(230 + 151 + (float) 22)));
            view.setLayoutManager(new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false));
            view.setAdapter(new DetailAdapter());
            view.addOnScrollListener(scrollListener);
            return view;
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Collecting only when scrolling stops avoids rescanning on every frame of a fling.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                collectVisibleItems();
            }
        }
    };

    /**
     * 设置视频时长
     * 滚动数据根据时长进行变更
     *
     * @param videoDuration 毫秒
     */
    public void setVideoDurationMs(long videoDuration) {
        //最小3000毫秒
        this.videoDuration = (int) Math.max(videoDuration, 3000L);
    }

    /**
     * False when nothing is previewed; otherwise applyMusic's result, which is true even when a
     * download has only just started.
     */
    public boolean applyCurrentItem() {
        if (selectedItem != null) {
            return applyMusic(selectedItem);
        } else {
            return false;
        }
    }

    /**
     * Walks up the parent chain to the enclosing list; the view must sit inside a RecyclerView.
     */
    private RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        return findRecyclerView((View) view.getParent());
    }

    /**
     * 上报分类切换
     */
    private void reportCategoryChoice() {
        // Nothing is reported before categories load.
        if (categories == null || categories.isEmpty()) {
            return;
        }
        HashMap<String, String> map = new HashMap<>(2);
        map.put("\u5206\u7c7b", String.valueOf(categories.get(pager.getCurrentItem()).getSub_category_id()));
        map.put("\u6765\u6e90", callback.getSourceName());
        //上报分类点击事件
        EventReporter.onEvent("music_tab_choice", map);
    }




    @Override
    public void onMusicLoaded(List<SubCategoryMusic> list, boolean useCache) {

        // Notifying the pager adapter makes the page count and titles follow the new list.
        categories = list;
        //每次来数据更新列表
        pager.getAdapter().notifyDataSetChanged();
        dataLoaded = true;

        // A pending apply takes precedence; when both are waiting, the pending select id is left
        // in place for a later load.
        if (pendingApply) {
            pendingApply = false;
            applyPendingSelection();
        } else if (pendingSelectTid > 0) {
            // 如果存在待选中的音乐，则选中它
            selectMaterialById(pendingSelectTid, pendingSelectLastStartTime);
            pendingSelectTid = 0;
            pendingSelectLastStartTime = 0;
            // needsRefresh is true when scheduleScrollToSelected ran earlier and restoreSelection
            // has not reset it since.
            if (needsRefresh) {
                scheduleScrollToSelected(true);
            }
        }
    }

    /**
     * 清掉默认的占位条目
     *
     * @param clearSelection 是否连已保存的选中一起清
     */
    public boolean clearPlaceholderItem(boolean clearSelection) {
        // Scans only the first category and removes at most one song, the first whose sub-category
        // id equals the fixed value or whose type is non-zero. Returns true only when the
        // selection was cleared.
        if (categories == null || categories.isEmpty()) {
            return false;
        }
        SubCategoryMusic category = categories.get(0);
        MusicItemEntity toDelete = null;
        List<MusicItemEntity> datas = category.getMusicItemEntities();
        for (MusicItemEntity data : datas) {
            if (data.getSubCaterogyId() == 2501100 || data.getType() != 0) {
                toDelete = data;
                break;
            }
        }
        if (null != toDelete) {
            datas.remove(toDelete);
        }

        // Forced clearing drops the confirmed song whether the user or the code chose it.
        if (clearSelection) {
            clearSelection();
            return true;
        }

        //否则只有当已选中的背景音乐是自动选中的时候才清
        if (confirmedItem == null) {
            return false;
        }
        // Auto-selected songs (setAutoSelected marks them as not user-selected) are cleared, but a
        // song the user applied is kept.
        if (!confirmedItem.isUserSelectedMusic()) {
            clearSelection();
            return true;
        }
        return false;
    }

    /**
     * 清理选中
     */
    private void clearSelection() {
        // Unlike clearPlayingState, this leaves selectedItem and the page's adapter untouched.
        confirmedItem = null;
        selectedPosition = -1;
        selectedPageIndex = -1;
    }

    @Override
    public void onDefaultMusic(SubCategoryMusic defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    /**
     * Full reset of both the previewed and the confirmed song plus the row index, and a redraw of
     * the current page if one exists.
     */
    public void clearPlayingState() {
        if (selectedItem != null) {
            selectedItem.setPlaying(false);
            selectedItem = null;
        }
        confirmedItem = null;
        selectedPageIndex = -1;
        selectedPosition = -1;
        DetailAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setSelectedIndex(-1);
            adapter.playing = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFailed(ResponseBean responseBean) {
        // Network errors always show a toast, but the host is told only when no categories were
        // ever loaded; other failures show the server message if there is one.
        if (responseBean.isNetworkError()) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            if (callback != null && this.categories == null) {
                callback.onLoadFailed();
            }
        } else {
            String msg = responseBean.getMsg();
            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showShortToast(msg);
            }
        }
        // Marked loaded even on failure, so later requestApplySelection calls run at once against
        // defaultCategory and whatever categories holds.
        dataLoaded = true;
    }

    /**
     * Page and row of confirmedItem; -1 when nothing is confirmed.
     */
    private int selectedPageIndex;
    private int selectedPosition;

    /**
     * Assigned only inside scheduleScrollToSelected, so only the first call delays visible-row
     * collection by 50 ms and later calls collect at once.
     */
    private boolean scrollScheduled;
    /**
     * Tells onMusicLoaded to rerun scheduleScrollToSelected after a delayed select;
     * restoreSelection resets it.
     */
    private boolean needsRefresh;

    /**
     * Ties downloads to the fragment's lifecycle and its loading overlay.
     */
    private MusicDownloader.DownloadOwner lifecycleHost = new MusicDownloader.DownloadOwner() {
        @Override
        public void showLoading() {
            fragment.showLoading();
        }

        @Override
        public void hideLoading() {
            fragment.hideLoading();
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return fragment.getLifecycle();
        }
    };

    /**
     * Used by applyPendingSelection; it relays events to pendingCallback and finishes the
     * auto-selection on success.
     */
    private MusicDownloader.DownloadCallback downloadListener = new MusicDownloader.DownloadCallback() {
        @Override
        public void onDownloadStart() {
            if (pendingCallback != null) {
                pendingCallback.onDownloadStart();
            }
        }

        @Override
        public void onDownloadProgress(MusicItemEntity item, int loaded) {
            if (pendingCallback != null) {
                pendingCallback.onDownloadProgress(item, loaded);
            }
        }

        @Override
        public void onDownloadError(boolean networkError) {
            // Network errors always show a toast; other errors show one only when no external
            // callback exists to handle them.
            if (networkError) {
                ToastUtil.showResToast(R.string.feedback_error_network);
            } else {
                if (pendingCallback == null) {
                    ToastUtil.showResToast(R.string.material_download_failed);
                }
            }
            if (pendingCallback != null) {
                pendingCallback.onDownloadError(networkError);
            }
        }

        @Override
        public void onDownloadSuccess(MusicItemEntity item) {
            // The downloaded song is stamped with the current video length and auto-selected
            // before the external callback sees it.
            item.setVideoDuration(videoDuration);
            setAutoSelected(item);
            if (pendingCallback != null) {
                pendingCallback.onDownloadSuccess(item);
            }

            // 上报音乐播放
            reporter.reportPlay(item.getTid(), 5, item.getSource());
        }
    };

    /**
     * Before data exists, the request is only stored. Afterwards the first song with this material
     * id, searching categories in order, is confirmed, its page shown and its start set, without
     * starting playback; no match changes nothing.
     */
    public void selectMaterialById(long tid, long lastPosition) {
        if(null == categories || categories.isEmpty())
        {
            pendingSelectTid = tid;
            pendingSelectLastStartTime = lastPosition;
        }else {
            for (int i = 0; i < categories.size(); i++) {
                List<MusicItemEntity> musics = categories.get(i).getMusicItemEntities();
                for (int j = 0; j < musics.size(); j++) {
                    if (musics.get(j).getMaterialId() == tid) {
                        pager.setCurrentItem(i);
                        this.selectedPageIndex = i;
                        this.selectedPosition = j;
                        // lastPosition is in milliseconds and becomes both the applied start and
                        // the crop offset.
                        musics.get(j).setStartTime(lastPosition);
                        musics.get(j).setScrollStartTime(lastPosition);
                        confirmedItem = musics.get(j);
                        return;
                    }
                }
            }
        }

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public List<SubCategoryMusic> getCategories() {
        return categories;
    }

    /**
     * If the confirmed song is on another page, that page is shown without animation; otherwise,
     * on a loaded page, pending exposures are sent and the crop offset is reset to the saved
     * start. In both cases the previewed song is marked not playing.
     */
    public void restoreSelection() {
        needsRefresh = false;
        if (selectedPageIndex >= 0 && selectedPageIndex != pager.getCurrentItem()) {
            pager.setCurrentItem(selectedPageIndex, false);
        } else {
            if (getAdapter() == null) {
                return;
            }
            reportVisibleItems();
            // 恢复时将偏移同步到已保存的选择，不改动已保存的 startTime
            syncScrollStart();
        }

        //重置播放状态
        if (selectedItem != null) {
            selectedItem.setPlaying(false);
        }
    }

   /**
    * After 50 ms, scrolls the current page to selectedPosition and highlights that row. With
    * applySelection false, the row becomes both previewed and confirmed without playing. With
    * true, it plays from its saved start and the preview event is suppressed. With no stored
    * position, the page is just redrawn.
    */
   public void scheduleScrollToSelected(boolean applySelection) {
       needsRefresh = true;
       if (!scrollScheduled) {
           scrollScheduled = true;
           new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
               @Override
               public void run() {
                   collectVisibleItems();
               }
           }, 50);
       } else {
           collectVisibleItems();
       }
       // The position is checked now and again when the task runs, because it may be cleared
       // during the delay.
       if (selectedPosition >= 0) {
           new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
               @Override
               public void run() {
                   if (selectedPosition < 0) {
                       return;
                   }
                   if (currentList == null) {
                       return;
                   }
                   // Skips the restore when the fragment is hidden by the time the task runs.
                   if (!fragment.isVisible()) {
                       return;
                   }
                   // The row index is applied to whichever page is current when the task runs.
                   currentList.scrollToPosition(selectedPosition);
                   DetailAdapter adapter = getAdapter();
                   adapter.setSelectedIndex(selectedPosition);
                   if (!applySelection) {
                       selectedItem = adapter.items.get(selectedPosition);
                       confirmedItem = selectedItem;
                       adapter.playing = false;
                       adapter.notifyDataSetChanged();
                       // No playback starts on this path, so the flag is left clear for the next
                       // real preview.
                       suppressTryReport = false;
                       return;
                   }


                   // 选中并从保存的起始时间开始播放
                   selectedItem = adapter.items.get(selectedPosition);
                   adapter.playing = false;
                   adapter.notifyDataSetChanged();
                   // Set before startPlayback so the onPlayUrl that follows skips its preview
                   // event and resets the flag.
                   suppressTryReport = true;
                   player.setSourceId(videoDuration);
                   player.startPlayback(selectedItem, selectedItem.getStartTime());
                   if (callback != null) {
                       callback.onPlaybackReset();
                   }

               }
           }, 50);
       } else if(currentList!=null) {
           // Nothing is selected, so the page is only redrawn.
           getAdapter().notifyDataSetChanged();
       }
   }
    /**
     * Looks up the row's views once and attaches the shared click and drag listeners; theme types
     * 1 and 2 get the dark text, divider and crop styling.
     */
    private class DetailViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView coverImage;
        private TextView singerText;
        private TextView useButton;
        private ImageView playIcon;
        private MusicCropDragView cropDragView;
        private MusicCropRangeView cropRangeView;
        private ImageView cropIcon;
        private TextView timeText;
        private TextView totalTimeText;

        public DetailViewHolder(View itemView) {
            super(itemView);
            // itemClickListener finds the row from this view's parent, so the view must be a
            // direct child of the row root.
            itemView.findViewById(R.id.view_detail_click).setOnClickListener(itemClickListener);
            nameText = (TextView) itemView.findViewById(R.id.tv_detail_music_name);
            singerText = (TextView) itemView.findViewById(R.id.tv_detail_music_singer);
            useButton = (TextView) itemView.findViewById(R.id.tv_detail_use);
            useButton.setOnClickListener(useClickListener);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_detail_cover);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_detail_play_icon);
            cropIcon = (ImageView) itemView.findViewById(R.id.iv_detail_crop);
            timeText = (TextView) itemView.findViewById(R.id.tv_detail_time);
            totalTimeText = (TextView) itemView.findViewById(R.id.tv_total_time);
            cropDragView = (MusicCropDragView) itemView.findViewById(R.id.fl_crop_container);
            cropIcon.setOnClickListener(cropClickListener);
            cropRangeView = (MusicCropRangeView) itemView.findViewById(R.id.music_crop_range_view);
            cropDragView.setOnUserScroll(cropScrollListener);
            cropDragView.setCropRangeView(cropRangeView);
            if (themeType == 1 || themeType == 2) {
                timeText.setTextColor(unselectedTextColor);
                totalTimeText.setTextColor(unselectedTextColor);
                cropDragView.setDarkTheme(themeType == 1 || themeType == 2);
                cropRangeView.setmThemeType(themeType);
                itemView.findViewById(R.id.view_music_detail_line).setBackgroundColor(Color.parseColor("#80ffffff"));
                itemView.findViewById(R.id.top_divider_line).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping a row previews its song: a different song restarts from its confirmed start or zero,
     * and tapping the selected song again replays from its current crop offset.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are ignored so playback is not restarted twice.
            if (RapidActionGuard.isRapidTap()) {
                return;
            }

            RecyclerView rv = findRecyclerView(v);
            DetailAdapter adapter = (DetailAdapter) rv.getAdapter();
            // -1 means the row is being removed or not yet laid out.
            int position = rv.getChildAdapterPosition((View) v.getParent());
            if (position == -1) {
                return;
            }

            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
            if (!(vh instanceof DetailViewHolder)) {
                return;
            }
            adapter.setSelectedIndex(position);
            MusicItemEntity entity = adapter.items.get(position);
            // True when the tapped song differs from the one already previewed.
            boolean adapterChanged = !isSelectedItem(entity);
            selectedItem = entity;

            long pos = 0;
            //选择另一首歌
            if (adapterChanged) {
                // Detaches the old row so progress updates stop moving its dot.
                currentHolder = null;
                //如果目前确认选中的音乐中包含本音乐，则使用其记录的播放位置
                if (confirmedItem != null && confirmedItem.equals(selectedItem)) {
                    // Resumes from the applied offset: a song confirmed at 40000 ms previews from
                    // 40000 ms, and its crop offset is aligned to match.
                    pos = confirmedItem.getStartTime();
                    selectedItem.setStartTime(pos);
                    selectedItem.setScrollStartTime(pos);
                } else {
                    // Not the confirmed song, so the crop offset starts at zero.
                    selectedItem.setScrollStartTime(0);
                }

            } else {
                //选择当前歌曲，切换播放状态
                pos = entity.getScrollStartTime();
            }
            // A user tap is always reported as a preview.
            suppressTryReport = false;
            if (callback != null) {
                callback.onPlaybackReset();
            }
            player.setSourceId(videoDuration);
            player.startPlayback(entity, pos);
            // A redraw is needed only when the highlight moved; for the same song, the player
            // callbacks update the icon.
            if (adapterChanged) {
                rv.getAdapter().notifyDataSetChanged();
            }

            FeedEventReporter.reportMusicStencilTry(String.valueOf(entity.getMaterialId()), MusicItemEntity.getReportMusicSource(entity.getSource() > 0 ? entity.getSource() : entity.getMusicSource()));
        }
    };

    /**
     * Toggles the crop panel for the previewed row; the adapter's playing flag doubles as the
     * panel-open flag used by onBindViewHolder.
     */
    private View.OnClickListener cropClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView recyclerView = findRecyclerView(v);
            DetailViewHolder holder = (DetailViewHolder) recyclerView.getChildViewHolder((View) v.getParent());
            getAdapter().findSelectedPosition();
            MusicItemEntity entity = getCurrentEntity();
            // Original-sound songs and songs not on this page never open the panel.
            if (entity == null || entity.isOriginalSound()) {
                return;
            }
            if (holder.cropDragView.getVisibility() == View.VISIBLE) {
                getAdapter().playing = false;
                bindCropState(holder, false);
                bindUseVisibility(holder, entity, false);
            } else {
                getAdapter().playing = true;
                bindUseVisibility(holder, entity, true);
                // The panel opens only after playing is set, because bindCropState reads the
                // current entity and other rows bind against that flag.
                bindCropState(holder, !entity.isOriginalSound());
                // Makes sure the opened panel is not hidden below the list's bottom edge.
                scrollToShowBelow(v, recyclerView);
                EventReporter.onEvent("cut_into_click_open", "\u6765\u6e90", callback.getSourceName());
            }
        }
    };

    /**
     * delta = list height minus row bottom minus margin; for example 1200 - 1150 - 240 gives -190,
     * so the list scrolls up 190 px after layout. A positive delta leaves the list alone.
     */
    private void scrollToShowBelow(View viewInList, RecyclerView recyclerView) {
        if (bottomMargin == 0) {
            bottomMargin = DensityUtils.dipToPx(17 + 63);
        }
        ConstraintLayout root = findConstraintLayout(viewInList);
        final int delta = recyclerView.getHeight() - root.getBottom() - bottomMargin;
        if (delta < 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollBy(0, -delta);
                }
            });
        }
    }

    /**
     * Walks up to the row's ConstraintLayout root; the view must have one among its ancestors.
     */
    private ConstraintLayout findConstraintLayout(View view) {
        if (view instanceof ConstraintLayout) {
            return (ConstraintLayout) view;
        }
        return findConstraintLayout((View) view.getParent());
    }

    private View.OnClickListener useClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // bindUseButton sets this same tag literal only on the selected row and clears it
            // elsewhere, so taps on unselected rows do nothing.
            if(v.getTag()!="useTag")
            {
                return;
            }
            RecyclerView recyclerView = findRecyclerView(v);
            DetailAdapter adapter = (DetailAdapter) recyclerView.getAdapter();
            MusicItemEntity entity = adapter.getPlayingItem();
            applyMusic(entity);
        }
    };

    /**
     * Online songs are downloaded first with full-screen progress and applied on success; local
     * songs are applied at once. Either way the apply event is sent and true returned before any
     * download finishes.
     */
    private boolean applyMusic(MusicItemEntity entity) {
        if (entity == null) {
            return false;
        }

        if (entity.isOnline()) {
            downloadThen(entity, true, new EmptyDownloadListener() {
                @Override
                public void onDownloadError(boolean networkError) {
                    if (networkError) {
                        ToastUtil.showResToast(R.string.feedback_error_network);
                    } else {
                        ToastUtil.showResToast(R.string.material_download_failed);
                    }
                }

                @Override
                public void onDownloadSuccess(MusicItemEntity item) {
                    applyItem(item);
                    reporter.reportPlay(item.getTid(), 5, item.getSource());
                }
            });
        } else {
            applyItem(entity);
        }
        FeedEventReporter.reportMusicStencilApply(String.valueOf(entity.getMaterialId()), MusicItemEntity.getReportMusicSource(entity.getSource() > 0 ? entity.getSource() : entity.getMusicSource()));
        return true;
    }

    /**
     * The start offset is kept only when the crop panel of the selected row is open; otherwise the
     * song starts at 0. The song is then recorded as confirmed and user-selected, and the host is
     * told.
     */
    private void applyItem(MusicItemEntity item) {
        DetailAdapter adapter = (DetailAdapter) currentList.getAdapter();
        RecyclerView.ViewHolder holder = currentList.findViewHolderForAdapterPosition(adapter.findSelectedPosition());
        if (holder instanceof DetailViewHolder) {
            // 裁剪展开时使用裁剪的起始位置
            if (((DetailViewHolder) holder).cropDragView.getVisibility() == View.VISIBLE) {
                item.setStartTime(item.getScrollStartTime());
            } else {
                item.setStartTime(0);
            }
        } else {
            item.setStartTime(0);
        }
        // Stored after the start time is set, so restore and bindUseVisibility later point at this
        // row and page.
        selectedPosition = adapter.findSelectedPosition();
        selectedPageIndex = pager.getCurrentItem();

        confirmedItem = item;
        item.setUserSelectedMusic(true);
        fragment.hideLoading();
        if (callback != null) {
            callback.onMusicApplied(item);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * The downloader is bound to lifecycleHost, which shows and hides the fragment's loading
     * state.
     */
    private void downloadThen(MusicItemEntity entity, boolean fullscreenProgress, MusicDownloader.DownloadCallback callback) {
        new MusicDownloader(entity, fullscreenProgress, callback).download(lifecycleHost);
    }

    /**
     * Sends one exposure event per collected song, skipping user-imported ones, then empties the
     * list so each song is reported once per collection round.
     */
    public void reportVisibleItems() {
        if (reportedItems == null || reportedItems.isEmpty()) {
            return;
        }
        for (MusicItemEntity data : reportedItems) {
            //自定义音乐不上传
            if (data.isUserVoice()) {
                continue;
            }
            HashMap<String, String> map = new HashMap<>(4);
            map.put("\u97f3\u4e50", String.valueOf(data.getMaterialId()));
            map.put("\u5206\u7c7b", String.valueOf(data.getSubCaterogyId()));
            map.put("\u7c7b\u578b", String.valueOf(data.getSource()));
            map.put("\u6765\u6e90", callback.getSourceName());
            EventReporter.onEvent("music_show", map, EventType.AUTO);
        }
        reportedItems.clear();
    }

    /**
     * Binds one page's songs; row selection is derived from the panel's selectedItem, with
     * selectedIndex as a cached row position.
     */
    class DetailAdapter extends RecyclerView.Adapter<DetailViewHolder> {
        private List<MusicItemEntity> items;
        private int selectedIndex = -1;
        /**
         * Set true when a crop panel opens and false on track change or stop; rows show the crop
         * panel only while it is true.
         */
        private boolean playing = false;
        @Deprecated
        private boolean loading = false;

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Matches by equality with selectedItem whatever the playing state; null when that song is
         * not in this list.
         */
        public MusicItemEntity getPlayingItem() {
            for (MusicItemEntity item : items) {
                if (isSelectedItem(item)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Uses the cached index when one is set, otherwise searches by equality with selectedItem.
         */
        public int findSelectedPosition() {
            if (selectedIndex < 0) {
                for (int i = 0; i < items.size(); i++) {
                    MusicItemEntity item = items.get(i);
                    if (isSelectedItem(item)) {
                        return i;
                    }
                }
                return -1;
            }
            return selectedIndex;
        }

        @NonNull
        @Override
        public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_select_detail_item, viewGroup, false);
            return new DetailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
            MusicItemEntity item = items.get(position);
            boolean selected = isSelectedItem(item);

            int placeHolder = R.drawable.meitu_music_select_item_placeholder_ic;

            GlideRequestsFactory.with(holder.itemView.getContext()).load(item.getThumbnail_url()).applyDefaultOptions().placeholder(placeHolder).into(holder.coverImage);

            holder.nameText.setText(item.getName());

            // Selected titles use the accent color in theme 2 and the red highlight in other
            // themes; unselected titles are white on any non-zero theme.
            if (selected) {
                if (themeType == 2) {
                    holder.nameText.setTextColor(accentColor);
                } else {
                    holder.nameText.setTextColor(selectedColor);
                }
            } else {
                if (themeType != 0) {
                    holder.nameText.setTextColor(Color.WHITE);
                } else {
                    holder.nameText.setTextColor(normalTitleColor);
                }
            }
            holder.singerText.setText(item.getSinger());

            // bindUseButton then replaces this tag with the literal or null, and that is what
            // useClickListener checks.
            holder.useButton.setTag(position);
            bindUseButton(holder.useButton, selected, item.getCopyright());

            bindPlayIcon(holder, isPlayingItem(item));

            // INVISIBLE (not GONE) keeps the row layout stable when the icon is hidden.
            bindCropIcon(holder.cropIcon, selected && !item.isOriginalSound());
            // Only the previewed row opens the crop panel, and only while the panel flag is set.
            bindCropState(holder, selected && playing && !item.isOriginalSound());
            bindUseVisibility(holder, item, playing);
        }

        public void setItems(List<MusicItemEntity> items) {
            this.items = items;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    private void bindUseButton(TextView useButton, boolean selected, String copyright) {
        if (selected) {
            useButton.setBackgroundResource(themeType == 2 ? R.drawable.shape_video_edit_common_gradient_bg : R.drawable.music_select_item_detail_used);
            useButton.setTextColor(0xffffffff);
            useButton.setText(R.string.meitu_material_center__material_apply);
            useButton.setTag("useTag");

            if (themeType == 2) {
                int leftRightPadding = DensityUtils.dipToPx(15 );
                int topBottomPadding = DensityUtils.dipToPx(6 );
                useButton.setPaddingRelative(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
            }
        } else {
            useButton.setTag(null);
            useButton.setBackgroundResource(0);
            if (!TextUtils.isEmpty(copyright)) {
                useButton.setText(copyright);
                useButton.setTextColor(unselectedTextColor);
            } else {
                useButton.setText(null);
            }
        }
    }

    /**
     * Hidden icons stay INVISIBLE so the row layout does not shift.
     */
    private void bindCropIcon(ImageView cropIcon, boolean visible) {
        if (visible) {
            cropIcon.setImageResource(R.drawable.icon_music_select_detail_item_crop);
            cropIcon.setVisibility(View.VISIBLE);
        } else {
            cropIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Opening needs the previewed song on the current page, because getCurrentEntity supplies
     * duration and offset. The saved offset maps back to pixels: 40000 ms of a 120 s song on 900
     * px places the range at 300 px.
     */
    private void bindCropState(DetailViewHolder holder, boolean visible) {
        if (visible) {
            if (themeType == 2) {
                holder.cropIcon.setColorFilter(accentColor);
            } else {
                holder.cropIcon.setColorFilter(selectedColor);
            }
            MusicItemEntity entity = getCurrentEntity();
            holder.totalTimeText.setText(formatTime((long) (entity.getDuration() * 1000), false));
            holder.cropDragView.setVisibility(View.VISIBLE);
            // Scroll is reset before the saved offset is applied, so a pooled holder does not keep
            // another song's position.
            holder.cropDragView.resetScroll();
            int row = (int) (entity.getScrollStartTime() * trackWidth / (entity.getDuration() * 1000f));
            holder.cropDragView.updateProgress(videoDuration, row, entity);
            updateTimeLabel(entity.getScrollStartTime(), holder.timeText);
            if (player!=null){
                player.setSourceId(videoDuration);
            }
            // Remembered so onProgress and drag labels update this row.
            currentHolder = holder;
        } else {
            holder.cropIcon.setColorFilter(getBackgroundColor());
            holder.cropDragView.setVisibility(View.GONE);
            currentHolder = null;
        }

    }

    /**
     * Puts the resource prefix before the formatted time when the fragment supplied one.
     */
    private void updateTimeLabel(long timeMillis, TextView timeLabel) {
        String formatTime = formatTime(timeMillis, false);
        String result;
        if (!TextUtils.isEmpty(startTimePrefix)) {
            result = startTimePrefix + formatTime;
        } else {
            result = formatTime;
        }
        timeLabel.setText(result);
    }

    /**
     * Theme types 1 and 2 tint the closed crop icon with the translucent white overlay; other
     * themes use opaque black.
     */
    private int getBackgroundColor() {
        if (themeType == 2) {
            return overlayColor;
        } else if (themeType == 1) {
            return overlayColor;
        } else {
            return 0xFF000000;
        }
    }

    private void bindPlayIcon(DetailViewHolder holder, boolean playing) {
        holder.playIcon.setImageResource(playing ? R.drawable.music_select_detail_pause_icon : R.drawable.music_select_detail_play_icon);
    }

    private void bindUseVisibility(DetailViewHolder holder, MusicItemEntity entity, boolean playing) {
        // Hides the apply button only for the already-confirmed song, on its own page, while its
        // crop panel is closed, because applying it again would change nothing.
        boolean needHide = selectedPageIndex >= 0 && !playing && selectedPageIndex == pager.getCurrentItem() && isPendingSelection(entity);
        holder.useButton.setVisibility(needHide ? View.GONE : View.VISIBLE);
    }


    /**
     * Despite its name, maps a pixel offset to seconds: 300 px of a 120 s song on a 900 px track
     * gives 40 s. It returns 0 when the previewed song is not on this page.
     */
    private float millisToFraction(long time) {
        MusicItemEntity entity = getCurrentEntity();
        float duration = entity == null ? 0f : entity.getDuration();
        return time * duration / trackWidth;
    }

    /**
     * startTime is in seconds. Applies at once if data has loaded (or failed), otherwise leaves it
     * for onMusicLoaded; the callback supplied here replaces any earlier one.
     */
    void requestApplySelection(long tid, float startTime, @Nullable MusicDownloader.DownloadCallback callback) {
        pendingMaterialId = tid;
        pendingStartSeconds = startTime;
        pendingCallback = callback;
        if (dataLoaded) {
            // 数据已加载，立即应用
            applyPendingSelection();
        } else {
            // 数据未加载，等待 onMusicLoaded 回调
            pendingApply = true;
        }
    }


    /**
     * Clears the placeholder and any selection, then looks the id up in the default category and
     * then in all categories. A miss is reported as a non-network download error.
     */
    private void applyPendingSelection() {
        // 清除占位空选项
        clearPlaceholderItem(true);

        MusicItemEntity item = findEntityById(pendingMaterialId);
        if (item == null) {
            // 找不到则视为下载失败
            if (pendingCallback != null) {
                pendingCallback.onDownloadError(false);
            }
        } else {
            // Seconds to milliseconds, truncated: 12.3456 s gives 12345 ms.
            long timeMillis = (long) (pendingStartSeconds * 1000f);
            item.setStartTime(timeMillis);
            item.setScrollStartTime(timeMillis);
            if (item.isOnline()) {
                downloadThen(item, false, downloadListener);
            } else {
                item.setVideoDuration(videoDuration);
                setAutoSelected(item);
                if (pendingCallback != null) {
                    pendingCallback.onDownloadSuccess(item);
                }
                // Local songs are auto-selected at once; online songs are auto-selected by
                // downloadListener when their download succeeds.
                fragment.updateVolumeUi(false);
            }

            // Makes the song visible in the first category: it is inserted at the top when absent,
            // or its row is remembered when further down.
            if (categories != null) {
                SubCategoryMusic category = categories.get(0);
                List<MusicItemEntity> items = category.getMusicItemEntities();
                int pos = items.indexOf(item);
                //如果已经在第一个位置了，无需处理
                if (pos != 0) {
                    // Inserting at 0 matches setAutoSelected, which falls back to row 0 for a song
                    // not yet in the list.
                    if (pos < 0) { //如果还没有，加到第一个位置上
                        items.add(0, item);
                    } else if (pos > 0) {
                        selectedPosition = pos;
                    }
                    RecyclerView.Adapter adapter = getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    if (currentList != null) {
                        // pos of -1 (just inserted) becomes 0, so the list scrolls to the new top
                        // row.
                        currentList.scrollToPosition(Math.max(0, pos));
                    }
                }
            }
        }
    }


    /**
     * Returns the first match by material id, checking defaultCategory before categories in page
     * order; null when nothing matches or no data has loaded.
     */
    public MusicItemEntity findEntityById(long tid) {
        if (defaultCategory != null && defaultCategory.getMusicItemEntities() != null) {
            for (MusicItemEntity entity : defaultCategory.getMusicItemEntities()) {
                if (entity.getMaterialId() == tid) {
                    return entity;
                }
            }
        }

        if (categories == null) {
            return null;
        }

        for (SubCategoryMusic category : categories) {
            for (MusicItemEntity item : category.getMusicItemEntities()) {
                if (item.getMaterialId() == tid) {
                    return item;
                }
            }
        }
        return null;
    }

}
