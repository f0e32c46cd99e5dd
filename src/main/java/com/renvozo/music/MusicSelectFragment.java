/*
 * Hosts a music picker panel where the user browses music categories in tabs, previews tracks,
 * sets the music and original-sound volumes and hands the choice back to a MusicSelectListener.
 * newInstance packs the caller type and duration into the arguments. onCreate derives the display
 * mode and colors from the type. onViewCreated wires the seek bars, creates a MusicPlayController
 * and a MusicDetailPanel over the ViewPager, starts loading the music list and tries to preselect
 * a track. Results arrive through the DetailCallback methods and click handling, which fill
 * duration and volumes into a MusicItemEntity, hide this fragment by its tag and notify the
 * listener. A download that finishes while the fragment is stopped is parked in pendingAction and
 * run from onStart.
 */
package com.renvozo.music;

import android.app.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.MTSeekBar;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.mtcommunity.common.bean.MusicBean;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.views.ColorfulSeekBar;
import base.BaseFragment;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.pug.core.PugLog;
import music.autoselect.AutoSelectMusicManager;
import clickutil.RapidActionGuard;

import java.util.HashMap;

/**
 * Serves both as the panel's DetailCallback, receiving selection and playback events from
 * MusicDetailPanel, and as the click listener for the no-music, close, top-space and OK views.
 */
public class MusicSelectFragment extends BaseFragment implements MusicDetailPanel.DetailCallback, View.OnClickListener {

    public static final String KEY_DURATION = "keyDuration";
    public static final String KEY_TYPE = "keyType";
    /**
     * Argument key for a serialized MusicItemEntity that tryJumpApply reads for the publish type;
     * setArgumentMusic writes it.
     */
    public static final String KEY_SELECTED = "keyMusic";
    private static final String TAG = "MusicSelectFragment";
    /**
     * Type constants passed to newInstance; the type picks the layout mode, which volume controls
     * show, which listener method receives a result, and the source label sent with events.
     */
    public static final int TYPE_COMMUNITY_DEFAULT = 1;
    public static final int TYPE_CAMERA = 2;
    public static final int TYPE_PINTU = 3;
    public static final int TYPE_BEAUTY = 4;
    public static final int TYPE_PUBLISH = 5;
    public static final int TYPE_VIDEO_BEAUTY = 6;

    /**
     * MODE_BLACK is set for the community default and beauty types, and MODE_WHITE for video
     * beauty; every other type keeps mode 0, which selects the default layout, colors and thumbs.
     */
    public static final int MODE_BLACK = 1;
    public static final int MODE_WHITE = 2;

    private int type;
    private int mode;

    private int darkColor;
    private int grayColor;
    private int tabIndicatorColor;
    /**
     * Set on the first pass through applyEditedMusic, so its download attempt runs at most once
     * per instance.
     */
    private boolean secondTry = false;
    /**
     * A single holder reused for every onPositionChanged and onMusicPlay call, so listeners see
     * its values change later unless they copy them.
     */
    private VolumeTimeHolder volumeTime = new VolumeTimeHolder();
    /**
     * A value of -1 means no trim range is waiting; setTrimRange fills these two fields,
     * onViewCreated consumes them, and hiding or resetPlayback clears them.
     */
    private long pendingStartTime = -1;
    private long pendingTime = 0;
    /**
     * Passed to scheduleScrollToSelected when the panel is shown; hiding a video beauty panel
     * turns it off, and setTrimRange turns it back on.
     */
    private boolean autoPlay = true;
    /**
     * One-shot action queued while the fragment is stopped; onStart runs it and clears it, and a
     * later queued action replaces an earlier one.
     */
    private Runnable pendingAction;
    private boolean paused;
    /**
     * A value of -1 means no music slider value has been recorded yet; both seek bar listeners
     * update it, and getMusicEntity and onPlaybackReset copy it onto entities and the time holder.
     */
    private int colorfulProgress = -1;
    private WaitingDialog loadingDialog;
    private int colorfulProgressCache = 50;
    /**
     * When true, updateVolumeUi(true) takes the enabled branch, so the volume controls stay active
     * even with no music chosen.
     */
    private boolean volumeLocked = false;

    /**
     * Video duration handed to entities and the panel; newInstance and setDuration both raise it
     * to at least 3000.
     */
    private int duration;
    private MusicPlayController player;
    private MTSeekBar musicVolumeSeekBar;
    private MTSeekBar originalVolumeSeekBar;
    private ColorfulSeekBar colorfulVolumeSeekBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * The MusicDetailPanel built in onViewCreated; it stays null before then, and loadMusic waits
     * for it.
     */
    private MusicDetailPanel pager;
    private MusicSelectListener callback;
    private TextView emptyView;
    private ImageView noMusicIcon;
    private TextView noMusicText;
    private LinearLayout noMusicLayout;
    private ImageView closeIcon;
    private int cyanColor;
    private int normalColor;
    private int accentColor;

    /**
     * Gets the list loader for this type and panel and starts loading; onDestroy clears the
     * loader's callback.
     */
    private void prefetchMusic() {
        MusicListLoader.obtain(type, pager).loadMusic();
    }


    /**
     * The duration is clamped to a minimum of 3000: a request of 1200 is stored as 3000, and 5000
     * stays 5000. The listener is stored on the instance directly, not in the arguments.
     */
    public static MusicSelectFragment newInstance(int type, int duration, MusicSelectListener listener) {
        MusicSelectFragment fragment = new MusicSelectFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putInt(KEY_DURATION, Math.max(duration, 3000));
        fragment.setArguments(args);
        fragment.setCallback(listener);
        return fragment;
    }

    /**
     * Restores the static defaults that camera panels start from: original sound 100 and music 50.
     */
    public static void resetVolumes() {
        defaultOriginalVolume = 100;
        defaultMusicVolume = 50;
    }

    /**
     * Sends the panel-shown event tagged with the source label for the given type; it runs from
     * onCreate for video beauty and every time the fragment is shown.
     */
    private void reportChoiceShow(int type) {
        EventReporter.onEvent("music_choice_hwshow", "来源", getSourceLabel(type), EventType.AUTO);
    }

    /**
     * Uses the plain music seek bar in the non-white modes and the colorful bar in white mode, and
     * returns 0 before either view exists.
     */
    private int getMusicVolume() {
        if (musicVolumeSeekBar != null) {
            return musicVolumeSeekBar.getProgress();
        }
        return colorfulVolumeSeekBar != null ? colorfulVolumeSeekBar.getProgress() : 0;
    }

    /**
     * For the camera type, the released slider's value is also written to the static defaults, so
     * the next camera panel starts with the same volumes.
     */
    private void reportVolumeAdjust(boolean isBgMusic) {
        HashMap<String, String> map = new HashMap<>(5);
        map.put("分类", isBgMusic ? "音乐" : "原声");
        map.put("来源", getSourceName());
        EventReporter.onEvent("music_slider_adjustment", map);
        if (type == TYPE_CAMERA) {
            if (isBgMusic) {
                defaultMusicVolume = musicVolumeSeekBar.getProgress();
            } else {
                defaultOriginalVolume = originalVolumeSeekBar.getProgress();
            }
        }
    }

    /**
     * Shared by the music and original-sound bars, but only music bar changes reach the player:
     * progress 75 becomes volume 0.75f. On release, it reports which bar moved.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == musicVolumeSeekBar && player != null) {
                player.setVolume(progress / 100f);
                colorfulProgress = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            reportVolumeAdjust(seekBar == musicVolumeSeekBar);
        }
    };

    /**
     * Used by the preselection paths. Unlike onMusicApplied, it forces the original volume to 0
     * and sets the given start time. Video beauty receives onMusicCleared with the entity instead
     * of onMusicApplied, and the volume controls are re-enabled afterwards.
     */
    private void applyMusic(MusicItemEntity entity, long startTime) {
        if (callback != null && entity != null) {
            entity.setVideoDuration(duration);
            entity.setMusicVolume(getMusicVolume());
            entity.setOriginalVolume(0);
            entity.setStartTime(startTime);
            hideFragment(callback.getFragmentManager());
            if (type == TYPE_VIDEO_BEAUTY) {
                callback.onMusicCleared(entity);
            } else {
                callback.onMusicApplied(entity);
            }
            updateVolumeUi(false);

        }
    }

    /**
     * Only the camera and beauty types emit an event; any other type sends nothing.
     */
    public static void reportImportSave(int type) {
        if (type == TYPE_CAMERA) {
            EventReporter.onEvent("sp_importmusic_save", "分类", "视频提取");
        } else if (type == TYPE_BEAUTY) {
            EventReporter.onEvent("sp_importmusic_save", "分类", "本地音乐");
        }
    }


    /**
     * Skips null entities, mute no-music entries and user-voice entries.
     */
    public static void reportMusicSave(MusicItemEntity musicData, int type) {
        if (musicData != null && !musicData.isMute() && !musicData.isUserVoice()) {
            HashMap<String, String> map = buildMusicEventParams(musicData, type);
            EventReporter.onEvent("music_save", map);
        }
    }

    /**
     * Runs only for the publish type, only while AutoSelectMusicManager.enabled is false, and only
     * once. It downloads only when the manager reports requesting and ready and holds a cached
     * entity. The cached start time is divided by 1000 for loadMusic (2500 becomes 2.5f), while
     * applyMusic receives the undivided value.
     */
    private void applyEditedMusic() {
        if (type != TYPE_PUBLISH) {
            PugLog.recordLevel4("zyyyyyyy", "不是发布编辑不应用");
            return;
        }
        if (AutoSelectMusicManager.enabled) {
            PugLog.recordLevel4("zyyyyyyy", "从发布页回来不应用");
            return;
        }
        if (secondTry) {
            PugLog.recordLevel4("zyyyyyyy", "不走第二次");
            return;
        }
        secondTry = true;
        PugLog.recordLevel4("zyyyyyyy", "是否需要应用：" + AutoSelectMusicManager.requesting +
                "  音乐是否下载完：" + AutoSelectMusicManager.ready +
                "  音乐bean是否存在：" + (AutoSelectMusicManager.cachedEntity != null));
        if (AutoSelectMusicManager.requesting && AutoSelectMusicManager.ready && AutoSelectMusicManager.cachedEntity != null) {
            loadMusic(AutoSelectMusicManager.cachedEntity.getMaterialId(), AutoSelectMusicManager.cachedEntity.getStartTime() / 1000f, new MusicDownloader.DownloadCallback() {
                @Override
                public void onDownloadStart() {

                }

                @Override
                public void onDownloadSuccess(MusicItemEntity entity) {
                    // Applies only if the player has no current music, so a track the user is
                    // already previewing is not replaced.
                    if (player.getCurrentMusic() == null) {
                        if (!paused) {
                            applyMusic(entity, AutoSelectMusicManager.cachedEntity.getStartTime());
                            // The try and use events need the category list and the view pager;
                            // the category comes from the tab currently selected.
                            if (pager != null && pager.getCategories() != null && viewPager != null) {
                                HashMap<String, String> map = new HashMap<>(16);
                                map.put("音乐", String.valueOf(entity.getMaterialId()));
                                map.put("分类", String.valueOf(pager.getCategories().get(viewPager.getCurrentItem()).getSub_category_id()));
                                map.put("类型", String.valueOf(entity.getSource()));
                                map.put("来源", getSourceName());
                                EventReporter.onEvent("music_try", map);
                                EventReporter.onEvent("music_use", buildMusicEventParams(entity, type));
                            }
                        } else {
                            // The fragment is stopped, so the apply waits for onStart.
                            pendingAction = () -> applyOnResume(entity);
                        }
                    }
                }

                private void applyOnResume(MusicItemEntity entity) {
                    applyMusic(entity, AutoSelectMusicManager.cachedEntity.getStartTime());
                }

                @Override
                public void onDownloadError(boolean serverError) {
                    PugLog.recordLevel4("zyyyyyyy", "应用失败");
                }

                @Override
                public void onDownloadProgress(MusicItemEntity entity, int progress) {

                }
            });
        }
    }

    /**
     * The crop entry takes one of two labels, chosen by whether startTime is above 0, and the
     * source entry comes from getSourceLabel for the given type.
     */
    public static HashMap<String, String> buildMusicEventParams(MusicItemEntity musicData, int type) {
        HashMap<String, String> map = new HashMap<>(16);
        map.put("音乐", String.valueOf(musicData.getMaterialId()));
        map.put("分类", String.valueOf(musicData.getSubCaterogyId()));
        map.put("音乐滑竿值", String.valueOf(musicData.getMusicVolume()));
        map.put("类型", String.valueOf(musicData.getSource()));
        map.put("裁剪", musicData.getStartTime() > 0 ? "是" : "否");
        map.put("来源", getSourceLabel(type));
        return map;
    }

    /**
     * Chooses a track to preselect. The publish store's music is used only while
     * AutoSelectMusicManager.enabled is false. Camera uses that music's id with start 0. Publish
     * prefers the entity in the arguments, with its id and start time, and falls back to the
     * store. Other types never preselect. It returns false when the id is 0, so onViewCreated
     * falls back to applyEditedMusic. It returns true as soon as a download is requested, whatever
     * its outcome.
     */
    private boolean tryJumpApply() {
        MusicBean bean = AutoSelectMusicManager.enabled ? null : PublishStore.INSTANCE.getSelectedMusic();
        long materialId = 0;
        long startTime = 0;
        if (type == TYPE_CAMERA) {
            if (bean != null) {
                materialId = bean.getMusicId();
            }
        } else if (type == TYPE_PUBLISH) {
            Bundle args = getArguments();
            MusicItemEntity entity = args != null ? (MusicItemEntity) args.getSerializable(KEY_SELECTED) : null;
            if (entity != null) {
                materialId = entity.getMaterialId();
                startTime = entity.getStartTime();
            } else if (bean != null) {
                materialId = bean.getMusicId();
            }
        }
        if (materialId == 0) {
            return false;
        }
        final long applyStartTime = startTime;
        loadMusic(materialId, startTime / 1000f, new MusicDownloader.DownloadCallback() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadSuccess(MusicItemEntity entity) {
                // With no activity the fragment is detached, so the result is dropped.
                if (getSecureActivity() == null) {
                    return;
                }
                // For camera, the paused check and the apply are posted to the main looper and run
                // in a later message there.
                if (type == TYPE_CAMERA) {
                    new Handler(Looper.getMainLooper()).post(()->
                        applyWhenResumed(entity, applyStartTime));
                } else {
                    if (!paused) {
                        applyMusic(entity, applyStartTime);
                    } else {
                        pendingAction = () -> applyOnResumeDeferred(entity, applyStartTime);
                    }
                }
            }

            private void applyWhenResumed(MusicItemEntity entity, long startTime) {
                if (getSecureActivity() == null) {
                    return;
                }
                if (!paused) {
                    applyMusic(entity, startTime);
                } else {
                    pendingAction = () -> applyOnResume(entity, startTime);
                }
            }

            private void applyOnResume(MusicItemEntity entity, long startTime) {
                applyMusic(entity, startTime);
            }

            private void applyOnResumeDeferred(MusicItemEntity entity, long startTime) {
                applyMusic(entity, startTime);
            }

            @Override
            public void onDownloadError(boolean serverError) {

            }

            @Override
            public void onDownloadProgress(MusicItemEntity entity, int progress) {

            }
        });
        return true;
    }

    /**
     * True while the panel holds a selected item; hideFragment clears that item.
     */
    public boolean isMusicPanelShowing() {
        return pager != null && pager.selectedItem != null;
    }

    /**
     * Acts only if hideFragment actually hid the fragment. It then reports the music and original
     * volumes. When the panel has no selected position (below 0), it also clears the playing state
     * and disables the volume controls. It returns whether the fragment was hidden.
     */
    public boolean dismissAndApply() {
        if (callback != null && hideFragment(callback.getFragmentManager())) {
            callback.onVolumeChanged(getMusicVolume(), originalVolumeSeekBar.getProgress());
            if (pager.getSelectedPosition() < 0) {
                pager.clearPlayingState();
                updateVolumeUi(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the fragment by the TAG string, so it only works when this fragment was added under
     * that tag; an already hidden fragment gives false. commitAllowingStateLoss lets the hide go
     * through even after the host has saved its state.
     */
    public boolean hideFragment(FragmentManager manager) {
        if (manager == null) {
            return false;
        }
        Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment instanceof MusicSelectFragment) {
            if (!fragment.isHidden()) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(0, R.anim.slide_out_to_bottom_with_accelerate);
                transaction.hide(fragment);
                transaction.commitAllowingStateLoss();
                if (pager != null) {
                    pager.selectedItem = null;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Updates only the time on the shared holder and leaves the volume as it was.
     */
    protected void onTimeChanged(long time) {
        volumeTime.setTime(time);
        if (callback != null) {
            callback.onPositionChanged(volumeTime);
        }
    }


    /**
     * Callbacks the host implements; onVolumeChanged receives the music progress first and the
     * original-sound progress second, as dismissAndApply calls it.
     */
    public interface MusicSelectListener {

        void onNoMusic();

        void onClose();

        void onPositionChanged(VolumeTimeSource timeSource);

        void onMusicApplied(MusicItemEntity entity);

        void onVolumeChanged(int volumeProgress, int volumeProgress1);

        void onMusicCleared(@Nullable MusicItemEntity entity);

        void onMusicPlay(MusicItemEntity entity, VolumeTimeSource timeSource);

        /**
         * Used to find and hide this fragment by tag.
         */
        FragmentManager getFragmentManager();
    }

    public boolean isPlaying() {
        return pager.clearPlaceholderItem(false);
    }

    /**
     * Clears the panel's playing state, disables the colorful bar and drops any pending trim
     * range.
     */
    public void resetPlayback() {
        if (pager != null) {
            pager.clearPlayingState();
        }
        if (colorfulVolumeSeekBar != null) {
            colorfulVolumeSeekBar.setEnabled(false);
        }
        pendingStartTime = -1;
        pendingTime = 0;
    }


    /**
     * If the panel is not built yet, it retries once after 100 ms on the main thread. If the panel
     * is still missing then, the callback gets onDownloadError(false); if the activity is gone,
     * the callback is never called. Otherwise it switches to the first tab before requesting the
     * selection.
     */
    public void loadMusic(long materialId, float startTime, MusicDownloader.DownloadCallback callback) {
        if (pager == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getSecureActivity() != null) {
                        if (pager == null) {
                            callback.onDownloadError(false);
                        } else {
                            pager.requestApplySelection(materialId, startTime, callback);
                        }
                    }
                }
            }, 100);
        } else {
            viewPager.setCurrentItem(0);
            pager.requestApplySelection(materialId, startTime, callback);
        }
    }

    public void stopAndShow() {
        if (pager != null) {
            pager.clearPlayingState();
            updateVolumeUi(true);
        }
    }

    /**
     * When a slider value has been recorded (0 or more), it overwrites the found entity's music
     * volume.
     */
    public MusicItemEntity getMusicEntity(long materialId) {
        MusicItemEntity entity = pager.findEntityById(materialId);
        if (entity != null && colorfulProgress >= 0) {
            entity.setMusicVolume(colorfulProgress);
        }
        return entity;
    }

    public void loadMusicAtStart(long materialId, MusicDownloader.DownloadCallback callback) {
        loadMusic(materialId, 0, callback);
    }

    /**
     * Skips null and user-voice entities and the ids 0 and 20039000L. Template entries report
     * category "0" and type "-1" instead of the entity's own values.
     */
    public void reportTemplateTry(MusicItemEntity entity, boolean isTemplate) {
        if (entity != null && !entity.isUserVoice() && entity.getMaterialId() != 0 && entity.getMaterialId() != 20039000L) {
            PugLog.recordLevel1(TAG, "reportMusicTemplateTry: " + entity.toString() + " isLocal=" + isTemplate);
            HashMap<String, String> map = new HashMap<>(8);
            map.put("音乐", String.valueOf(entity.getMaterialId()));
            map.put("分类", isTemplate ? "0" : String.valueOf(entity.getSubCaterogyId()));
            map.put("类型", isTemplate ? "-1" : String.valueOf(entity.getSource()));
            map.put("来源", getSourceName());
            EventReporter.onEvent("music_template_try",map);
        }
    }

    /**
     * Applies the range at once only while the fragment is hidden and the panel exists. Otherwise
     * it stores the range in the pending fields, which onViewCreated applies and a hide or
     * resetPlayback discards.
     */
    public void setTrimRange(long time, long playTime) {
        autoPlay = true;
        if (isHidden() && pager != null) {
            pager.selectMaterialById(time, playTime);
            updateVolumeUi(false);
        } else {
            pendingStartTime = time;
            pendingTime = playTime;
        }
    }

    public void setVolumeLock(boolean lock) {
        this.volumeLocked = lock;
    }

    /**
     * Needs the view to exist; enabling restores the dark thumb and disabling uses disableSeekBar.
     */
    public void setOriginalEnabled(boolean enable) {
        if (enable) {
            originalVolumeSeekBar.setEnabled(true);
            originalVolumeSeekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb_none_dark));
        } else {
            disableSeekBar(originalVolumeSeekBar);
        }
    }

    /**
     * Does nothing without an arguments bundle. tryJumpApply reads the value in onViewCreated, so
     * it must be set before the view is created to take effect.
     */
    public void setArgumentMusic(MusicItemEntity entity) {
        Bundle args = getArguments();
        if (args != null) {
            args.putSerializable(KEY_SELECTED, entity);
        }
    }

    public void setCallback(MusicSelectListener callback) {
        this.callback = callback;
    }

    /**
     * Any type outside the six constants gets an empty label.
     */
    public static String getSourceLabel(int type) {
        String label;
        if(type == TYPE_COMMUNITY_DEFAULT){
            label = "社区文字";
        }else if (type == TYPE_CAMERA) {
            label = "相机";
        } else if (type == TYPE_PINTU) {
            label = "拼图";
        } else if (type == TYPE_BEAUTY) {
            label = "美化";
        } else if (type == TYPE_PUBLISH) {
            label = "图文配乐";
        } else if (type == TYPE_VIDEO_BEAUTY) {
            label = "视频美化";
        } else {
            label = "";
        }
        return label;
    }

    /**
     * Hides the fragment and reports the volumes when it was visible, then always resets playback.
     */
    public void dismiss() {
        dismissAndApply();
        resetPlayback();
    }

    /**
     * If the colorful bar is missing or already at this value, only colorfulProgress is stored.
     * Otherwise the bar is moved and the value goes into the cache field, without writing
     * colorfulProgress directly.
     */
    public void setColorProgress(int progress) {
        if (colorfulVolumeSeekBar == null || progress == colorfulVolumeSeekBar.getProgress()) {
            colorfulProgress = progress;
        } else if (colorfulVolumeSeekBar != null) {
            colorfulVolumeSeekBar.setProgress(progress);
            colorfulProgressCache = progress;
        }
    }

    /**
     * Returns -1 until a slider value has been recorded.
     */
    public int getColorProgress() {
        return colorfulProgress;
    }

    /** Shows a waiting dialog while a music downloads; hideLoading closes it. */
    public void showLoading() {
        Activity activity = getSecureActivity();
        if (activity == null) {
            return;
        }
        // The dialog is created once and reused on later calls.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(activity);
        }
        loadingDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is not showing.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Does nothing before the no-music views exist. Passing true while unlocked tints the no-music
     * entry with the accent color and disables both music bars. Otherwise it enables them and
     * picks colors and thumb by mode.
     */
    public void updateVolumeUi(boolean disable) {
        if (noMusicIcon == null || noMusicText == null) {
            return;
        }
        if (disable && !volumeLocked) {
            noMusicIcon.setColorFilter(accentColor);
            noMusicText.setTextColor(accentColor);
            disableSeekBar(musicVolumeSeekBar);
            if (colorfulVolumeSeekBar != null) {
                colorfulVolumeSeekBar.setEnabled(false);
            }
        } else {
            if (musicVolumeSeekBar != null) {
                musicVolumeSeekBar.setEnabled(true);
            }
            if (colorfulVolumeSeekBar != null) {
                colorfulVolumeSeekBar.setEnabled(true);
            }
            // The thumb stays 0 only in white mode, where setThumb is skipped.
            int resId = 0;
            if (mode == MODE_BLACK) {
                noMusicIcon.setColorFilter(Color.WHITE);
                noMusicText.setTextColor(Color.WHITE);
                resId = R.drawable.meitu_video__music_volume_seek_bar_thumb_none_dark;
            } else if (mode == MODE_WHITE) {
                noMusicIcon.setColorFilter(Color.WHITE);
                noMusicText.setTextColor(Color.WHITE);
            } else {
                noMusicIcon.setColorFilter(normalColor);
                noMusicText.setTextColor(normalColor);
                resId = R.drawable.meitu_video__music_volume_seek_bar_thumb_normal;
            }
            if (mode != MODE_WHITE && musicVolumeSeekBar != null) {
                musicVolumeSeekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), resId));
            }
        }
    }

    /**
     * Ignored until the panel exists; otherwise the value is clamped to at least 3000, narrowed to
     * int and passed to the panel.
     */
    public void setDuration(long duration) {
        if (pager != null) {
            this.duration = (int) Math.max(duration, 3000);
            pager.setVideoDurationMs(this.duration);
        }
    }


    /**
     * Disables the bar and gives it the empty thumb drawable; a null bar is ignored.
     */
    private void disableSeekBar(SeekBar seekBar) {
        if (seekBar == null) {
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb_none));
    }

    /**
     * Re-enables the volume controls. It then plays the panel's selected item with the holder
     * reset and set to that item's scroll start time and colorfulProgress, which is still -1 if no
     * slider has moved.
     */
    @Override
    public void onPlaybackReset() {
        updateVolumeUi(false);
        if (callback != null) {
            volumeTime.reset().setTime(pager.selectedItem.getScrollStartTime()).setVolume(colorfulProgress);
            callback.onMusicPlay(pager.selectedItem, volumeTime);
        }
    }

    /**
     * Unlike applyMusic, it keeps the original-sound slider value and leaves the entity's start
     * time as it is. The use event is sent for any non-user-voice entity, even when no listener is
     * set.
     */
    @Override
    public void onMusicApplied(MusicItemEntity entity) {
        if (callback != null && entity != null) {
            entity.setVideoDuration(duration);
            entity.setMusicVolume(getMusicVolume());
            entity.setOriginalVolume(originalVolumeSeekBar.getProgress());
            hideFragment(callback.getFragmentManager());
            if (type == TYPE_VIDEO_BEAUTY) {
                callback.onMusicCleared(entity);
            } else {
                callback.onMusicApplied(entity);
            }
        }
        if (entity != null && !entity.isUserVoice()) {
            EventReporter.onEvent("music_use", buildMusicEventParams(entity, type));
        }
    }

    @Override
    public String getSourceName() {
        return MusicSelectFragment.getSourceLabel(type);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        // The no-music entry hides the panel and builds a mute entity with music volume 0, the
        // video duration and the original slider value. Video beauty gets onNoMusic instead of the
        // entity.
        if (id == R.id.ll_no_music) {
            MusicSelectListener callback = this.callback;
            if (callback != null) {
                hideFragment(callback.getFragmentManager());
                MusicItemEntity entity = new MusicItemEntity();
                if (type == TYPE_COMMUNITY_DEFAULT) {
                    entity.setMaterialId(0);
                } else {
                    entity.setMaterialId(20039000L);
                }
                entity.setVideoDuration(duration);
                entity.setMaterialId(0);
                entity.setMusicVolume(0);
                entity.setOriginalVolume(originalVolumeSeekBar.getProgress());
                entity.setMute(true);
                updateVolumeUi(true);
                if (type == TYPE_VIDEO_BEAUTY) {
                    callback.onNoMusic();
                } else {
                    callback.onMusicApplied(entity);
                }
            }
            // Other types also stop playback and report the choice.
            if (type != TYPE_VIDEO_BEAUTY) {
                resetPlayback();
                reportNoMusicSource();
            }
        } else if (id == R.id.iv_close_icon) {

            // Close reports its click only in white mode outside video beauty. Video beauty hands
            // closing to onClose without hiding itself.
            if(mode == MODE_WHITE && type != TYPE_VIDEO_BEAUTY){
                reportNoMusicClick();
            }

            if (type != TYPE_VIDEO_BEAUTY) {
                dismissAndApply();
            } else if (callback != null) {
                callback.onClose();
            }
        } else if (id == R.id.view_top_space) {
            // For every type except video beauty, the top space acts like close without the
            // report.
            if (type != TYPE_VIDEO_BEAUTY) {
                dismissAndApply();
            }
        } else if (id == R.id.iv_ok_button) {
            if(mode == MODE_WHITE && type != TYPE_VIDEO_BEAUTY){
                reportOkClick();
            }

            // If applyCurrentItem reports false, the panel just dismisses. In video beauty with
            // nothing selected, the listener gets onMusicCleared(null).
            if (type != TYPE_VIDEO_BEAUTY) {
                if (!pager.applyCurrentItem()) {
                    dismissAndApply();
                }
            } else {
                if (pager.selectedItem != null) {
                    if (!pager.applyCurrentItem()) {
                        dismissAndApply();
                    }
                } else if (callback != null) {
                    callback.onMusicCleared(null);
                }
            }
        }
    }

    public void reportNoMusicClick() {
        EventReporter.onEvent("sp_musicwindow_no");
    }

    public void reportOkClick() {
        EventReporter.onEvent("sp_musicwindow_yes");
    }
    public void reportNoMusicSource() {
        EventReporter.onEvent("music_click_no", "来源", getSourceName());
    }


    /**
     * Reads the type and duration from the arguments that newInstance sets. accentColor takes
     * cyanColor's value in white mode.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getInt(KEY_TYPE);
        if (type == TYPE_COMMUNITY_DEFAULT) {
            mode = MODE_BLACK;
        } else if (type == TYPE_BEAUTY) {
            mode = MODE_BLACK;
        } else if (type == TYPE_VIDEO_BEAUTY) {
            mode = MODE_WHITE;
        }
        duration = getArguments().getInt(KEY_DURATION);
        darkColor = Color.parseColor("#2e2e30");
        grayColor = Color.parseColor("#a0a3a6");
        cyanColor = Color.parseColor("#45d9fc");
        tabIndicatorColor = Color.WHITE;
        normalColor = Color.parseColor("#2c2e30");
        accentColor = Color.parseColor("#FF3267");
        if (mode == MODE_WHITE) {
            accentColor = cyanColor;
        }
        if (type == TYPE_VIDEO_BEAUTY) {
            reportChoiceShow(type);
        }
    }

    /**
     * Black mode inflates the dark layout, white mode the cyan layout, and mode 0 the default
     * layout.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mode == MODE_BLACK ? inflater.inflate(R.layout.fragment_music_select_new_dark, container, false) : mode == MODE_WHITE ? inflater.inflate(R.layout.fragment_music_select_new_cyan, container, false) : inflater.inflate(R.layout.fragment_music_select_new, container, false);
    }

    /**
     * Clears the static callback of MusicListLoader, the counterpart of prefetchMusic.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MusicListLoader.clearCallback();
    }

    /**
     * Hiding releases the player, restores the panel's selection and drops any pending trim range,
     * and for video beauty it stops auto-play on the next show. Showing reports the event, scrolls
     * to the selected item and disables the volume controls when nothing is selected.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (player != null) {
                player.releasePlayer();
            }
            if (pager != null) {
                pager.restoreSelection();
            }
            pendingStartTime = -1;
            pendingTime = 0;
            if (type == TYPE_VIDEO_BEAUTY) {
                autoPlay = false;
            }
        } else {
            reportChoiceShow(type);
            if (pager != null) {
                pager.scheduleScrollToSelected(autoPlay);
                updateVolumeUi(pager.selectedItem == null);
            }
        }

    }

    /**
     * White mode sets its own indicator drawable and leaves the no-music background as the layout
     * defines it.
     */
    private void updateTabIndicator() {
        if (mode == MODE_BLACK) {
            tabLayout.setTabTextColors(grayColor, Color.WHITE);
            noMusicLayout.setBackgroundResource(R.drawable.music_select_non_music_select_dark);
        } else if (mode == MODE_WHITE) {
            tabLayout.setTabTextColors(grayColor, tabIndicatorColor);
            tabLayout.setSelectedTabIndicator(R.drawable.music_select_tab_indicator);
            tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
        } else {
            tabLayout.setTabTextColors(grayColor, darkColor);
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#fd4965"));
            noMusicLayout.setBackgroundResource(R.drawable.music_select_non_music_select);
        }
    }

    /**
     * The order matters. Seek bars are found before updateVolumeUi and the camera defaults use
     * them. The player is built before the panel, which takes it. The panel exists before tab
     * linking, loading, preselection and the pending trim, all of which use it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noMusicIcon = view.findViewById(R.id.iv_no_music);
        noMusicText = view.findViewById(R.id.tv_no_music);
        noMusicLayout = view.findViewById(R.id.ll_no_music);
        noMusicLayout.setOnClickListener(this);
        closeIcon = view.findViewById(R.id.iv_close_icon);
        closeIcon.setOnClickListener(this);

        View topSpace = view.findViewById(R.id.view_top_space);
        if (topSpace != null) {
            topSpace.setOnClickListener(this);
        }

        originalVolumeSeekBar = view.findViewById(R.id.voice_volume_seek_bar);
        viewPager = view.findViewById(R.id.vp_music_detail);
        tabLayout = view.findViewById(R.id.tabLayout);
        emptyView = view.findViewById(R.id.tv_no_data);
        if (mode == MODE_WHITE) {
            // White mode binds the colorful bar under the same id, restoring the previous slider
            // value or 50.
            colorfulVolumeSeekBar = view.findViewById(R.id.music_volume_seek_bar);
            colorfulVolumeSeekBar.setOnSeekBarListener(colorfulSeekBarListener);
            if (colorfulProgress > -1) {
                colorfulVolumeSeekBar.setProgress(colorfulProgress);
            } else {
                colorfulVolumeSeekBar.setProgress(50);
            }
        } else {
            musicVolumeSeekBar = view.findViewById(R.id.music_volume_seek_bar);
            musicVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        updateVolumeUi(true);

        player = new MusicPlayController(getLifecycle());
        player.setPlayType(5);
        // Camera restores the static volumes: if an earlier camera panel left music at 80, this
        // one starts at 80 with player volume 0.8f.
        if (type == TYPE_CAMERA) {
            musicVolumeSeekBar.setProgress(defaultMusicVolume);
            originalVolumeSeekBar.setProgress(defaultOriginalVolume);
            player.setVolume(defaultMusicVolume / 100f);
        }
        // Video beauty wires its OK button and restores the previous slider value, falling back to
        // the static music default.
        if(type == TYPE_VIDEO_BEAUTY){
            view.findViewById(R.id.iv_ok_button).setOnClickListener(this::onClick);
            if (colorfulProgress > -1) {
                colorfulVolumeSeekBar.setProgress(colorfulProgress);
            } else {
                colorfulVolumeSeekBar.setProgress(defaultMusicVolume);
            }
        }
        pager = new MusicDetailPanel(this, viewPager, duration, mode, type, player);
        updateTabIndicator();
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        prefetchMusic();
        // Preselection first tries the jump target; only when that finds no id does
        // applyEditedMusic get its one attempt.
        if (!tryJumpApply()) {
            applyEditedMusic();
        } else {
            PugLog.recordLevel4("zyyyyyyy", "走了协议跳转不应用");
        }
        // Pintu, beauty and video beauty hide the original-sound label and slider.
        if (type == TYPE_PINTU || type == TYPE_BEAUTY || type == TYPE_VIDEO_BEAUTY) {
            view.findViewById(R.id.tv_original_sound).setVisibility(View.GONE);
            originalVolumeSeekBar.setVisibility(View.GONE);
        }
        originalVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Publish, or camera with music already chosen in the publish store, forces the original
        // sound to 0 and disables its slider.
        if (type == TYPE_PUBLISH || (type == TYPE_CAMERA && PublishStore.INSTANCE.getSelectedMusic() != null)) {
            originalVolumeSeekBar.setProgress(0);
            disableSeekBar(originalVolumeSeekBar);
        }
        // A trim range given before the view existed is applied now and then cleared.
        if (pendingStartTime > -1) {
            pager.selectMaterialById(pendingStartTime, pendingTime);
            updateVolumeUi(false);
            pendingStartTime = -1;
            pendingTime = 0;
        }
        // onHiddenChanged does not run for the first display, so an already visible panel starts
        // its scroll here.
        if (isVisible()) {
            pager.scheduleScrollToSelected(autoPlay);
        }
        if (mode == MODE_WHITE) {
            view.findViewById(R.id.music_import_frame_header_seperator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs and clears any apply that was queued while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        paused = false;
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void onStop() {
        // The download callbacks check this flag to decide whether to apply now or queue the
        // apply.
        super.onStop();
        paused = true;
    }

    /**
     * Shows the empty-state text when the music list fails to load.
     */
    @Override
    public void onLoadFailed() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of seekBarListener for white mode; releasing it always reports a music volume
     * change.
     */
    private ColorfulSeekBar.OnSeekBarListener colorfulSeekBarListener = new ColorfulSeekBar.OnSeekBarListener() {
        @Override
        public void onSeekStart(ColorfulSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(ColorfulSeekBar seekBar, int progress, boolean fromUser) {
            if (player != null) {
                player.setVolume(progress / 100f);
                colorfulProgress = progress;
            }
        }

        @Override
        public void onSeekStop(ColorfulSeekBar seekBar) {
            reportVolumeAdjust(true);
        }
    };

    public interface VolumeTimeSource {
        int getVolume();

        long getTime();
    }

    /**
     * A mutable holder whose setters return itself so calls can be chained; reset sets time 0 and
     * volume 100.
     */
    public static class VolumeTimeHolder implements VolumeTimeSource {
        private long time;
        private int volume;

        @Override
        public int getVolume() {
            return volume;
        }

        @Override
        public long getTime() {
            return time;
        }

        /**
         * Copies both values out of another source.
         */
        public void copyFrom(VolumeTimeSource src) {
            time = src.getTime();
            volume = src.getVolume();
        }

        public VolumeTimeHolder reset() {
            time = 0;
            volume = 100;
            return this;
        }

        public VolumeTimeHolder setTime(long time) {
            this.time = time;
            return this;
        }

        public VolumeTimeHolder setVolume(int volume) {
            this.volume = volume;
            return this;
        }
    }

    /**
     * Shared by all instances. Camera panels and the video beauty fallback read these values;
     * reportVolumeAdjust for camera and resetVolumes write them.
     */
    public static int defaultOriginalVolume = 100;
    public static int defaultMusicVolume = 50;
}
