/*
 * Builds a two-tab music picker: page 0 lists .aac clips in the extraction folder, page 1 lists
 * audio returned by MediaUtil.getMusicList, and one MusicPlayController previews whichever row is
 * tapped. MusicPagerAdapter creates one panel per page, routes the player's callbacks to the
 * current panel, and as each panel's PanelListener turns row selections into MusicImportListener
 * calls. Each panel owns its RecyclerView adapter and sends row refreshes through an
 * AdapterUpdateDispatcher, so no notification is issued while the list is computing layout. A
 * selection requested by path waits until the matching list has loaded. onViewCreated must create
 * the player before the pager builds any panel.
 */
package com.renvozo.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import toast.ToastUtil;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.album2.provider.MusicInfo;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import app.file2.FileNameUtils;
import base.BaseFragment;
import com.renvozo.mtxx.views.ColorfulSeekBar;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.StoragePaths;
import videoeditor2.PlayerWatermarkController;
import display.DensityUtils;
import frame.GlideRequestsFactory;
import app.async.BackgroundExecutor;
import app.datepicker.DateTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MusicImportFragment extends BaseFragment {
    private static final String TAG = "MusicImportFragment";
    private String pendingSource = null;
    /**
     * Bit flags naming the tab of a pending selection: bit 2 selects the extracted list and bit 4
     * the local list, matching the getTypeFlag values of ExtractedMusicItem (2) and LocalMusicItem
     * (4). The field is reset to 1 when the fragment is hidden and to 0 once a pending path has
     * been applied; neither value has bit 2 or 4 set, so ensurePanel returns null for both.
     */
    private int musicTypeFlag = 1;
    /**
     * Path and start time of a selection to apply once the view and lists exist;
     * applyPendingSelection clears the path after handing it to a panel, so it is applied once.
     */
    private String musicPathToSelect = null;
    private long startMsToSelect = 0;
    private int sourceType;

    /**
     * Read from the arguments, where newInstance has raised it to at least 3000. It is passed into
     * LocalMusicPanel's adapter, which hands it to the crop view and the player in bindCrop.
     */
    private int duration;
    /**
     * Preview volume on the seek bar's 0–100 scale; onViewCreated initialises the bar from it, and
     * playItem copies it onto an item just before playback.
     */
    private int volume = 50;
    /**
     * When true, updateNoMusicState never highlights the no-music entry and always leaves the
     * volume bar enabled.
     */
    private boolean useDisabled = false;
    private MusicImportListener listener = null;
    private MusicStyleConfig styleConfig = new MusicStyleConfig();
    /**
     * Page titles for pager positions 0 and 1; the order must match instantiateItem, where
     * position 0 is the extracted list and position 1 the local list.
     */
    private static final int[] tabTitleIds = {R.string.extracted_music, R.string.local_music};
    public static final String[] formatNames = {"aac", "mpeg", "wav"};
    /**
     * Lower-case suffixes that checkMusic accepts; a path passes when its lower-cased form ends
     * with any one of them.
     */
    public static final String[] fileSuffixes = {".aac", ".mp3", ".wav"};
    /**
     * Result of checkMusic. Existence is tested before format, so a missing file with an
     * unsupported suffix reports FILE_NOT_FOUND.
     */
    private enum CHECK_MUSIC_RESULT {
        OK_TO_PLAY, FILE_NOT_FOUND, UNSUPPORTED_FORMAT
    }

    /**
     * Shared handler for the close and OK buttons, the no-music entry and each row's use button;
     * the panels pass it to their adapters as the use-button listener. The OK button and a row's
     * use button both report onMusicUsed with a null item.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_close_icon) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            } else if (id == R.id.iv_ok_button) {
                if (listener != null) {
                    listener.onMusicUsed(null);
                }
            } else if (id == R.id.tv_detail_use) {
                if (listener == null) {
                    return;
                }
                if (listener != null) {
                    listener.onMusicUsed(null);
                }
            } else if (id == R.id.ll_no_music) {
                if (listener != null) {
                    listener.onNoMusicClicked();
                }
            }
        }
    };
    private ColorfulSeekBar volumeSeekBar;
    /**
     * Applies bar changes to the live preview. Progress maps linearly to player volume, so 50
     * becomes 0.5f, and the value is also stored and pushed to each panel's selected item. Changes
     * made before onViewCreated has created the player are dropped entirely, including the stored
     * value.
     */
    private ColorfulSeekBar.OnSeekBarListener seekBarListener = new ColorfulSeekBar.OnSeekBarListener() {
        @Override
        public void onProgressChanged(ColorfulSeekBar seekBar, int progress, boolean fromUser) {
            if (player != null) {
                player.setVolume(progress / 100.0f);
                volume = progress;
                pagerAdapter.setVolume(volume);
            }
        }

        @Override
        public void onSeekStart(ColorfulSeekBar seekBar) {

        }

        @Override
        public void onSeekStop(ColorfulSeekBar seekBar) {

        }
    };
    /**
     * Views of the no-music entry; updateNoMusicState returns early until onViewCreated has found
     * the icon and the text.
     */
    private LinearLayout noMusicLayout;
    private ImageView noMusicIcon;
    private TextView noMusicText;

    /**
     * Calls from a panel to the pager side. MusicPagerAdapter implements it, and the panels reach
     * it through their listener field, which ensurePanel assigns.
     */
    private interface PanelListener {
        int getVolume();
        void onMusicSelected(@Nullable MusicPlayController.MusicItem item, long startMs, boolean autoPlay);
        void onStartTimeChanged(long startMs);
        void onMusicCleared(MusicPlayController.MusicItem item);
    }

    // Queues adapter notifications while the RecyclerView is computing its layout and replays them later.
    private static class AdapterUpdateDispatcher {
        private RecyclerView recyclerView;
        private RecyclerView.Adapter adapter;
        /**
         * Built without a Looper argument, so it posts to the Looper of the thread that builds the
         * dispatcher; each panel builds its dispatcher in its own constructor.
         */
        private Handler handler = new Handler();
        private ArrayList<PendingAdapterAction> pendingActions = new ArrayList<>();
        /**
         * Drains pendingActions in order. While the RecyclerView is still computing layout, it
         * reposts itself and stops. A DATASET_CHANGED entry, or any entry that follows a removal,
         * turns the rest of the queue into one notifyDataSetChanged, because positions queued
         * before a removal may no longer match. Example: the queue [changed 3, removed 5, changed
         * 7] gives notifyItemChanged(3), then notifyItemRemoved(5), then a full refresh for the
         * last entry. With no adapter or RecyclerView attached, the queue is discarded.
         */
        private Runnable dispatchTask = new Runnable() {
            @Override
            public void run() {
                if (adapter == null || recyclerView == null) {
                    pendingActions.clear();
                    handler.removeCallbacks(dispatchTask);
                    return;
                }
                // After each processed entry is removed, both actionCount and i are decremented,
                // so the loop index stays on the next unprocessed entry.
                int actionCount = pendingActions.size();
                boolean removed = false;
                for (int i = 0; i < actionCount; i++) {
                    if (recyclerView.isComputingLayout()) {
                        handler.removeCallbacks(dispatchTask);
                        handler.post(dispatchTask);
                        return;
                    }
                    PendingAdapterAction pendingAction = pendingActions.get(i);
                    if (pendingAction.action == ADAPTER_ACTION.DATASET_CHANGED || removed) {
                        pendingActions.clear();
                        adapter.notifyDataSetChanged();
                        handler.removeCallbacks(dispatchTask);
                        return;
                    } else if (pendingAction.action == ADAPTER_ACTION.ITEM_CHANGED) {
                        adapter.notifyItemChanged(pendingAction.position);
                        pendingActions.remove(i);
                        i--;
                        actionCount--;
                    } else if (pendingAction.action == ADAPTER_ACTION.ITEM_REMOVED) {
                        adapter.notifyItemRemoved(pendingAction.position);
                        pendingActions.remove(i);
                        i--;
                        actionCount--;
                        removed = true;
                    }
                }
            }
        };

        /**
         * A full refresh replaces everything queued. When layout is idle, it notifies at once and
         * drops both the queue and any posted drain; mid-layout, it queues and lets the drain
         * collapse the queue later.
         */
        @MainThread
        public void notifyDataChanged() {
            if (recyclerView != null && recyclerView.isComputingLayout()) {
                pendingActions.add(new PendingAdapterAction(ADAPTER_ACTION.DATASET_CHANGED, -1));
                handler.post(dispatchTask);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
                pendingActions.clear();
                handler.removeCallbacks(dispatchTask);
            }
        }

        /**
         * When layout is idle, the action is queued and the drain runs synchronously. That run
         * also flushes any earlier queued actions first, in their original order.
         */
        @MainThread
        public void notifyItemChanged(int position) {
            if (recyclerView != null && recyclerView.isComputingLayout()) {
                pendingActions.add(new PendingAdapterAction(ADAPTER_ACTION.ITEM_CHANGED, position));
                handler.post(dispatchTask);
            } else if (adapter != null) {
                pendingActions.add(new PendingAdapterAction(ADAPTER_ACTION.ITEM_CHANGED, position));
                dispatchTask.run();
            }
        }

        /**
         * Takes the same path as notifyItemChanged. Once this removal is drained, any action
         * queued after it becomes a full refresh, because the removal shifts positions.
         */
        @MainThread
        public void notifyItemRemoved(int position) {
            if (recyclerView != null && recyclerView.isComputingLayout()) {
                pendingActions.add(new PendingAdapterAction(ADAPTER_ACTION.ITEM_REMOVED, position));
                handler.post(dispatchTask);
            } else if (adapter != null) {
                pendingActions.add(new PendingAdapterAction(ADAPTER_ACTION.ITEM_REMOVED, position));
                dispatchTask.run();
            }
        }

        /**
         * Either argument may be null. The panels construct their dispatcher while their own
         * recyclerView is still null and fill both fields in attachViews. Until then, a full
         * refresh goes straight to the adapter, and queued item actions are discarded by the
         * drain.
         */
        public AdapterUpdateDispatcher(RecyclerView r, RecyclerView.Adapter a) {
            this.recyclerView = r;
            this.adapter = a;
        }

    }

    /**
     * One queued notification; position is -1 for DATASET_CHANGED.
     */
    private static class PendingAdapterAction {
        protected ADAPTER_ACTION action;
        protected int position;

        public PendingAdapterAction(ADAPTER_ACTION action, int position) {
            this.action = action;
            this.position = position;
        }
    }

    private static enum ADAPTER_ACTION {
        DATASET_CHANGED, ITEM_CHANGED, ITEM_REMOVED;
    }

    /**
     * Pixel width of the crop waveform, set in onViewCreated and used by both directions of the
     * time-to-pixel conversion in LocalMusicPanel and LocalMusicAdapter. Being static, it holds
     * the value computed by the instance whose view was created last.
     */
    private static int waveWidth;
    /**
     * Prefix for the start-time label, loaded in onViewCreated; showDuration leaves it out while
     * it is null or empty.
     */
    private static String startTimeLabel;
    /**
     * Drops everything from the last dot onward. For example, "song.mp3" gives "song", "a.b.wav"
     * gives "a.b" and ".x" gives an empty string; null, empty and dotless names come back
     * unchanged.
     */
    private static final String stripExtension(String name) {
        int lastDot = -1;
        if (name != null && name.length() > 0) {
            lastDot = name.lastIndexOf('.');
        }
        if (lastDot > -1) {
            return name.substring(0, lastDot);
        } else {
            return name;
        }
    }

    /**
     * Logs the use event with a category parameter taken from source. The callers pass the same
     * two category strings that onMusicSelected chooses between by type flag.
     */
    private static final void reportUseEvent(String source) {
        EventReporter.onEvent("sp_importmusic_use", "\u5206\u7c7b", source);
    }

    /**
     * Colours and theme shared by reference with every adapter and view holder; onCreate fills it
     * in before the pager adapter exists. themeType stays 0 by default, is set to 1 for source
     * types 1 and 4, and to 2 for source type 6. Types 1 and 2 both get the dark row styling.
     */
    private static class MusicStyleConfig {
        private int bgColor;
        private int textColor;
        private int accentColor;
        private int secondaryColor;
        private int dimmedColor;
        private int darkColor;
        private int indicatorColor;
        private int highlightColor;
        private int panelColor;
        private int themeType;

    }

    /**
     * Finds the row views common to both lists and wires up four listeners: the first on the row's
     * click area, the second on the use button, the third on the crop icon and the fourth for drag
     * scrolling. Themes 1 and 2 recolour the time labels, switch the drag view to dark, lighten
     * the separator and hide the top divider.
     */
    private static abstract class MusicDetailViewHolder extends RecyclerView.ViewHolder {
        // 名字
        TextView nameView;
        TextView singerView;
        // 使用
        TextView useView;
        // 专辑封面
        ImageView coverView;
        // 播放元素
        ImageView playIconView;
        ImageView cropIconView;
        TextView timeView;
        TextView totalTimeView;
        MusicCropDragView dragView;
        MusicCropRangeView rangeView;
        MusicStyleConfig styleConfig;

        public MusicDetailViewHolder(@NonNull View itemView, MusicStyleConfig styleConfig, View.OnClickListener listener, View.OnClickListener listener2, View.OnClickListener listener3, MusicCropDragView.UserScrollListener listener4) {
            super(itemView);
            itemView.findViewById(R.id.view_detail_click).setOnClickListener(listener);

            nameView = itemView.findViewById(R.id.tv_detail_music_name);
            singerView = itemView.findViewById(R.id.tv_detail_music_singer);
            useView = itemView.findViewById(R.id.tv_detail_use);

            useView.setOnClickListener(listener2);

            coverView = itemView.findViewById(R.id.iv_detail_cover);
            playIconView = itemView.findViewById(R.id.iv_detail_play_icon);
            cropIconView = itemView.findViewById(R.id.iv_detail_crop);
            timeView = itemView.findViewById(R.id.tv_detail_time);
            totalTimeView = itemView.findViewById(R.id.tv_total_time);
            dragView = itemView.findViewById(R.id.fl_crop_container);
            cropIconView.setOnClickListener(listener3);
            rangeView = itemView.findViewById(R.id.music_crop_range_view);
            dragView.setOnUserScroll(listener4);
            dragView.setCropRangeView(rangeView);
            this.styleConfig = styleConfig;
            if (styleConfig.themeType == 1 || styleConfig.themeType == 2) {
                timeView.setTextColor(styleConfig.textColor);
                totalTimeView.setTextColor(styleConfig.textColor);
                dragView.setDarkTheme(styleConfig.themeType == 1 || styleConfig.themeType == 2);
                rangeView.setmThemeType(styleConfig.themeType);
                itemView.findViewById(R.id.view_music_detail_line).setBackgroundColor(Color.parseColor("#80ffffff"));
                itemView.findViewById(R.id.top_divider_line).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Common interface of both panels. The adapters query selection, playing and marked state
     * through it while binding, and because it extends PlaybackCallback the fragment can route
     * player events to whichever panel is current.
     */
    private static interface MusicPanel<T> extends MusicPlayController.PlaybackCallback {
        boolean isPlaying(T item);
        boolean isSelected(T item);
        void selectByPath(int type, String path, long startMs);
        boolean isMarked(T item);
        void onActivated();
    }

    /**
     * Local items match by identity or by equal MusicInfo path. The path comparison is what lets a
     * selection survive loadMusic, which replaces every LocalMusicItem with a new object.
     */
    private static boolean isSameItem(LocalMusicItem item1, LocalMusicItem item2) {
        return item1 == item2 || (item1 != null && item2 != null
                && item1.info.getPath().equals(item2.info.getPath()));
    }

    /**
     * State for the local-music tab: one selected item, a panel-wide playing flag kept in step
     * with the player's callbacks, and a path held back until the list loads. Rows are refreshed
     * through updater rather than through the adapter directly.
     */
    private static class LocalMusicPanel extends RecyclerView.AdapterDataObserver implements MusicPanel<LocalMusicItem>, MusicPlayController.PlaybackCallback {
        private LocalMusicAdapter adapter;
        private RecyclerView recyclerView = null;
        /**
         * Selection requested before the list had loaded; loadMusic replays it once items arrive,
         * then clears it.
         */
        private String pendingPath = null;
        private long pendingStartMs = 0;
        private LocalMusicItem selectedItem = null;
        private boolean playing = false;
        private AdapterUpdateDispatcher updater;
        private MusicPlayController player;
        /**
         * Guards loadMusic so that only one background load runs at a time; the main-thread step
         * clears it.
         */
        private boolean refreshing = false;
        private Context context;
        private PanelListener listener;
        private View emptyView = null;

        // 点击"试听"
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click view is a direct child of the row's root, so its parent gives the
                // adapter position, and out-of-range positions are ignored. Tapping the item that
                // is already playing skips the listener and lets selectItem pause it. In every
                // other case the fragment hears of the selection before playback starts.
                int index = recyclerView.getChildAdapterPosition((View) (view.getParent()));
                if (index < 0 || index >= adapter.items.size()) {
                    return;
                }

                LocalMusicItem item = adapter.items.get(index);
                if (listener != null && (!playing || !isSameItem(selectedItem, item))) {
                    listener.onMusicSelected(item, item.getStartTimeMs(), true);
                }
                selectItem(item, true, true);
            }
        };

        /**
         * Attached to each row's crop icon. It flips the selected item's own playing flag, which
         * decides whether bindCrop shows the crop strip, and when the strip opens it posts a
         * scroll so the row is brought into view after the refresh. If the file is missing or its
         * suffix is unsupported, the flag is cleared and a toast names the cause.
         */
        private View.OnClickListener playToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedItem == null || adapter == null) {
                    return;
                }
                CHECK_MUSIC_RESULT result = checkMusic(selectedItem);
                if (result == CHECK_MUSIC_RESULT.OK_TO_PLAY) {
                    selectedItem.playing = !selectedItem.playing;
                    updater.notifyDataChanged();
                    if (selectedItem.playing) {
                        BackgroundExecutor.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (recyclerView != null && adapter != null && selectedItem != null && selectedItem.playing) {
                                    recyclerView.scrollToPosition(adapter.items.indexOf(selectedItem));
                                }
                            }
                        });
                    }
                } else {
                    selectedItem.playing = false;
                    updater.notifyDataChanged();
                    if (result == CHECK_MUSIC_RESULT.UNSUPPORTED_FORMAT) {
                        ToastUtil.showResToast(R.string.unsupported_music_format);
                    } else {
                        ToastUtil.showResToast(R.string.music_does_not_exist);
                    }
                }
            }
        };

        /**
         * Converts a drag offset to a time as currentPos * durationMs / waveWidth, computed in
         * long because getDurationMs returns long. For example, a 250 px offset on a 1000 px wave
         * of a 200000 ms track gives 50000 ms. While the user is still dragging, only the row's
         * time label changes.
         */
        private MusicCropDragView.UserScrollListener cropListener = new MusicCropDragView.UserScrollListener() {
            @Override
            public void onScrollChanged(int currentPos) {
                // Only a selected item that is playing and has a bound row position has a visible
                // crop strip to update.
                if (adapter == null || recyclerView == null || selectedItem == null
                        || !selectedItem.playing || selectedItem.adapterPosition <= -1) {
                    return;
                }
                LocalMusicViewHolder holder = (LocalMusicViewHolder) recyclerView
                        .findViewHolderForAdapterPosition(selectedItem.adapterPosition);
                if (holder == null) {
                    return;
                }
                long timeInMillis = currentPos * selectedItem.getDurationMs() / waveWidth;
                adapter.showDuration(timeInMillis, holder.timeView);
            }

            // When the drag ends, the new start is stored on the item and the player seeks there.
            // Playback starts if the panel was paused, and the fragment receives the new start for
            // its edit state.
            @Override
            public void onScrollFinished(int currentPos) {
                if (player != null && selectedItem != null) {
                    long timeInMillis = currentPos * selectedItem.getDurationMs() / waveWidth;
                    if (selectedItem != null) {
                        selectedItem.setSelectionStartMs(timeInMillis);
                        player.seekAndResume(timeInMillis);
                        if (!playing) {
                            playItem(selectedItem);
                        }
                        if (listener != null) {
                            listener.onStartTimeChanged(selectedItem.getStartTimeMs());
                        }
                    }
                }
            }
        };


        /**
         * The adapter's crop-icon slot receives playToggleListener, and the drag slot receives
         * cropListener. updater starts with a null RecyclerView until attachViews provides one.
         */
        public LocalMusicPanel(Context context, MusicStyleConfig styleConfig, MusicPlayController player, int duration, View.OnClickListener listener) {
            this.context = context;
            this.player = player;
            this.adapter = new LocalMusicAdapter(styleConfig, this, player, duration, itemClickListener,
                    listener, playToggleListener, cropListener);
            this.adapter.registerAdapterDataObserver(this);
            this.updater = new AdapterUpdateDispatcher(recyclerView, adapter);
        }

        private void stopPlaying() {
            playing = false;
            player.pause();
        }

        /**
         * Looks for the item whose play URL equals playUrl, copies the start time and row position
         * onto it, selects it and scrolls to it. The play argument sets only the item's own
         * playing flag, which drives the crop strip, while selectItem is always called with play
         * set. The listener hears of the item only when it differs from the previous selection. A
         * loaded list with no match reports null, and a list that hasn't loaded yet keeps the path
         * for loadMusic.
         */
        private void applyPath(String playUrl, long startTimeMs, boolean play, int position) {
            if (TextUtils.isEmpty(playUrl)) {
                return;
            }
            if (adapter != null) {
                // try pick it out
                int count = adapter.items.size();
                LocalMusicItem oldItem = selectedItem;
                for (int i = 0; i < count; i++) {
                    LocalMusicItem musicItem = adapter.items.get(i);
                    if (playUrl.equals(musicItem.getPlayUrl())) {
                        // A start of -1 keeps the item's current start, as loadMusic's replay of
                        // an existing selection needs; any other value replaces it.
                        if (startTimeMs > -1) {
                            musicItem.setSelectionStartMs(startTimeMs);
                        }
                        musicItem.playing = play;
                        musicItem.adapterPosition = position;
                        if (listener != null) {
                            musicItem.volume = listener.getVolume();
                        }
                        selectItem(musicItem, true, false);
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(i);
                        }
                        if (oldItem == null || !isSameItem(oldItem, selectedItem)) {
                            if (listener != null) {
                                listener.onMusicSelected(musicItem, musicItem.getStartTimeMs(), false);
                            }
                        }
                        return;
                    }
                }
                if (adapter.isLoaded()) {
                    if (listener != null) {
                        listener.onMusicSelected(null, 0, false);
                    }
                    return;
                }
            }
            // keep it until the list has loaded
            pendingPath = playUrl;
            // Both values wait for loadMusic; a later call before the load finishes overwrites
            // them.
            pendingStartMs = startTimeMs;
        }
        /**
         * Re-selecting the current item toggles playback: it stops when playing and stop is true,
         * and starts when paused and play is true. Choosing a different item first clears the old
         * item's playing flag and row position, so at most one row shows a crop strip. With both
         * the current selection and item null, the call only stops a playing preview when stop is
         * set. The refresh is issued before playItem, so rows redraw with the new selection
         * straight away.
         */
        private void selectItem(LocalMusicItem item, boolean play, boolean stop) {
            if (isSameItem(selectedItem, item)) {
                selectedItem = item;
                if (playing) {
                    if (stop) {
                        stopPlaying();
                    }
                } else if (play) {
                    playItem(item);
                }
                updater.notifyDataChanged();
                return;
            }
            if (selectedItem != null) {
                selectedItem.playing = false;
                selectedItem.adapterPosition = -1;
            }
            selectedItem = item;
            updater.notifyDataChanged();
            if (play) {
                playItem(item);
            }
        }

        /**
         * Validates the file before touching the player. On success, the item takes the fragment's
         * current volume and plays from its saved start, and the panel's playing flag is set here
         * before the player reports back through onPlayUrl, onPaused or onPlayFailed.
         */
        private void playItem(LocalMusicItem item) {
            CHECK_MUSIC_RESULT result = checkMusic(item);
            if (result == CHECK_MUSIC_RESULT.OK_TO_PLAY) {
                playing = true;
                item.volume = listener.getVolume();
                player.playMusic(item, item.selectionStartMs);
            } else {
                playing = false;
                if (result == CHECK_MUSIC_RESULT.UNSUPPORTED_FORMAT) {
                    ToastUtil.showResToast(R.string.unsupported_music_format);
                } else {
                    ToastUtil.showResToast(R.string.music_does_not_exist);
                }
            }
        }

        /**
         * Unlike stopPlaying, this releases the player rather than pausing it; hidePanel and reset
         * use it when the tab stops being the preview source.
         */
        private void releasePlayback() {
            playing = false;
            player.releasePlayer();
        }

        public MusicPlayController.MusicItem getSelectedMusic() {
            return selectedItem;
        }

        @Override
        public boolean isPlaying(LocalMusicItem item) {
            return selectedItem != null && playing && isSameItem(selectedItem, item);
        }
        @Override
        public boolean isSelected(LocalMusicItem item) {
            return isSameItem(selectedItem, item);
        }

        @Override
        public boolean isMarked(LocalMusicItem item) {
            return false;
        }
        @Override
        public void selectByPath(int type, String path, long startMs) {
            applyPath(path, startMs, false, -1);
        }

        @Override
        public void onActivated() {
        }

        /**
         * Detaches the adapter from any previous RecyclerView before attaching it to the new one;
         * passing null for both detaches only, as destroyItem does. The dispatcher is pointed at
         * the same pair, so queued refreshes reach the list that is currently shown.
         */
        public void attachViews(RecyclerView recyclerView, View emptyView) {
            if (this.recyclerView != null) {
                this.recyclerView.setAdapter(null);
            }
            this.emptyView = emptyView;
            if ((this.recyclerView = recyclerView) != null) {
                this.recyclerView.setAdapter(adapter);
            }
            this.updater.recyclerView = recyclerView;
            this.updater.adapter = adapter;
        }

        /**
         * Called when the pager leaves this tab. It releases the player and closes the crop strip
         * but keeps selectedItem, so returning to the tab shows the same selection.
         */
        public void hidePanel() {
            releasePlayback();
            if (selectedItem != null) {
                selectedItem.playing = false;
                selectedItem.adapterPosition = -1;
            }
            updater.notifyDataChanged();
        }

        /**
         * Only the selected item stores a volume. playItem overwrites it from the listener anyway
         * before playing.
         */
        public void setVolume(int volume) {
            if (selectedItem != null) {
                selectedItem.volume = volume;
            }
        }

        /**
         * Fetches the list off the main thread and applies it on the main thread. Because setItems
         * builds fresh LocalMusicItem objects, the previous selection is re-applied by path,
         * carrying its start, playing flag and row position over. A stored pendingPath takes
         * precedence over that re-selection and is cleared once applied.
         */
        public void loadMusic() {
            if (refreshing) {
                return;
            }
            refreshing = true;
            PugLog.recordLevel1(TAG, "====== start refreshing music");
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final List<MusicInfo> musics = MediaUtil.getMusicList(context, false);
                    PugLog.recordLevel1(TAG, "====== got music: " + (musics == null ? "null" : musics.size()));
                    BackgroundExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = false;
                            if (adapter != null) {
                                adapter.setItems(musics);
                                updater.notifyDataChanged();
                            }
                            if (pendingPath != null) {
                                applyPath(pendingPath, pendingStartMs, false, -1);
                                pendingPath = null;
                            } else if (selectedItem != null) {
                                applyPath(selectedItem.getPlayUrl(), selectedItem.selectionStartMs, selectedItem.playing, selectedItem.adapterPosition);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Path of the music already in use. On the selected row, the use button stays hidden while
         * its path equals this key and the item is not playing.
         */
        public void setHighlightPath(String key) {
            if (adapter != null) {
                adapter.highlightPath = key;
            }
        }

        /**
         * Like hidePanel, but it also drops any pending path; the fragment calls it through
         * resetPanels when hidden.
         */
        public void reset() {
            releasePlayback();
            if (selectedItem != null) {
                selectedItem.playing = false;
                selectedItem.adapterPosition = -1;
            }
            pendingPath = null;
            updater.notifyDataChanged();
        }

        /**
         * Player callbacks reach this panel only while it is current, through the fragment's
         * playListener. Each one updates the panel-wide flag and redraws the play icons.
         */
        @Override
        public void onPlayUrl(String url) {
            playing = true;
            updater.notifyDataChanged();
        }

        @Override
        public void onResumed() {
            playing = true;
            updater.notifyDataChanged();
        }

        @Override
        public void onPaused() {
            playing = false;
            updater.notifyDataChanged();
        }

        @Override
        public void onMusicChanged() {

        }

        @Override
        public void onPlayFailed() {
            playing = false;
            updater.notifyDataChanged();
        }

        @Override
        public void onFinished() {

        }

        /**
         * Registered on its own adapter, so every full refresh shows the empty-state view when
         * there are no items and hides it otherwise.
         */
        @Override
        public void onChanged() {
            if (adapter.getItemCount() == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wraps a MusicInfo with per-selection state: the start offset, whether the crop strip is
     * open, the bound row position (-1 when none) and a volume. Type flag 4 marks it as local for
     * the fragment's bit tests.
     */
    private static class LocalMusicItem implements MusicPlayController.MusicItem {
        private MusicInfo info;
        private long selectionStartMs;
        private boolean playing = false;
        /**
         * Set by bindCrop only while the item is selected and playing, so cropListener can find
         * its row holder; -1 otherwise.
         */
        private int adapterPosition = -1;
        private int volume = 50;
        public LocalMusicItem(MusicInfo info) {
            this.info = info;
        }

        @Override
        public long getDurationMs() {
            return info.getDurationMs();
        }

        @Override
        public int getMusicVolume() {
            return volume;
        }

        @Override
        public String getName() {
            return info.getDisplayName();
        }

        @Override
        public String getPlayUrl() {
            return info.getPath();
        }

        @Override
        public long getStartTimeMs() {
            return selectionStartMs;
        }

        @Override
        public int getTypeFlag() {
            return 4;
        }

        public long getSelectionStartMs() {
            return selectionStartMs;
        }

        public void setSelectionStartMs(long selectionStartMs) {
            this.selectionStartMs = selectionStartMs;
        }

        @Override
        public void setMusicVolume(int volume) {
            this.volume = volume;
        }
    }

    /**
     * Binds local rows from MusicInfo entries, asking the panel for selected and playing state
     * during each bind. Only this adapter shows the crop strip, and only for the selected, playing
     * item.
     */
    private static class LocalMusicAdapter extends RecyclerView.Adapter<LocalMusicViewHolder> {
        private ArrayList<LocalMusicItem> items = new ArrayList<>();
        private View.OnClickListener itemClickListener;
        private View.OnClickListener useClickListener;
        private View.OnClickListener cropClickListener;
        private MusicCropDragView.UserScrollListener dragListener;
        private MusicStyleConfig styleConfig;
        private String highlightPath = null;
        private MusicPlayController player;
        private MusicPanel<LocalMusicItem> panel;
        /**
         * Holds the constructor's durationMs argument, that is, the fragment's duration; bindCrop
         * passes it to the drag view's updateProgress and to player.setSourceId.
         */
        private int volume;

        /**
         * Becomes true on the first setItems, even for a null list; applyPath uses it to tell "no
         * match" apart from "not loaded yet".
         */
        private boolean loaded = false;
        public LocalMusicAdapter(MusicStyleConfig styleConfig, MusicPanel<LocalMusicItem> panel, MusicPlayController player, int durationMs, View.OnClickListener listener, View.OnClickListener listener2, View.OnClickListener playToggleListener, MusicCropDragView.UserScrollListener listener3) {
            this.styleConfig = styleConfig;
            this.panel = panel;
            this.itemClickListener = listener;
            this.useClickListener = listener2;
            this.cropClickListener = playToggleListener;
            this.dragListener = listener3;
            this.player = player;
            this.volume = durationMs;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Crop-icon tint for rows that aren't playing: the dimmed colour in themes 1 and 2, opaque
         * black in theme 0.
         */
        private int defaultTextColor() {
            if (styleConfig.themeType == 2) {
                return styleConfig.dimmedColor;
            } else if (styleConfig.themeType == 1) {
                return styleConfig.dimmedColor;
            } else {
                return 0xFF000000;
            }
        }

        /**
         * The selected state decides the name colour, the use button and the crop area. On the
         * selected row, the use button appears when the item is playing or its path differs from
         * highlightPath. The play icon follows the panel-wide playing state rather than the item's
         * own flag.
         */
        @Override
        public void onBindViewHolder(@NonNull LocalMusicViewHolder holder, int position) {
            LocalMusicItem item = items.get(position);
            // 1. 设置封面
            if (!TextUtils.isEmpty(item.info.getAlbumCoverUri())) {
                GlideRequestsFactory.with(holder.itemView.getContext())
                        .load(item.info.getAlbumCoverUri())
                        .centerCrop()
                        .placeholder(R.drawable.video_edit_music_select_extracted_music_cover_ic)
                        .into(holder.coverView);
            } else {
                holder.coverView.setImageResource(R.drawable.video_edit_music_select_extracted_music_cover_ic);
            }
            // 2. 设置音乐名字
            holder.nameView.setText(item.info.getDisplayName());
            // 3. 标
            boolean selected = panel.isSelected(item);
            if (selected) {
                if (styleConfig.themeType == 2) {
                    holder.nameView.setTextColor(styleConfig.accentColor);
                } else {
                    holder.nameView.setTextColor(styleConfig.secondaryColor);
                }
                // The tag must be set before bindUseButton, because the hidden branch of that
                // method clears it.
                holder.useView.setTag(item);
                bindUseButton(holder.useView, item.playing || highlightPath == null || !highlightPath.equals(item.getPlayUrl()), null);
                setIconVisible(holder.cropIconView, true);
                bindCrop(holder, item, true, position);
            } else {
                holder.nameView.setTextColor(styleConfig.themeType == 0 ? styleConfig.darkColor : 0xFFFFFFFF);
                bindUseButton(holder.useView, false, null);
                setIconVisible(holder.cropIconView, false);
                bindCrop(holder, item, false, position);
            }

            // 4. 歌手名字
            holder.singerView.setText(item.info.getArtist());
            // 5. 播放图标
            boolean playing = panel.isPlaying(item);
            setPlayIcon(holder, playing);
        }

        /**
         * Opens the strip only for the selected item whose playing flag is set, converting its
         * start back to pixels as startMs * waveWidth / durationMs. For example, 50000 ms on a
         * 200000 ms track with a 1000 px wave gives 250. A zero duration puts the handle at 0. The
         * bound position recorded here is what cropListener later uses to find the row.
         */
        private void bindCrop(LocalMusicViewHolder holder, LocalMusicItem item, boolean selected, int position) {
            if (selected && item.playing) {
                if (styleConfig.themeType == 2) {
                    holder.cropIconView.setColorFilter(styleConfig.accentColor);
                } else {
                    holder.cropIconView.setColorFilter(styleConfig.secondaryColor);
                }
                holder.totalTimeView.setText(DateTimeUtils.formatDurationRounded(item.getDurationMs(), false, true));
                holder.dragView.setVisibility(View.VISIBLE);
                holder.dragView.resetScroll();
                int start = item.getDurationMs() > 0 ? (int) (item.getSelectionStartMs() * waveWidth / item.getDurationMs()) : 0;
                holder.dragView.updateProgress(volume, start, item);
                showDuration(item.getSelectionStartMs(), holder.timeView);
                if (player != null) {
                   player.setSourceId(volume);
                }
                item.adapterPosition = position;
            } else {
                holder.cropIconView.setColorFilter(defaultTextColor());
                holder.dragView.setVisibility(View.GONE);
                item.adapterPosition = -1;
            }
        }

        /**
         * Formats the time through DateTimeUtils and adds the start-time prefix when it is set.
         */
        private void showDuration(long timeInMillis, TextView label) {
            String dateString = DateTimeUtils.formatDurationRounded(timeInMillis, false, true);
            if (!TextUtils.isEmpty(startTimeLabel)) {
                label.setText(startTimeLabel + dateString);
            } else {
                label.setText(dateString);
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the crop icon's space in the row layout.
         */
        private void setIconVisible(ImageView view, boolean visible) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }

        private void setPlayIcon(LocalMusicViewHolder holder, boolean playing) {
            holder.playIconView.setImageResource(playing ? R.drawable.music_select_detail_pause_icon :
                    R.drawable.music_select_detail_play_icon);
        }

        /**
         * Shows the styled apply button when appliedOrUsed is true, adding padding in theme 2.
         * Otherwise it clears the tag and background, shows text only if some is given, and hides
         * the view. Visibility is set only when it actually changes.
         */
        private void bindUseButton(TextView usedView, boolean appliedOrUsed, String text) {
            if (appliedOrUsed) {
                usedView.setBackgroundResource(styleConfig.themeType == 2 ? R.drawable.shape_video_edit_common_gradient_bg : R.drawable.music_select_item_detail_used);
                usedView.setTextColor(0xFFFFFFFF);
                usedView.setText(R.string.meitu_material_center__material_apply);
                if (styleConfig.themeType == 2) {
                    int padding = DensityUtils.dpToPx(15.0f);
                    int paddingV = DensityUtils.dpToPx(6.0f);
                    usedView.setPaddingRelative(padding, paddingV, padding, paddingV);
                }
                if (usedView.getVisibility() != View.VISIBLE) {
                    usedView.setVisibility(View.VISIBLE);
                }
            } else {
                usedView.setTag(null);
                usedView.setBackgroundResource(0);
                if (TextUtils.isEmpty(text)) {
                    usedView.setText(null);
                } else {
                    usedView.setText(text);
                    usedView.setTextColor(styleConfig.textColor);
                }
                if (usedView.getVisibility() == View.VISIBLE) {
                    usedView.setVisibility(View.GONE);
                }
            }
        }


        @NonNull
        @Override
        public LocalMusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_select_detail_item,
                    parent, false);
            return new LocalMusicViewHolder(view, styleConfig, itemClickListener, useClickListener, cropClickListener,
                    dragListener);
        }

        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Replaces the whole list. A null list leaves it empty but still marks it loaded. The
         * caller issues the change notification.
         */
        public void setItems(List<MusicInfo> musics) {
            this.loaded = true;
            this.items.clear();
            if (musics != null) {
                ArrayList<LocalMusicItem> items = new ArrayList<>(musics.size());
                for (MusicInfo info: musics) {
                    items.add(new LocalMusicItem(info));
                }
                this.items.addAll(items);
            }
        }
    }

    private static class LocalMusicViewHolder extends MusicDetailViewHolder {
        public LocalMusicViewHolder(@NonNull View itemView, MusicStyleConfig styleConfig, View.OnClickListener listener,
                                    View.OnClickListener listener2, View.OnClickListener listener3,
                                    MusicCropDragView.UserScrollListener listener4) {
            super(itemView, styleConfig, listener, listener2, listener3, listener4);
        }
    }

    /**
     * Panel for the extracted tab. Files come from the extraction folder, a long press marks a row
     * for the context-menu delete, and playback always starts at 0 because these rows have no crop
     * strip.
     */
    private static class ExtractedMusicPanel extends RecyclerView.AdapterDataObserver implements MusicPanel<ExtractedMusicItem>, MusicPlayController.PlaybackCallback {
        private ExtractedMusicAdapter adapter;
        private RecyclerView recyclerView = null;
        private String pendingPath = null;
        private ExtractedMusicItem selectedItem = null;
        /**
         * Row chosen by long press. It is drawn dimmed until deleteByMenuItem consumes it or
         * unmarkItem clears it.
         */
        private ExtractedMusicItem markedItem = null;
        private boolean playing = false;
        private AdapterUpdateDispatcher updater;
        private MusicPlayController player;
        private PanelListener listener;
        private View emptyView = null;

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the local panel: the parent of the click view gives the row, and
                // tapping the item that is already playing skips the listener so selectItem can
                // pause it.
                int index = recyclerView.getChildAdapterPosition(((View)view.getParent()));
                if (index < 0 || index >= adapter.items.size()) {
                    return;
                }
                ExtractedMusicItem item = adapter.items.get(index);
                if (listener != null && (!playing || !isSameItem(selectedItem, item))) {
                    listener.onMusicSelected(item, item.getStartTimeMs(), true);
                }
                selectItem(item, true);
            }
        };

        /**
         * Marks the row and redraws it dimmed. Returning false leaves the long press unconsumed,
         * so the view goes on to show the context menu supplied by the adapter.
         */
        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = recyclerView.getChildAdapterPosition(((View)v.getParent()));
                if (index >= 0 && index < adapter.items.size()) {
                    markedItem = adapter.items.get(index);
                    updater.notifyItemChanged(index);
                }
                return false;
            }
        };

        /**
         * Extracted items match by identity or by equal File.
         */
        private static boolean isSameItem(ExtractedMusicItem item1, ExtractedMusicItem item2) {
            return item1 == item2 || (item1 != null && item2 != null && item1.file != null && item1.file.equals(item2.file));
        }

        private void stopPlaying() {
            playing = false;
            player.pause();
        }

        /**
         * Same toggle rule as the local panel, except that re-selecting always stops a playing
         * item. Switching to another item without play releases the player completely.
         */
        private void selectItem(ExtractedMusicItem item, boolean play) {
            if (isSameItem(selectedItem, item)) {
                if (playing) {
                    stopPlaying();
                } else if (play) {
                    playItem(item);
                }
                updater.notifyDataChanged();
                return;
            }
            selectedItem = item;
            if (play) {
                playItem(item);
            } else {
                releasePlayback();
            }
            updater.notifyDataChanged();
        }

        /**
         * No crop or drag listener is passed, so those adapter slots stay null; updater starts
         * without a RecyclerView until attachViews.
         */
        public ExtractedMusicPanel(MusicStyleConfig styleConfig, MusicPlayController player, View.OnClickListener listener) {
            this.player = player;
            this.adapter = new ExtractedMusicAdapter(styleConfig, this, itemClickListener, listener, null, null, itemLongClickListener);
            this.adapter.registerAdapterDataObserver(this);
            this.updater = new AdapterUpdateDispatcher(recyclerView, adapter);
        }

        /**
         * Folder that loadFiles scans and that the extract button builds new file names in.
         */
        public static File getExtractDir() {
            return new File(StoragePaths.getExtractedMusicDir());
        }

        /**
         * Runs on the IO thread started by loadFiles, so reading or creating each .info sidecar
         * and probing durations stays off the main thread. Files whose audio no longer exists are
         * skipped. The finished list is swapped in on the main thread, where any path that was
         * waiting for the load is then selected.
         */
        private void showFiles(File files[]) {
            final File[] realFiles = files == null ? new File[0] : files;
            final ArrayList<ExtractedMusicItem> items = new ArrayList<>(realFiles.length);
            for (int i = 0; i < realFiles.length; i++) {
                final ExtractedMusicItem item = ExtractedMusicItem.loadOrCreate(ExtractedMusicItem.getInfoFile(realFiles[i]), realFiles[i]);
                if (item != null) {
                    items.add(item);
                }
            }
            BackgroundExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter == null) {
                        return;
                    }
                    adapter.setItems(items);
                    updater.notifyDataChanged();
                    if (pendingPath != null) {
                        selectByPath(2, pendingPath, 0);
                        pendingPath = null;
                    }
                }
            });
        }

        /**
         * Checks only that the file exists, not its suffix, and starts playback at 0.
         */
        private void playItem(ExtractedMusicItem item) {
            if (MusicImportFragment.fileExists(item)) {
                playing = true;
                item.volume = listener.getVolume();
                player.playMusic(item, 0.0f);
            } else {
                playing = false;
                ToastUtil.showResToast(R.string.music_does_not_exist);
            }
        }

        private void releasePlayback() {
            playing = false;
            player.releasePlayer();
        }

        /**
         * Compares by identity, unlike isSameItem, so a reload that creates new objects drops the
         * mark.
         */
        @Override
        public boolean isMarked(ExtractedMusicItem item) {
            return markedItem == item;
        }
        @Override
        public boolean isPlaying(ExtractedMusicItem item) {
            return selectedItem != null && playing && isSameItem(selectedItem, item);
        }

        @Override
        public boolean isSelected(ExtractedMusicItem item) {
            return isSameItem(selectedItem, item);
        }
        /**
         * Unlike the local panel, this always selects and plays a match, ignores startMs, and
         * always reports the match to the listener. The not-found handling is the same as the
         * local panel's: a loaded list reports null, and an unloaded one keeps the path.
         */
        @Override
        public void selectByPath(int type, String path, long startMs) {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (adapter != null) {
                // try pick it out
                int count = adapter.items.size();
                for (int i = 0; i < count; i++) {
                    ExtractedMusicItem musicItem = adapter.items.get(i);
                    if (path.equals(musicItem.getPlayUrl())) {
                        selectItem(musicItem, true);
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(i);
                        }
                        if (listener != null) {
                            musicItem.volume = listener.getVolume();
                            listener.onMusicSelected(musicItem, musicItem.getStartTimeMs(), false);
                        }
                        return;
                    }
                }
                if (adapter.isLoaded()) {
                    if (listener != null) {
                        listener.onMusicSelected(null, 0, false);
                    }
                    return;
                }
            }
            // keep it until the list has loaded
            pendingPath = path;
        }

        @Override
        public void onActivated() {

        }

        /**
         * Same detach-then-attach order as the local panel, with the dispatcher retargeted to the
         * new list.
         */
        public void attachViews(RecyclerView recyclerView, View emptyView) {
            if (this.recyclerView != null) {
                this.recyclerView.setAdapter(null);
            }
            this.emptyView = emptyView;
            if ((this.recyclerView = recyclerView) != null) {
                this.recyclerView.setAdapter(adapter);
            }
            this.updater.recyclerView = recyclerView;
            this.updater.adapter = adapter;
        }

        public void setVolume(int volume) {
            if (selectedItem != null) {
                selectedItem.volume = volume;
            }
        }

        /**
         * Handles only menu id 1, the delete entry added in onCreateContextMenu, and only when a
         * row is marked. Playback is released before the file is deleted, the selected row is
         * redrawn, the marked row is removed, and the listener hears of the removal before
         * selection and mark are cleared. A failed delete is only printed, and the row is removed
         * either way.
         */
        public boolean deleteByMenuItem(int itemId) {
            if (adapter == null || markedItem == null || itemId != 1) {
                return false;
            }
            releasePlayback();
            try {
                if (markedItem.file != null && markedItem.file.exists()) {
                    markedItem.file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int index = selectedItem == null ? -1 : adapter.items.indexOf(selectedItem);
            if (index > -1) {
                updater.notifyItemChanged(index);
            }
            // The index is looked up again because the marked row and the selected row may differ.
            index = adapter.items.indexOf(markedItem);
            if (index > -1) {
                adapter.items.remove(index);
                updater.notifyItemRemoved(index);
            }
            listener.onMusicCleared(markedItem);
            // reset states
            if (isSameItem(selectedItem, markedItem)) {
                selectedItem = null;
            }
            markedItem = null;
            return true;
        }

        /**
         * Clears the mark and redraws that row; it is called through prepareMenu.
         */
        public void unmarkItem(Menu context) {
            if (markedItem != null) {
                int index = adapter == null ? -1 : adapter.items.indexOf(markedItem);
                markedItem = null;
                if (index > -1) {
                    updater.notifyItemChanged(index);
                }
            }
        }

        /**
         * Adds a newly extracted file at the top of the list. It returns null when the file
         * doesn't exist, and nothing is refreshed in that case.
         */
        public ExtractedMusicItem addItemByPath(String path) {
            ExtractedMusicItem item = adapter == null ? null : adapter.addItemFromPath(path);
            if (item != null) {
                updater.notifyDataChanged();
            }
            return item;
        }

        /**
         * Releases the player and clears any mark but keeps the selection for when the tab
         * returns.
         */
        public void hidePanel() {
            releasePlayback();
            if (markedItem != null) {
                unmarkItem(null);
            }
            updater.notifyDataChanged();
        }

        public void setHighlightPath(String key) {
            if (adapter != null) {
                adapter.highlightPath = key;
            }
        }

        /**
         * Lists only .aac files and sorts their names in descending order. Files named by the
         * extract button are fixed-width timestamps, so a later file has a greater name and sorts
         * first.
         */
        public void loadFiles() {
            BackgroundExecutor.executeIo(new Runnable() {
                @Override
                public void run() {
                    File files[] = getExtractDir().listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".aac");
                        }
                    });
                    if (files != null && files.length > 0) {
                        Arrays.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                return o2.getName().compareTo(o1.getName());
                            }
                        });
                    }
                    showFiles(files);
                }
            });
        }

        /**
         * Releases the player and drops any waiting path; the fragment calls it when hidden.
         */
        public void reset() {
            releasePlayback();
            pendingPath = null;
            updater.notifyDataChanged();
        }

        @Override
        public void onPlayUrl(String url) {
            playing = true;
            updater.notifyDataChanged();
        }

        @Override
        public void onResumed() {
            playing = true;
            updater.notifyDataChanged();
        }

        @Override
        public void onPaused() {
            playing = false;
            updater.notifyDataChanged();
        }

        @Override
        public void onPlayFailed() {
            playing = false;
            updater.notifyDataChanged();
        }

        /**
         * Besides toggling the empty view, an emptied list drops the selection and releases the
         * player, because the selected file can no longer be in the list.
         */
        @Override
        public void onChanged() {
            if (adapter.getItemCount() == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (selectedItem != null) {
                    selectedItem = null;
                    releasePlayback();
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * notifyItemRemoved does not reach onChanged, so a list emptied by a deletion is routed
         * there explicitly.
         */
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (adapter.getItemCount() == 0) {
                onChanged();
            }
        }

        @Override
        public void onMusicChanged() {

        }

        @Override
        public void onFinished() {
        }


        public MusicPlayController.MusicItem getSelectedMusic() {
            return selectedItem;
        }
    }

    /**
     * Extracted rows never show the crop strip or the crop icon. The click area's original
     * background is cached, so a dimmed (marked) row can be restored by reference comparison.
     */
    private static class ExtractedMusicViewHolder extends MusicDetailViewHolder {
        private Drawable defaultBackground = null;
        private View clickView;
        public ExtractedMusicViewHolder(@NonNull View itemView, MusicStyleConfig styleConfig, View.OnClickListener listener,
                                        View.OnClickListener listener2, View.OnClickListener listener3,
                                        MusicCropDragView.UserScrollListener listener4, View.OnLongClickListener listener5) {
            super(itemView, styleConfig, listener, listener2, listener3, listener4);
            clickView = itemView.findViewById(R.id.view_detail_click);
            clickView.setOnLongClickListener(listener5);
            defaultBackground = clickView.getBackground();
            dragView.setVisibility(View.GONE);
            cropIconView.setVisibility(View.INVISIBLE);
        }

        void showDimmed() {
            clickView.setBackgroundResource(R.color.dark_gray);
        }

        void restoreBackground() {
            if (clickView.getBackground() != defaultBackground) {
                clickView.setBackground(defaultBackground);
            }
        }
    }

    /**
     * Also supplies the context menu for each row's click area. Its single entry has id 1, which
     * deleteByMenuItem checks.
     */
    private static class ExtractedMusicAdapter extends RecyclerView.Adapter<ExtractedMusicViewHolder> implements View.OnCreateContextMenuListener {
        private ArrayList<ExtractedMusicItem> items = new ArrayList<>();
        private View.OnClickListener itemClickListener;
        private View.OnClickListener useClickListener;
        private View.OnClickListener cropClickListener;
        private MusicCropDragView.UserScrollListener dragListener;
        private View.OnLongClickListener longClickListener;
        private MusicStyleConfig styleConfig;
        private MusicPanel<ExtractedMusicItem> panel;
        private String highlightPath = null;

        private boolean loaded = false;
        public ExtractedMusicAdapter(MusicStyleConfig styleConfig, MusicPanel<ExtractedMusicItem> panel, View.OnClickListener listener, View.OnClickListener listener2, View.OnClickListener listener3, MusicCropDragView.UserScrollListener listener4, View.OnLongClickListener listener5) {
            this.styleConfig = styleConfig;
            this.itemClickListener = listener;
            this.useClickListener = listener2;
            this.cropClickListener = listener3;
            this.dragListener = listener4;
            this.longClickListener = listener5;
            this.panel = panel;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * The singer field shows the duration instead, and stays blank when the duration is zero
         * or negative. A marked row is dimmed regardless of selection.
         */
        @Override
        public void onBindViewHolder(@NonNull ExtractedMusicViewHolder holder, int position) {
            ExtractedMusicItem item = items.get(position);
            // 1. 设置封面
            holder.coverView.setImageResource(R.drawable.video_edit_music_select_extracted_music_cover_ic);
            // 2. 设置音乐名字
            holder.nameView.setText(item.name);
            // 3. 标

            if (panel.isSelected(item)) {

                if (styleConfig.themeType == 2) {
                    holder.nameView.setTextColor(styleConfig.accentColor);
                } else {
                    holder.nameView.setTextColor(styleConfig.secondaryColor);
                }
                holder.useView.setTag(item);
                bindUseButton(holder.useView, highlightPath == null || !highlightPath.equals(item.getPlayUrl()), null);
            } else {
                holder.nameView.setTextColor(styleConfig.themeType == 0 ? styleConfig.darkColor : 0xFFFFFFFF);
                bindUseButton(holder.useView, false, null);
            }
            if (panel.isMarked(item)) {
                holder.showDimmed();
            } else {
                holder.restoreBackground();
            }

            holder.singerView.setText(item.durationMs > 0L ? DateTimeUtils.formatDurationRounded(item.durationMs, false, true) : "");
            // 5. 播放图标
            boolean playing = panel.isPlaying(item);
            setPlayIcon(holder, playing);
        }

        private void setPlayIcon(ExtractedMusicViewHolder holder, boolean playing) {
            holder.playIconView.setImageResource(playing ? R.drawable.music_select_detail_pause_icon :
                    R.drawable.music_select_detail_play_icon);
        }

        /**
         * Same styling as the local adapter's version, but this one never changes the view's
         * visibility.
         */
        private void bindUseButton(TextView usedView, boolean appliedOrUsed, String text) {
            if (appliedOrUsed) {
                usedView.setBackgroundResource(styleConfig.themeType == 2 ? R.drawable.shape_video_edit_common_gradient_bg: R.drawable.music_select_item_detail_used);
                usedView.setTextColor(0xFFFFFFFF);
                usedView.setText(R.string.meitu_material_center__material_apply);
                if (styleConfig.themeType == 2) {
                    int padding = DensityUtils.dpToPx(15.0f);
                    int paddingV = DensityUtils.dpToPx(6.0f);
                    usedView.setPaddingRelative(padding, paddingV, padding, paddingV);
                }
            } else {
                usedView.setTag(null);
                usedView.setBackgroundResource(0);
                if (TextUtils.isEmpty(text)) {
                    usedView.setText(null);
                } else {
                    usedView.setText(text);
                    usedView.setTextColor(styleConfig.textColor);
                }
            }
        }


        @NonNull
        @Override
        public ExtractedMusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_select_detail_item,
                    parent, false);
            ExtractedMusicViewHolder vh = new ExtractedMusicViewHolder(view, styleConfig, itemClickListener, useClickListener, cropClickListener,
                    dragListener, longClickListener);
            vh.clickView.setOnCreateContextMenuListener(this);
            return vh;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(0, 1, 0, R.string.delete);
        }

        /**
         * Marks the list loaded even when it is empty, so selectByPath reports no match instead of
         * waiting; the caller issues the notification.
         */
        @MainThread
        public void setItems(ArrayList<ExtractedMusicItem> items) {
            this.loaded = true;
            if (items == null || items.size() == 0) {
                clearItems();
                return;
            }
            this.items.clear();
            this.items.addAll(items);
        }


        /**
         * Builds the item on the calling thread, which may read or write the .info sidecar and
         * probe the duration. The new item goes to position 0, the top.
         */
        public ExtractedMusicItem addItemFromPath(String path) {
            File file = new File(path);
            ExtractedMusicItem item = ExtractedMusicItem.loadOrCreate(ExtractedMusicItem.getInfoFile(file), file);
            if (item != null) {
                items.add(0, item);
            }
            return item;
        }

        public void clearItems() {
            this.items.clear();
        }

        public boolean isLoaded() {
            return loaded;
        }
    }

    /**
     * Metadata for one extracted file, persisted beside it in a sidecar named file + ".info" that
     * holds the name and the duration. A durationMs of -1 means unknown, and getDurationMs reports
     * it as 0.
     */
    private static class ExtractedMusicItem implements MusicPlayController.MusicItem {
        private File file = null;
        private String name = "";
        private int durationMs = -1;
        private int volume = 50;
        @Override
        public long getDurationMs() {
            return durationMs >= 0 ? durationMs : 0;
        }

        @Override
        public int getMusicVolume() {
            return this.volume;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPlayUrl() {
            return file.getAbsolutePath();
        }

        @Override
        public long getStartTimeMs() {
            return 0;
        }

        @Override
        public int getTypeFlag() {
            return 2;
        }

        /**
         * Returns null when the audio file is gone. When the sidecar exists, the name and duration
         * are read from it. A failed read still yields an item, with an empty name and duration
         * -1, and a negative duration is probed from the audio and the sidecar rewritten. Without
         * a sidecar, the name comes from the file name minus its extension, the duration is
         * probed, and a new sidecar is written.
         */
        public static ExtractedMusicItem loadOrCreate(File infoFile, File audioFile) {
            if (audioFile == null || !audioFile.exists() || !audioFile.isFile()) {
                return null;
            }
            if (infoFile != null
                    && infoFile.exists()
                    && infoFile.isFile()) {
                ExtractedMusicItem info = null;
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(infoFile);
                    ObjectInputStream objectStream = new ObjectInputStream(stream);
                    info = new ExtractedMusicItem();
                    info.readFields(objectStream);
                    objectStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (IOException ioexception) {
                    }
                }
                if (info == null) {
                    info = new ExtractedMusicItem();
                }
                info.file = audioFile;
                if (info.durationMs < 0) {
                    info.durationMs = PlayerWatermarkController.getMediaDuration(audioFile.getAbsolutePath());
                    saveInfo(infoFile, info);
                }
                return info;
            }
            ExtractedMusicItem info = new ExtractedMusicItem();
            info.file = audioFile;
            info.name = MusicImportFragment.stripExtension(audioFile.getName());
            info.durationMs = PlayerWatermarkController.getMediaDuration(audioFile.getAbsolutePath());
            saveInfo(infoFile, info);
            return info;
        }

        /**
         * Sidecar path is the audio path plus ".info"; for example, "/x/clip.aac" gives
         * "/x/clip.aac.info".
         */
        public static File getInfoFile(File file) {
            return new File(file.getAbsolutePath() + ".info");
        }

        /**
         * Overwrites the sidecar. Failures are printed and otherwise ignored.
         */
        public static void saveInfo(File infoFile, ExtractedMusicItem info) {
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(infoFile);
                ObjectOutputStream objectStream = new ObjectOutputStream(stream);
                info.writeFields(objectStream);
                objectStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ioexception) {
                }
            }
        }

        /**
         * The fields must be read in the order writeFields writes them: a UTF name, then an int
         * duration.
         */
        public void readFields(ObjectInputStream fin) {
            try {
                name = fin.readUTF();
                durationMs = fin.readInt();
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        /**
         * Writes the name and then the duration; readFields relies on this order.
         */
        public void writeFields(ObjectOutputStream fout) {
            try {
                fout.writeUTF(name);
                fout.writeInt(durationMs);
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        @Override
        public void setMusicVolume(int volume) {
            this.volume = volume;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The callers let T be inferred as RuntimeException, so the cast is unchecked and the
            // original Throwable, checked or not, is thrown unchanged. The declared return value
            // is never produced; it exists so that callers can write throw rethrow(...).
            throw (T) thrown;
        }
    }

    /**
     * Existence first, then a case-insensitive suffix test. For example, "Song.MP3" is lower-cased
     * to "song.mp3" and returns OK_TO_PLAY, while an existing "song.flac" returns
     * UNSUPPORTED_FORMAT.
     */
    private static final CHECK_MUSIC_RESULT checkMusic(MusicPlayController.MusicItem item) {
        if (!fileExists(item)) {
            return CHECK_MUSIC_RESULT.FILE_NOT_FOUND;
        }
        final String path = item.getPlayUrl().toLowerCase();
        for (String suffix : fileSuffixes) {
            if (path.endsWith(suffix)) {
                return CHECK_MUSIC_RESULT.OK_TO_PLAY;
            }
        }
        return CHECK_MUSIC_RESULT.UNSUPPORTED_FORMAT;
    }

    /**
     * Checks existence at the item's play URL, which both item types return as a file path.
     */
    public static final boolean fileExists(MusicPlayController.MusicItem item) {
        File file = new File(item.getPlayUrl());
        return file.exists();
    }

    /**
     * Same checks as checkMusic, but failures are shown as a toast and returned as false.
     */
    public static boolean validateMusic(MusicPlayController.MusicItem item) {
        CHECK_MUSIC_RESULT result = checkMusic(item);
        if (result == CHECK_MUSIC_RESULT.OK_TO_PLAY) {
            return true;
        } else if (result == CHECK_MUSIC_RESULT.UNSUPPORTED_FORMAT) {
            ToastUtil.showResToast(R.string.unsupported_music_format);
        } else {
            ToastUtil.showResToast(R.string.music_does_not_exist);
        }
        return false;
    }

    /**
     * Maps a URL to a file in the app directory named by dirKey. The name is the URL converted by
     * FileNameUtils.toFileName plus the URL's extension, or "aac" when the URL has none.
     */
    public static final File getMusicFile(String dirKey, String url) {
        String dir = StoragePaths.getOrCreateAppDir(dirKey);
        String fileName = FileNameUtils.toFileName(url) + "." + getExtension(url, "aac");
        return new File(dir, fileName);
    }

    // Text after the last dot, or the fallback when there is none.
    private static String getExtension(String path, String fallback) {
        // For example, "song.mp3" gives "mp3". "song." falls back because the dot is the last
        // character, and null or dotless input also returns the fallback.
        int index;
        if (path == null) {
            index = -1;
        } else {
            index = path.lastIndexOf('.');
        }
        if (index >= 0) {
            index++;
            if (index != path.length()) {
                return path.substring(index);
            }
        }
        return fallback;
    }

    /**
     * Pager adapter and PanelListener in one. It builds the two pages, keeps currentPanel in step
     * with the visible page so the player's callbacks go to the right panel, and forwards panel
     * selections and edits to the fragment's listener. As an inner class, it reads the fragment's
     * volume, player, listener and style.
     */
    private class MusicPagerAdapter extends PagerAdapter implements PanelListener {
        private final String[] titles = new String[2];
        private ExtractedMusicPanel extractedPanel = null;
        private LocalMusicPanel localPanel = null;
        private MusicPanel currentPanel = null;
        /**
         * -1 until the first setPrimaryItem, which keeps the tab event from firing for the initial
         * page.
         */
        private int lastPosition = -1;
        /**
         * Whether the local list has been requested since refreshLocalIfShown last found another
         * tab showing; while false, switching to the local tab loads it.
         */
        private boolean loaded = false;
        private String searchKey = null;
        /**
         * Path of the item last reported through onMusicTried. It keeps the try event from
         * repeating and lets onMusicCleared tell whether a deleted file was the one tried.
         */
        private String lastPlayedPath = null;
        /**
         * Reused holder for the time and volume sent with onMusicTried and onMusicEdited.
         */
        private MusicSelectFragment.VolumeTimeHolder editor = new MusicSelectFragment.VolumeTimeHolder();


        @Override
        public int getVolume() {
            return volume;
        }

        /**
         * A real selection on one tab clears the selection on the other tab, so only one item is
         * chosen across both tabs, and resets the editor to the item's start and the current
         * volume. The try event fires only when playback was requested for a path different from
         * the last one, so repeated taps on the same song log once. A null item also clears
         * lastPlayedPath.
         */
        @Override
        public void onMusicSelected(@Nullable MusicPlayController.MusicItem item, long timeMillis, boolean play) {
            if (item != null) {
                if (currentPanel == localPanel && extractedPanel != null) {
                    extractedPanel.selectItem(null, false);
                } else if (currentPanel == extractedPanel && localPanel != null) {
                    localPanel.selectItem(null, false, true);
                }
                editor.reset().setTime(timeMillis).setVolume(volume);
            }
            if (listener != null) {
                listener.onMusicTried(item, editor);
            }
            updateNoMusicState(item == null);
            if (item != null) {
                if (play && (lastPlayedPath == null || !lastPlayedPath.equals(item.getPlayUrl()))) {
                    EventReporter.onEvent("sp_importmusic_try", "\u5206\u7c7b", (item.getTypeFlag() & 7) == 2 ? "\u89c6\u9891\u63d0\u53d6" : "\u672c\u5730\u97f3\u4e50");
                }
                lastPlayedPath = item.getPlayUrl();
            } else {
                lastPlayedPath = null;
            }
        }

        /**
         * Only the start time changes; the editor keeps the volume it was given when the item was
         * selected.
         */
        @Override
        public void onStartTimeChanged(long timeMs) {
            editor.setTime(timeMs);
            if (listener != null) {
                listener.onMusicEdited(editor);
            }
        }

        /**
         * Reacts only when the deleted item is the one last tried: the listener gets a null item
         * and the no-music entry is highlighted.
         */
        @Override
        public void onMusicCleared(MusicPlayController.MusicItem item) {
            if (item.getPlayUrl().equals(lastPlayedPath)) {
                lastPlayedPath = null;
                if (listener != null) {
                    listener.onMusicTried(null, null);
                }
                updateNoMusicState(true);
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }
        /**
         * Detaches the panel from the page's views but keeps the panel, so its selection and items
         * survive the page being recreated.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
            if (position == 0) {
                if (extractedPanel != null) {
                    extractedPanel.attachViews(null, null);
                }
            } else {
                if (localPanel != null) {
                    localPanel.attachViews(null, null);
                }
            }
            container.removeView((View) obj);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Position 0 inflates the extracted page with its extract button, and any other position
         * the local page. Both attach their panel to the new RecyclerView and empty view, creating
         * the panel first if needed.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            int id = R.id.textview_empty_extracted_music_list;
            if (position == 0) {
                LinearLayout rootView = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(
                        R.layout.fragment_music_import_extracted_list,
                        container, false);
                View btn = rootView.findViewById(R.id.bt_extract_music_from_local_video);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            File dir = ExtractedMusicPanel.getExtractDir();
                            // A millisecond timestamp plus ".aac"; the loop builds new names until
                            // one doesn't exist in the folder. The file itself is created
                            // elsewhere, by whatever handles onExtractRequested.
                            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            File file = null;
                            while (file == null || file.exists()) {
                                file = new File(dir, format.format(new Date()) + ".aac");
                            }
                            listener.onExtractRequested(file.getAbsolutePath());
                        }
                        EventReporter.onEvent("sp_extract_music");
                    }
                });
                RecyclerView contentView = rootView.findViewById(R.id.recyclerview_extracted_music_list);
                contentView.setLayoutManager(new LinearLayoutManager(container.getContext(),RecyclerView.VERTICAL,false));
                TextView emptyView = rootView.findViewById(id);

                // Usually creates the panel here, though applyPendingSelection may have created it
                // earlier.
                if (extractedPanel == null) {
                    ensurePanel(2);
                }
                extractedPanel.attachViews(contentView, emptyView);
                // Rescans the folder every time this page is instantiated.
                extractedPanel.loadFiles();
                container.addView(rootView);
                return rootView;
            } else {
                FrameLayout rootView = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(
                        R.layout.fragment_music_import_local_music_list,
                        container, false);
                RecyclerView contentView = rootView.findViewById(R.id.recyclerview_local_music_list);
                TextView emptyView = rootView.findViewById(R.id.textview_empty_local_music_list);
                contentView.setLayoutManager(new LinearLayoutManager(container.getContext(),RecyclerView.VERTICAL,false));
                // The local list is not loaded here; setPrimaryItem loads it on the first switch
                // to this tab.
                if (localPanel == null) {
                    ensurePanel(4);
                }
                localPanel.attachViews(contentView, emptyView);
                container.addView(rootView);
                return rootView;
            }
        }

        /**
         * Reloads the local list only when it is the visible tab. Otherwise it clears loaded, so
         * the next switch to the local tab loads it.
         */
        private void refreshLocalIfShown() {
            if (currentPanel == localPanel && localPanel != null) {
                localPanel.loadMusic();
                loaded = true;
            } else {
                loaded = false;
            }
        }

        /**
         * getString needs the fragment to be attached; onCreate builds this adapter.
         */
        public MusicPagerAdapter() {
            titles[0] = getString(tabTitleIds[0]);
            titles[1] = getString(tabTitleIds[1]);
        }

        /**
         * Deselects on both tabs (stopping a local preview) and forgets the last tried path.
         */
        public void clearSelection() {
            if (extractedPanel != null) {
                extractedPanel.selectItem(null, false);
            }
            if (localPanel != null) {
                localPanel.selectItem(null, false, true);
            }
            lastPlayedPath = null;
        }

        /**
         * Bit 2 is tested before bit 4, so a flag with both bits set returns the extracted panel,
         * and a flag with neither returns null. Each call re-assigns the listener and highlight
         * path, so a panel created early by applyPendingSelection still gets both.
         */
        public MusicPanel ensurePanel(int type) {
            if ((type & 2) == 2) {
                if (extractedPanel == null) {
                    extractedPanel = new ExtractedMusicPanel(styleConfig, MusicImportFragment.this.player, clickListener);
                }
                extractedPanel.listener = this;
                extractedPanel.setHighlightPath(searchKey);
                return extractedPanel;
            } else if ((type & 4) == 4) {
                if (localPanel == null) {
                    localPanel = new LocalMusicPanel(getContext(), styleConfig, MusicImportFragment.this.player, duration, clickListener);
                }
                localPanel.listener = this;
                localPanel.setHighlightPath(searchKey);
                return localPanel;
            } else {
                return null;
            }
        }

        /**
         * Delete applies only while the extracted tab is current.
         */
        boolean deleteMenuItem(MenuItem item) {
            if (currentPanel instanceof ExtractedMusicPanel) {
                return ((ExtractedMusicPanel) currentPanel).deleteByMenuItem(item.getItemId());
            }
            return false;
        }

        /**
         * Clears any long-press mark on the extracted tab.
         */
        public void prepareMenu(Menu menu) {
            if (currentPanel instanceof ExtractedMusicPanel) {
                ((ExtractedMusicPanel) currentPanel).unmarkItem(menu);
            }
        }

        /**
         * Forwards to both panels; each one stores the value on its selected item only.
         */
        public void setVolume(int volume) {
            if (extractedPanel != null) {
                extractedPanel.setVolume(volume);
            }
            if (localPanel != null) {
                localPanel.setVolume(volume);
            }
        }

        /**
         * Stored so that panels created later also receive the key through ensurePanel.
         */
        public void setSearchKey(String key) {
            this.searchKey = key;
            if (extractedPanel != null) {
                extractedPanel.setHighlightPath(key);
            }
            if (localPanel != null) {
                localPanel.setHighlightPath(key);
            }
        }

        public void resetPanels() {
            if (extractedPanel != null) {
                extractedPanel.reset();
            }
            if (localPanel != null) {
                localPanel.reset();
            }
        }

        /**
         * On a page change, hides the previously current panel (releasing the player), makes the
         * new page's panel current and logs the tab event, except for the first page shown. This
         * relies on instantiateItem having already created the page's panel. The local list is
         * loaded on the first switch to its tab and again after a missed refresh.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            if (position == 0 && currentPanel != extractedPanel) {
                if (localPanel != null && localPanel == currentPanel) {
                    localPanel.hidePanel();
                }
                currentPanel = extractedPanel;
                currentPanel.onActivated();
                if (lastPosition > -1) {
                    EventReporter.onEvent("sp_importmusic_tab", "\u5206\u7c7b", "\u89c6\u9891\u63d0\u53d6");
                }
            } else if (position == 1 && currentPanel != localPanel) {
                if (currentPanel == extractedPanel && extractedPanel != null) {
                    extractedPanel.hidePanel();
                }
                currentPanel = localPanel;
                currentPanel.onActivated();
                if (lastPosition > -1) {
                    EventReporter.onEvent("sp_importmusic_tab", "\u5206\u7c7b", "\u672c\u5730\u97f3\u4e50");
                }
                if (!loaded) {
                    localPanel.loadMusic();
                    loaded = true;
                }
            }
            lastPosition = position;
        }
    }

    /**
     * Created in onCreate; player is created later, in onViewCreated.
     */
    private MusicPagerAdapter pagerAdapter;
    private MusicPlayController player;

    /**
     * Before the context menu is populated, any long-press mark on the extracted tab is cleared.
     */
    public void populateMenu(Menu menu) {
        pagerAdapter.prepareMenu(menu);
    }

    /**
     * Called with the path of a finished extraction. The file is added to the top of the extracted
     * list and immediately reported as used, with the same category string that onMusicSelected
     * uses for type-2 items. Nothing happens if the extracted panel doesn't exist yet or the file
     * is missing.
     */
    public void selectExtractedMusic(String path) {
        if (pagerAdapter.extractedPanel != null) {
            ExtractedMusicItem item = pagerAdapter.extractedPanel.addItemByPath(path);
            if (item != null) {
                if (listener != null) {
                    listener.onMusicUsed(item);
                    reportUseEvent("\u89c6\u9891\u63d0\u53d6");
                }
            }
        }
    }

    /**
     * Reloads the local list if it is showing; otherwise it is reloaded on the next switch to that
     * tab.
     */
    public void refreshLists() {
        pagerAdapter.refreshLocalIfShown();
    }

    public void setUseDisabled(boolean disabled) {
        this.useDisabled = disabled;
    }

    /**
     * Packs the values into the arguments, raising duration to at least 3000 ms, so 1200 becomes
     * 3000. The listener is set directly on the instance rather than through the Bundle.
     */
    public static MusicImportFragment newInstance(int sourceType, int duration, int type, String musicPathToSelect,
                                                  long startMsToSelect, MusicImportListener listener) {
        MusicImportFragment fragment = new MusicImportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("keyType", sourceType);
        bundle.putInt("keyDuration", Math.max(duration, 3000));
        bundle.putInt("musicTypeFlag", type);
        bundle.putString("musicPathToSelect", musicPathToSelect);
        bundle.putLong("startMsToSelect", startMsToSelect);
        fragment.setArguments(bundle);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Reads the arguments, chooses the theme from the source type and fills the shared colours
     * before MusicPagerAdapter is created. A missing musicTypeFlag key defaults to 2, the
     * extracted tab. Theme 2 replaces the highlight colour with the accent colour.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            sourceType = bundle.getInt("keyType");
            if (sourceType == 1|| sourceType == 4) {
                styleConfig.themeType = 1;
            } else if (sourceType == 6) {
                styleConfig.themeType = 2;
            }
            duration = bundle.getInt("keyDuration");
            musicTypeFlag = bundle.getInt("musicTypeFlag", 2);
            musicPathToSelect = bundle.getString("musicPathToSelect", null);
            startMsToSelect = bundle.getLong("startMsToSelect", 0);
        }

        styleConfig.bgColor = Color.parseColor("#2e2e30");
        styleConfig.textColor = Color.parseColor("#a0a3a6");
        styleConfig.accentColor = Color.parseColor("#45d9fc");
        styleConfig.secondaryColor = Color.parseColor("#FF3960");
        styleConfig.dimmedColor = Color.parseColor("#80ffffff");
        styleConfig.darkColor = Color.parseColor("#2c2e30");
        styleConfig.indicatorColor = 0xFFFFFFFF;
        styleConfig.panelColor = Color.parseColor("#2c2e30");
        styleConfig.highlightColor = Color.parseColor("#FF3267");

        if (styleConfig.themeType == 2) {
            styleConfig.highlightColor = styleConfig.accentColor;
        }
        pagerAdapter = new MusicPagerAdapter();
    }

    /**
     * Routes context-menu choices to the extracted tab's delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return pagerAdapter.deleteMenuItem(item);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_import_frame_new_cyan, container, false);
        
    }

    /**
     * Hiding releases playback, drops pending paths and resets the tab flag to 1, which matches no
     * panel. Showing again applies any selection queued while hidden and loads the local list if
     * it is due.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            musicTypeFlag = 1;
            musicPathToSelect = null;
            pagerAdapter.resetPanels();
        } else {
            applyPendingSelection();
            if (!pagerAdapter.loaded) {
                pagerAdapter.refreshLocalIfShown();
            }
        }
    }

    public void setListener(MusicImportListener listener) {
        this.listener = listener;
    }

    public void setCurrentPath(String path) {
        pagerAdapter.setSearchKey(path);
    }

    public void resetPanels() {
        pagerAdapter.resetPanels();
    }

    /**
     * When the local tab is current, the list is reloaded on each resume, so audio added while the
     * user was away appears.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pagerAdapter.localPanel != null && pagerAdapter.currentPanel == pagerAdapter.localPanel) {
            pagerAdapter.localPanel.loadMusic();
        }
    }

    /**
     * The order matters. waveWidth and the label must be set before any row binds. The no-music
     * views must be found before updateTabStyle and updateNoMusicState use them. The player must
     * exist before setAdapter, because instantiating a page builds its panel with the player. If
     * 32 dp comes to 96 px, a 1080 px short side gives a waveWidth of 984.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        waveWidth = ScreenInfo.getInstance().getShortSide() - DensityUtils.dpToPx(32.0f);
        startTimeLabel = getString(R.string.meitu_music_select_detail_start_time);
        view.findViewById(R.id.tv_original_sound).setVisibility(View.GONE);
        view.findViewById(R.id.voice_volume_seek_bar).setVisibility(View.GONE);
        volumeSeekBar = view.findViewById(R.id.music_volume_seek_bar);
        volumeSeekBar.setOnSeekBarListener(seekBarListener);
        volumeSeekBar.setProgress(volume);
        noMusicIcon = view.findViewById(R.id.iv_no_music);
        noMusicText = view.findViewById(R.id.tv_no_music);
        noMusicLayout = view.findViewById(R.id.ll_no_music);
        noMusicLayout.setOnClickListener(clickListener);
        view.findViewById(R.id.iv_close_icon).setOnClickListener(clickListener);
        view.findViewById(R.id.iv_ok_button).setOnClickListener(clickListener);

        player = new MusicPlayController(getLifecycle());
        player.setListener(playListener);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager_import_source);

        viewPager.setAdapter(pagerAdapter);

        updateTabStyle();
        updateNoMusicState(true);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        view.findViewById(R.id.music_import_frame_header_seperator).setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(musicPathToSelect)) {//有推荐音乐的话，判断一下当前音乐和推荐音乐属于那个tab
            applyPendingSelection();
        }
    }

    /**
     * Switches to the page for the flag (bit 4 tested first) and makes sure the flagged panel
     * exists. A waiting path is then selected and cleared, and the no-music state follows
     * lastPlayedPath, which onMusicSelected updates synchronously when the list has already
     * loaded. Without a path, the state follows whether either panel has a selection.
     */
    private void applyPendingSelection() {
        if ((musicTypeFlag & 4) == 4) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
        } else if ((musicTypeFlag & 2) == 2) {
            if (viewPager != null) {
                viewPager.setCurrentItem(0);
            }
        }
        MusicPanel panel = pagerAdapter.ensurePanel(musicTypeFlag);
        if (panel != null && !TextUtils.isEmpty(musicPathToSelect)) {
            panel.selectByPath(musicTypeFlag, musicPathToSelect, startMsToSelect);
            musicTypeFlag = 0;
            musicPathToSelect = null;
            updateNoMusicState(pagerAdapter.lastPlayedPath == null);
        } else {
            updateNoMusicState(!hasSelectedMusic());
        }
    }

    /**
     * Routes each player callback to the current panel only; the other panel's playing flag is
     * left as it was.
     */
    private MusicPlayController.PlaybackCallback playListener = new MusicPlayController.PlaybackCallback() {
        @Override
        public void onPlayUrl(String url) {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onPlayUrl(url);
            }
        }

        @Override
        public void onResumed() {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onResumed();
            }
        }

        @Override
        public void onPaused() {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onPaused();
            }
        }

        @Override
        public void onMusicChanged() {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onMusicChanged();
            }
        }

        @Override
        public void onPlayFailed() {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onPlayFailed();
            }
        }

        @Override
        public void onFinished() {
            if (pagerAdapter.currentPanel != null) {
                pagerAdapter.currentPanel.onFinished();
            }
        }
    };
    private TabLayout tabLayout;
    private ViewPager viewPager;


    public void clearSelection() {
        pagerAdapter.clearSelection();
    }

    /**
     * Theme 1 uses white for the selected tab text with the dark no-music background. Theme 2 uses
     * a custom indicator and leaves the no-music background alone. Theme 0 uses the light
     * background.
     */
    private void updateTabStyle() {
        if (styleConfig.themeType == 1) {
            tabLayout.setTabTextColors(styleConfig.textColor, 0xFFFFFFFF);
            noMusicLayout.setBackgroundResource(R.drawable.music_select_non_music_select_dark);
        } else if (styleConfig.themeType == 2) {
            tabLayout.setTabTextColors(styleConfig.textColor, styleConfig.indicatorColor);
            tabLayout.setSelectedTabIndicator(R.drawable.music_select_tab_indicator);
            tabLayout.setSelectedTabIndicatorColor(styleConfig.indicatorColor);
        } else {
            tabLayout.setTabTextColors(styleConfig.textColor, styleConfig.bgColor);
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#fd4965"));
            noMusicLayout.setBackgroundResource(R.drawable.music_select_non_music_select);
        }
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Stores the request and applies it at once only when the fragment is added and visible.
     * Otherwise onHiddenChanged or onViewCreated applies it later.
     */
    public void setPendingSelection(String source, int type, String path, long startMs) {
        this.pendingSource = source;
        musicTypeFlag = type;
        musicPathToSelect = path;
        startMsToSelect = startMs;
        if (isAdded() && !isHidden()) {
            applyPendingSelection();
        }
    }

    /**
     * Before the view exists, or when the bar already shows this value, only the field is updated.
     * Otherwise the bar is moved, and in that branch volume changes only through seekBarListener,
     * which ignores changes until the player exists.
     */
    public void setVolumeProgress(int volumeProgress) {
        if (volumeSeekBar == null || volumeProgress == volumeSeekBar.getProgress()) {
            this.volume = volumeProgress;
        } else {
            if (volumeSeekBar != null) {
                volumeSeekBar.setProgress(volumeProgress);
            }
        }
    }

    /**
     * True when either panel still holds a selection, even if it is not playing.
     */
    public boolean hasSelectedMusic() {
        return (pagerAdapter.localPanel != null && pagerAdapter.localPanel.getSelectedMusic() != null) || (pagerAdapter.extractedPanel != null && pagerAdapter.extractedPanel.getSelectedMusic() != null);
    }

    /**
     * Highlights the no-music entry and disables the volume bar when no music is chosen and using
     * isn't disabled. Otherwise it restores white and enables the bar. Before onViewCreated it
     * does nothing.
     */
    public void updateNoMusicState(boolean isNoMusic) {
        if (noMusicIcon == null || noMusicText == null)
            return;
        if (isNoMusic && !useDisabled) {
            noMusicIcon.setColorFilter(styleConfig.highlightColor);
            noMusicText.setTextColor(styleConfig.highlightColor);
            if (volumeSeekBar != null) {
                volumeSeekBar.setEnabled(false);
            }
        } else {
            if (volumeSeekBar != null) {
                volumeSeekBar.setEnabled(true);
            }
            noMusicIcon.setColorFilter(0xFFFFFFFF);
            noMusicText.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Anything other than the extracted panel, including no current panel at all, is reported with
     * the local category.
     */
    public void reportSourceEvent() {
        reportUseEvent(pagerAdapter.currentPanel == pagerAdapter.extractedPanel ? "\u89c6\u9891\u63d0\u53d6" : "\u672c\u5730\u97f3\u4e50");
    }

    /**
     * Callbacks to the host. onExtractRequested receives an unused path in the extraction folder.
     * onMusicTried carries the previewed item, or null, together with its time and volume.
     * onMusicEdited carries start-time changes. onMusicUsed fires for the OK and use buttons and
     * for a finished extraction.
     */
    public interface MusicImportListener {
        void onExtractRequested(String path);

        void onNoMusicClicked();

        void onMusicUsed(@Nullable MusicPlayController.MusicItem item);

        void onMusicTried(@Nullable MusicPlayController.MusicItem item, @Nullable MusicSelectFragment.VolumeTimeSource info);

        void onCloseClicked();

        void onMusicEdited(MusicSelectFragment.VolumeTimeSource info);
    }
}
