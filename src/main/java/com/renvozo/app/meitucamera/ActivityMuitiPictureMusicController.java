/*
 * Manages background music for a photo edit screen on behalf of a FragmentActivity lifecycle
 * owner. The constructor adds a hidden MusicSelectFragment and binds the select icon to show it.
 * The fragment's listener updates selectedMusic, the player and the marquee title. A
 * MusicPlayController is created lazily on the first real track and is paused, resumed and
 * released by the activity's lifecycle events. Pause and resume are skipped while the selector is
 * visible.
 */
package com.renvozo.app.meitucamera;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.base.lifecycle.SimpleLifecycleObserver;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicPlayController;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.util.ChannelHolder;
import com.renvozo.view.MarqueeTextView;

import java.util.HashMap;

/**
 * 照片music业务控制器,主要封装了照片默认编辑界面对music的相关业务逻辑
 */
public class ActivityMuitiPictureMusicController extends SimpleLifecycleObserver {

    private MusicSelectFragment musicSelectFragment;
    private MusicPlayController musicPlayer;
    private MusicItemEntity selectedMusic;
    private MarqueeTextView musicNameView;

    private FragmentActivity activity;

    /**
     * The owner must be a FragmentActivity whose layout has the select icon, marquee and music
     * container views, since it is cast and searched here.
     */
    protected ActivityMuitiPictureMusicController(@NonNull LifecycleOwner owner,
                                                  MusicItemEntity entity,
                                                  int pageType,
                                                  boolean isFromMeituxxImport) {
        super(owner);
        activity = (FragmentActivity) owner;
        setupMusicFragment(entity);
        activity.findViewById(R.id.iv_select_music).setOnClickListener(view -> onSelectMusicClicked(isFromMeituxxImport, pageType, view));
        musicNameView = (MarqueeTextView) activity.findViewById(R.id.marquee);
    }

    private void setupMusicFragment(MusicItemEntity entity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A restored fragment has no listener, so a new one with the listener below always replaces it.
        {
            musicSelectFragment = MusicSelectFragment.newInstance(5, 3000, new MusicSelectFragment.MusicSelectListener() {
                @Override
                public FragmentManager getFragmentManager() {
                    return activity.getSupportFragmentManager();
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onNoMusic() {
                }

                @Override
                public void onMusicApplied(MusicItemEntity entity) {
                    // Either of these two material ids means no music: the player is released and
                    // both the selection and the title are cleared.
                    if (entity.getMaterialId() == 20039000L || entity.getMaterialId()
                            == 0L) {//无音乐，停止播放音乐
                        if (musicPlayer != null) {
                            musicPlayer.releasePlayer();
                        }
                        selectedMusic = null;
                        musicNameView.setMarqueeText(null);
                    } else {
                        selectedMusic = entity;
                        // The player is created once, on the first real track, and reused for
                        // later choices.
                        if (musicPlayer == null) {
                            musicPlayer = new MusicPlayController(null);
                            musicPlayer.setPlayType(2);
                        }
                        // Volume is kept on a 0-100 scale and divided for the player, so 80
                        // becomes 0.8.
                        musicPlayer.setVolume(entity.getMusicVolume() / 100f);
                        musicPlayer.playMusic(entity, entity.getStartTime());
                        musicNameView.setMarqueeText(String.format("%s -- %s", entity.getName(), entity.getSinger()));
                    }
                }

                @Override
                public void onMusicPlay(MusicItemEntity entity, MusicSelectFragment.VolumeTimeSource source) {
                }

                @Override
                public void onVolumeChanged(int currentVolumeX10, int flag) {
                    // Without a player, meaning no track has been chosen yet, volume changes are
                    // dropped.
                    if (musicPlayer != null) {
                        if (selectedMusic != null) {
                            selectedMusic.setMusicVolume(currentVolumeX10);
                        }
                        // This value is also divided by 100, so 50 gives 0.5, and playback resumes
                        // at the new volume.
                        musicPlayer.setVolume(currentVolumeX10 / 100f);
                        musicPlayer.resumePlay();
                    }
                }

                @Override
                public void onPositionChanged(MusicSelectFragment.VolumeTimeSource position) {

                }

                @Override
                public void onMusicCleared(@Nullable MusicItemEntity entity) {

                }
            });
        }
        // Added and hidden in one transaction, so the selector stays out of view until the icon is
        // clicked.
        musicSelectFragment.setArgumentMusic(entity);
        ft.replace(R.id.fl_container_music_selector, musicSelectFragment, "MusicSelectFragment");
        ft.hide(musicSelectFragment);
        ft.commitAllowingStateLoss();
    }

    private void onSelectMusicClicked(boolean isFromImport, int pageType, View view) {
        showMusicFragment();

        HashMap<String, String> participate = new HashMap<>(4);
        participate.put("分类", "音乐");
        participate.put("来源", ChannelHolder.getChannel());
        // Imports report one event. Otherwise, page types 5 and 6 report the publish-page event
        // and all other types report the import-edit event.
        if (isFromImport)
            EventReporter.onEvent("camera_editfuntion", participate);
        else {
            if (pageType == 5 || pageType == 6)//发布页
                EventReporter.onEvent("camera_releasepageedit", participate);
            else//导入编辑页
                EventReporter.onEvent("camera_importeditfuntion", participate);
        }
    }

    private void showMusicFragment() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_from_bottom_with_accelerate, 0);
        ft.show(musicSelectFragment);
        ft.commitAllowingStateLoss();
        // Playback is paused while the user is choosing.
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    public MusicItemEntity getSelectedMusic() {
        return selectedMusic;
    }

    public void notifyMusicSelected() {
        if (musicSelectFragment != null) {
            // Reports only once the fragment exists. The selection passed may be null when no
            // music is chosen.
            MusicSelectFragment.reportMusicSave(getSelectedMusic(), 5);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onActivityDestory() {
        // Releases the player on destroy so it holds no audio resources after the activity ends.
        if (musicPlayer != null) {
            musicPlayer.releasePlayer();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onActivityPause() {
        // While the selector is visible, both pause and resume leave the player untouched.
        if (musicSelectFragment.isVisible()) {
            return;
        }
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onActivityResume() {
        if (musicSelectFragment.isVisible()) {
            return; /*处于音乐选择界面，Activity的的状态变化不处理*/
        }

        if (musicPlayer != null) {
            musicPlayer.resumePlay();
        }
    }

}
