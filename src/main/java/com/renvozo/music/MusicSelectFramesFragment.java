/*
 * Hosts two child fragments, an online music list and an import list, in one container, and
 * switches between them from a radio group. Each switch carries the volume slider value and the
 * lock state from one child to the other. Both children report through the two listener fields,
 * which update the shared selection state and the last tried item, then drive the host activity
 * through MusicHostCallback when the host implements it. An online item that still has to be
 * fetched goes through MusicDownloadHandler, which passes it to the host only after the download
 * succeeds. The source type, path and start time set by updateSelectedMusic decide which tab
 * syncSourceSelection opens when the fragment becomes visible.
 */
package com.renvozo.music;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import base.BaseFragment;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.pug.core.PugLog;
import download.AppDownloader;
import download.DownloadLiveData;
import download.DownloadStatus;
import toast.ToastUtil;

/**
 * 在线音乐 / 导入音乐两个来源的切换容器
 */
public class MusicSelectFramesFragment extends BaseFragment {

    /**
     * Bit 0 picks the tab. An odd value such as 1 or 3 opens the online list, and an even value
     * such as 2 opens the import list. It is reset to 1 whenever the fragment is hidden.
     */
    private int sourceType = 1;
    private String musicName = null;
    private String musicPath = null;
    private long startTime = 0;
    /**
     * Last item tried in either list. It stands in for a null argument when music is used or
     * cleared, and it is dropped on a no-music choice.
     */
    private MusicPlayController.MusicItem pendingMusic = null;
    /**
     * One holder shared by both listeners and passed by reference to the host and to
     * MusicDownloadHandler. Later copyFrom or reset calls therefore change what those callers
     * hold.
     */
    private MusicSelectFragment.VolumeTimeHolder selectionState = new MusicSelectFragment.VolumeTimeHolder();
    /**
     * Cached volume, updated from whichever slider is active. getCurrentVolume falls back to it
     * when the checked tab has no child.
     */
    private int volume = 50;

    private MusicSelectFragment onlineFragment = null;
    private MusicImportFragment importFragment = null;

    private RadioGroup sourceRadioGroup;
    private FrameLayout containerLayout;

    /**
     * True only while syncSourceSelection runs, so a programmatic tab change does not send the
     * import-tab analytics event.
     */
    private boolean switchingSource = false;

    /**
     * Fires on both user and programmatic check changes. Ids other than the two source buttons are
     * ignored.
     */
    private RadioGroup.OnCheckedChangeListener sourceChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radiobutton_music_select_source_online) {
                showOnlineFragment();
            } else if (checkedId == R.id.radiobutton_music_select_source_import) {
                showImportFragment();
            }
        }
    };

    /**
     * Receives events from the online list. Its getFragmentManager returns this fragment's child
     * fragment manager.
     */
    private MusicSelectFragment.MusicSelectListener onlineListener = new MusicSelectFragment.MusicSelectListener() {
        @Override
        public void onVolumeChanged(int oldVolume, int newVolume) {
            // no-op
        }

        @Override
        public void onPositionChanged(MusicSelectFragment.VolumeTimeSource position) {
            selectionState.copyFrom(position);
        }

        @Override
        public void onMusicApplied(MusicItemEntity entity) {
            // no-op
        }

        @Override
        public void onNoMusic() {
            // The active slider is read before anything is cleared, so the reset state keeps the
            // current volume instead of a default.
            volume = getCurrentVolume();
            pendingMusic = null;
            selectionState.reset().setVolume(volume);
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                MusicHostCallback callback = (MusicHostCallback) host;
                callback.hideLoading();
                callback.refreshUi();
            }
            if (onlineFragment != null) {
                onlineFragment.dismiss();
                // The no-music event is reported only when the online tab is the checked one.
                if (sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_online) {
                    onlineFragment.reportNoMusicSource();
                }
            }
            if (importFragment != null) {
                importFragment.clearSelection();
            }
        }

        @Override
        public void onClose() {
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                ((MusicHostCallback) host).refreshUi();
            }
            if (onlineFragment != null) {
                onlineFragment.dismiss();
                if (sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_online) {
                    onlineFragment.reportNoMusicClick();
                }
            }
            if (importFragment != null) {
                importFragment.resetPanels();
                importFragment.clearSelection();
            }
        }

        @Override
        public void onMusicCleared(@Nullable MusicItemEntity entity) {
            // Falls back to the last tried item when no entity is passed, so a previewed item can
            // still be applied.
            MusicPlayController.MusicItem cleared = entity;
            if (importFragment != null) {
                importFragment.clearSelection();
            }
            if (entity == null) {
                cleared = pendingMusic;
            }
            volume = getCurrentVolume();
            if (cleared != null) {
                cleared.setMusicVolume(volume);
            }
            selectionState.setVolume(volume);

            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                MusicHostCallback callback = (MusicHostCallback) host;
                if (cleared == null) {
                    callback.applyVolume(volume);
                    callback.hideLoading();
                } else if ((cleared.getTypeFlag() & 0x07) == 1) {
                    MusicItemEntity musicEntity = (MusicItemEntity) cleared;
                    if (musicEntity.isOnline()) {
                        (new MusicDownloadHandler(musicEntity, selectionState)).startDownload();
                        // Returns before refreshUi, because the download handler refreshes the
                        // host itself after success.
                        return;
                    } else {
                        // A local entity goes to the host at once, and the online list is
                        // dismissed with an OK report.
                        callback.selectMusic(musicEntity, selectionState);
                        if (onlineFragment != null) {
                            onlineFragment.dismiss();
                            onlineFragment.reportOkClick();
                        }
                    }
                } else {
                    callback.playMusic(cleared, selectionState);
                    if (importFragment != null) {
                        importFragment.resetPanels();
                        importFragment.reportSourceEvent();
                    }
                }
                callback.refreshUi();
            }
        }

        @Override
        public void onMusicPlay(MusicItemEntity entity, MusicSelectFragment.VolumeTimeSource position) {
            // Remembers the previewed item and its position, so a later use or clear with a null
            // entity applies it. The import selection is cleared at the same time.
            pendingMusic = entity;
            selectionState.copyFrom(position);
            if (importFragment != null) {
                importFragment.clearSelection();
            }
        }

        @Override
        public FragmentManager getFragmentManager() {
            return getChildFragmentManager();
        }
    };

    /**
     * Receives events from the import list. Its use and close paths follow the online listener's
     * clear and close paths, with an added validation step for type 4 items.
     */
    private MusicImportFragment.MusicImportListener importListener = new MusicImportFragment.MusicImportListener() {
        @Override
        public void onNoMusicClicked() {
            volume = getCurrentVolume();
            pendingMusic = null;
            selectionState.reset().setVolume(volume);
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                MusicHostCallback callback = (MusicHostCallback) host;
                callback.hideLoading();
                callback.refreshUi();
            }
            if (onlineFragment != null) {
                onlineFragment.dismiss();
                if (sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_online) {
                    onlineFragment.reportNoMusicSource();
                }
            }
            if (importFragment != null) {
                importFragment.clearSelection();
            }
        }

        @Override
        public void onMusicUsed(@Nullable MusicPlayController.MusicItem entity) {
            if (onlineFragment != null) {
                // Resets the online list's playback before the imported item is applied.
                onlineFragment.resetPlayback();
            }
            if (entity == null) {
                entity = pendingMusic;
            }
            if (entity != null) {
                int type = entity.getTypeFlag() & 0x07;
                if (type == 4) {
                    // An item whose masked type is 4 must pass MusicImportFragment.validateMusic.
                    // If it fails, the method returns before touching the volume, the selection
                    // state or the host.
                    if (!MusicImportFragment.validateMusic(entity)) {
                        return;
                    }
                }
            }
            volume = getCurrentVolume();
            if (entity != null) {
                entity.setMusicVolume(volume);
            }
            selectionState.setVolume(volume);

            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                MusicHostCallback callback = (MusicHostCallback) host;
                // With no item at all, only the current volume is applied and loading is hidden.
                if (entity == null) {
                    callback.applyVolume(volume);
                    callback.hideLoading();
                } else if ((entity.getTypeFlag() & 0x07) == 1) {
                    MusicItemEntity musicEntity = (MusicItemEntity) entity;
                    if (musicEntity.isOnline()) {
                        (new MusicDownloadHandler(musicEntity, selectionState)).startDownload();
                        return;
                    } else {
                        callback.selectMusic(musicEntity, selectionState);
                        if (onlineFragment != null) {
                            onlineFragment.dismiss();
                            onlineFragment.reportOkClick();
                        }
                    }
                } else {
                    callback.playMusic(entity, selectionState);
                    if (importFragment != null) {
                        importFragment.resetPanels();
                        importFragment.reportSourceEvent();
                    }
                }
                callback.refreshUi();
            }
        }

        @Override
        public void onMusicTried(MusicPlayController.MusicItem entity, MusicSelectFragment.VolumeTimeSource position) {
            pendingMusic = entity;
            // A null item resets the selection state. A non-null item with a null position keeps
            // the previous state.
            if (entity == null) {
                selectionState.reset();
            } else if (position != null) {
                selectionState.copyFrom(position);
            }
            if (onlineFragment != null) {
                onlineFragment.resetPlayback();
            }
        }

        @Override
        public void onMusicEdited(MusicSelectFragment.VolumeTimeSource position) {
            selectionState.copyFrom(position);
        }

        @Override
        public void onCloseClicked() {
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                ((MusicHostCallback) host).refreshUi();
            }
            if (onlineFragment != null) {
                onlineFragment.dismiss();
                if (sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_online) {
                    onlineFragment.reportNoMusicClick();
                }
            }
            if (importFragment != null) {
                importFragment.resetPanels();
                importFragment.clearSelection();
            }
        }

        @Override
        public void onExtractRequested(String sourcePath) {
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                ((MusicHostCallback) host).showToast(sourcePath);
            }
        }
    };

    /**
     * Reads the checked tab's slider: getColorProgress on the online tab, getVolume on the import
     * tab. If that child does not exist, the cached volume field is returned.
     */
    private int getCurrentVolume() {
        if (onlineFragment != null && sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_online) {
            return onlineFragment.getColorProgress();
        }
        if (importFragment != null && sourceRadioGroup != null && sourceRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_music_select_source_import) {
            return importFragment.getVolume();
        }
        return volume;
    }

    private void syncSourceSelection() {
        switchingSource = true;
        // RadioGroup.check on an id that is already checked does not fire the listener, so in that
        // case the matching show method is called directly.
        if ((sourceType & 1) == 1) {
            if (sourceRadioGroup.getCheckedRadioButtonId() != R.id.radiobutton_music_select_source_online) {
                sourceRadioGroup.check(R.id.radiobutton_music_select_source_online);
            } else {
                showOnlineFragment();
            }
        } else {
            if (sourceRadioGroup.getCheckedRadioButtonId() != R.id.radiobutton_music_select_source_import) {
                sourceRadioGroup.check(R.id.radiobutton_music_select_source_import);
            } else {
                showImportFragment();
            }
        }
        // The import lists are refreshed on every sync, whichever tab ends up shown.
        if (importFragment != null) {
            importFragment.refreshLists();
        }
        switchingSource = false;
    }

    private void showOnlineFragment() {
        ensureOnlineFragment();
        // When the online list is already showing, the slider and lock are left unchanged.
        if (onlineFragment.isVisible()) {
            return;
        }
        if (importFragment != null) {
            // The online slider is locked while the import list has a selection. It takes the
            // import slider's value so both sliders match across the switch.
            onlineFragment.setVolumeLock(importFragment.hasSelectedMusic());
            volume = importFragment.getVolume();
        }
        onlineFragment.setColorProgress(volume);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Added on first show under the tag that onCreate searches for after a restore.
        if (!onlineFragment.isAdded()) {
            transaction.add(R.id.framelayout_music_select_container, onlineFragment, "MusicSelectFragment");
        }
        if (importFragment != null && importFragment.isVisible()) {
            transaction.hide(importFragment);
        }
        transaction.show(onlineFragment);
        // commitNow applies the change before returning, so isVisible checks made right after see
        // the new state.
        transaction.commitNow();
    }

    private void showImportFragment() {
        ensureImportFragment();
        if (onlineFragment != null) {
            // Use is disabled on the import list while the online music panel is showing, and the
            // online slider value is carried over.
            boolean locked = onlineFragment.isMusicPanelShowing();
            importFragment.setUseDisabled(locked);
            volume = onlineFragment.getColorProgress();
        }
        importFragment.setVolumeProgress(volume);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (!importFragment.isAdded()) {
            transaction.add(R.id.framelayout_music_select_container, importFragment, "MusicImportFragment");
        }
        if (onlineFragment != null && onlineFragment.isVisible()) {
            transaction.hide(onlineFragment);
        }
        transaction.show(importFragment);
        transaction.commitNow();

        // Only switches made outside syncSourceSelection reach EventReporter.
        if (!switchingSource) {
            EventReporter.onEvent("sp_music_tab", "分类", "导入音乐");
        }
    }

    private void hideFragment(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.hide(fragment);
        // commitAllowingStateLoss lets the hide go through even after the host has saved its
        // state, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    private void ensureImportFragment() {
        if (importFragment == null) {
            // Created lazily with the current source type, path and start time. Values that arrive
            // later reach it through setPendingSelection and setCurrentPath.
            importFragment = MusicImportFragment.newInstance(6, 3000, sourceType, musicPath, startTime, importListener);
        }
    }

    public static MusicSelectFramesFragment newInstance() {
        MusicSelectFramesFragment fragment = new MusicSelectFramesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        // After a restore, the child manager already holds the children under the tags used in the
        // show methods. They are found here and wired to this instance's listeners below.
        if (savedInstanceState != null) {
            onlineFragment = (MusicSelectFragment) fragmentManager.findFragmentByTag("MusicSelectFragment");
            importFragment = (MusicImportFragment) fragmentManager.findFragmentByTag("MusicImportFragment");
        }

        if (onlineFragment == null) {
            ensureOnlineFragment();
        } else {
            onlineFragment.setCallback(onlineListener);
        }

        if (importFragment != null) {
            if (onlineFragment != null) {
                // Both children get one shared lock, set when the online music panel is showing or
                // the import list has a selection.
                boolean locked = onlineFragment.isMusicPanelShowing() || importFragment.hasSelectedMusic();
                onlineFragment.setVolumeLock(locked);
                importFragment.setUseDisabled(locked);
            }
            importFragment.setListener(importListener);
            importFragment.setPendingSelection(musicName, sourceType, musicPath, startTime);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_select_frame, container, false);
        sourceRadioGroup = view.findViewById(R.id.radiogroup_music_select_source);
        containerLayout = view.findViewById(R.id.framelayout_music_select_container);
        // The listener is attached before any check call, so the check made by syncSourceSelection
        // in onViewCreated shows the chosen child.
        sourceRadioGroup.setOnCheckedChangeListener(sourceChangeListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sourceRadioGroup != null) {
            // The listener is detached and both child references are dropped. From then on,
            // downloadMusic treats the online child as unavailable.
            sourceRadioGroup.setOnCheckedChangeListener(null);
        }
        onlineFragment = null;
        importFragment = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding resets the source to online and clears the import selection, path and both locks,
        // so the next show starts on the online tab.
        if (hidden) {
            sourceType = 1;
            musicPath = null;
            if (importFragment != null) {
                importFragment.clearSelection();
                importFragment.setUseDisabled(false);
                importFragment.setCurrentPath(null);
            }
            if (onlineFragment != null) {
                onlineFragment.setVolumeLock(false);
            }
        } else {
            // Showing again reopens the tab chosen by sourceType.
            syncSourceSelection();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A hidden fragment leaves the sync to onHiddenChanged(false).
        if (!isHidden()) {
            syncSourceSelection();
        }
    }

    public void ensureOnlineFragment() {
        if (onlineFragment == null) {
            // Created once per instance and then reused. onCreate calls this when no restored
            // child is found.
            onlineFragment = MusicSelectFragment.newInstance(6, 3000, onlineListener);
        }
    }

    public void prepareMenu(Menu menu) {
        // Only the import list adds menu items, and only while it is visible.
        if (importFragment != null && importFragment.isVisible()) {
            importFragment.populateMenu(menu);
        }
    }

    public void updateSelectedMusic(String musicName, int sourceType, long materialId, String musicPath, long startTime) {
        // The values are stored first, so a child created later by ensureImportFragment or a later
        // sync still receives them.
        this.musicName = musicName;
        this.sourceType = sourceType;
        this.musicPath = musicPath;
        this.startTime = startTime;

        if ((sourceType & 1) == 1 && onlineFragment != null) {
            onlineFragment.setTrimRange(materialId, startTime);
            if (importFragment != null) {
                importFragment.setCurrentPath("online://" + materialId);
            }
        } else if (importFragment != null) {
            importFragment.setPendingSelection(musicName, sourceType, musicPath, startTime);
            importFragment.setCurrentPath(musicPath);
        }
    }

    public void setVolume(int volume) {
        // Stored and pushed to both sliders, so either tab shows the same value.
        this.volume = volume;
        if (onlineFragment != null) {
            onlineFragment.setColorProgress(volume);
        }
        if (importFragment != null) {
            importFragment.setVolumeProgress(volume);
        }
    }

    public void searchImport(String keyword) {
        if (importFragment != null) {
            importFragment.selectExtractedMusic(keyword);
        }
    }

    public boolean handleBackPressed() {
        FragmentActivity host = getHostActivity();
        if (host instanceof MusicHostCallback) {
            // When dismissAndApply returns false, playback on the online list is reset.
            if (onlineFragment != null && !onlineFragment.dismissAndApply()) {
                onlineFragment.resetPlayback();
            }
            if (importFragment != null) {
                importFragment.clearSelection();
                hideFragment(importFragment);
            }
            ((MusicHostCallback) host).refreshUi();
            // True tells the caller the back press was handled. False is returned only when the
            // host does not implement MusicHostCallback.
            return true;
        }
        return false;
    }

    /**
     * 应用音乐
     */
    public void applyMusic(MusicItemEntity entity, MusicDownloader.DownloadCallback callback) {
        PugLog.d("MusicSelectFramesFragment", "applyMusicDate music --> " + entity.toString());
        String url = entity.getZip_url();
        // A zero material id or an empty zip URL returns without calling the callback, so the
        // caller gets no result.
        if (entity.getMaterialId() == 0 || TextUtils.isEmpty(url)) {
            return;
        }
        // The start time is reset to 0 and the duration fixed at 3000 before the download starts.
        entity.setStartTime(0);
        entity.setVideoDuration(3000);
        DownloadLiveData liveData = AppDownloader.getInstance().download(url, entity.getDownloadPath());
        // Observed with this fragment as lifecycle owner, so status updates stop once the fragment
        // is destroyed.
        liveData.observe(this, downloadStatus -> handleDownloadStatus(callback, entity, downloadStatus));
    }

    // 状态：2 完成，-1 / 3 失败，4 进行中，1 开始
    private static void handleDownloadStatus(final MusicDownloader.DownloadCallback downloadCallback, final MusicItemEntity entity, final DownloadStatus status) {
        // A null status is treated as a failure.
        if (status == null) {
            PugLog.d("MusicSelectFramesFragment", "status == null");
            if (downloadCallback != null) {
                downloadCallback.onDownloadError(false);
            }
            return;
        }
        PugLog.d("MusicSelectFramesFragment", status.toString());
        if (status.getStatus() == 2) {
            if (downloadCallback != null) {
                downloadCallback.onDownloadSuccess(entity);
            }
        } else if (status.getStatus() == -1 || status.getStatus() == 3) {
            // A failure with no callback falls back to a toast. Start and progress statuses are
            // dropped in that case, and status values not listed above are ignored.
            if (downloadCallback != null) {
                downloadCallback.onDownloadError(false);
            } else {
                ToastUtil.showResToast(R.string.material_download_failed);
            }
        } else if (status.getStatus() == 4) {
            if (downloadCallback != null) {
                downloadCallback.onDownloadProgress(entity, status.getProgress());
            }
        } else if (status.getStatus() == 1) {
            if (downloadCallback != null) {
                downloadCallback.onDownloadStart();
            }
        }
    }

    public void stopOnlinePlayback() {
        if (onlineFragment != null) {
            onlineFragment.stopAndShow();
        }
    }

    /**
     * Downloads one online entity and, on success, passes it with the shared selection holder to
     * the host. It also serves as the downloader's owner for the loading UI and the lifecycle.
     */
    private class MusicDownloadHandler implements MusicDownloader.DownloadCallback, MusicDownloader.DownloadOwner {

        /**
         * Holds the selection holder that was passed in, not a copy.
         */
        MusicSelectFragment.VolumeTimeSource callback;
        MusicItemEntity entity;

        public MusicDownloadHandler(MusicItemEntity entity, MusicSelectFragment.VolumeTimeSource callback) {
            this.entity = entity;
            this.callback = callback;
        }

        @Override
        public void onDownloadStart() {

        }

        @Override
        public void onDownloadProgress(MusicItemEntity entity, int progress) {

        }

        @Override
        public void onDownloadSuccess(MusicItemEntity entity) {
            // Loading is hidden before the host is called, even when the host does not implement
            // the callback.
            hideLoading();
            FragmentActivity host = getHostActivity();
            if (host instanceof MusicHostCallback) {
                MusicHostCallback outer = (MusicHostCallback) host;
                outer.selectMusic(entity, callback);
                if (onlineFragment != null) {
                    onlineFragment.dismiss();
                    onlineFragment.reportOkClick();
                }
                outer.refreshUi();
            }
        }

        @Override
        public void onDownloadError(boolean progress) {
            // The failure toast is shown only when the flag is false.
            if (!progress) {
                ToastUtil.showResToast(R.string.material_download_failed);
            }
        }

        public void startDownload() {
            // This handler is passed both to the MusicDownloader constructor and to download.
            new MusicDownloader(entity, true, this).download(this);
        }

        @Override
        public void showLoading() {
            showProcessing();
        }

        @Override
        public void hideLoading() {
            hideProgress();
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return MusicSelectFramesFragment.this.getLifecycle();
        }
    }

    /**
     * Implemented by the host activity. Every call site in this fragment checks instanceof first,
     * so a host without it gets no callbacks.
     */
    public interface MusicHostCallback {
        void showToast(String sourcePath);

        void playMusic(MusicPlayController.MusicItem item, MusicSelectFragment.VolumeTimeSource position);

        void selectMusic(MusicItemEntity entity, MusicSelectFragment.VolumeTimeSource position);

        void applyVolume(int volume);

        void hideLoading();

        void refreshUi();
    }

    public void downloadMusic(final long musicId, final MusicDownloader.DownloadCallback callback) {
        // When the online child does not exist, one retry runs on the main thread after 100 ms. If
        // the child is still null then, the callback gets onDownloadError(false).
        if (onlineFragment == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onlineFragment == null) {
                        callback.onDownloadError(false);
                    } else {
                        showOnlineFragment();
                        onlineFragment.loadMusicAtStart(musicId, callback);
                    }
                }
            }, 100);
        } else {
            onlineFragment.loadMusicAtStart(musicId, callback);
        }
    }

}
