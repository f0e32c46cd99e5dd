/*
 * Drives the music-selection panel of the short-video post-processing screen. When constructed, it
 * themes the music button and attaches a hidden MusicSelectFragment to the activity. A click on
 * the music button shows that fragment, pausing the timeline player first when the host is
 * LormeRixActivity. The fragment reports back through musicFragmentCallback, which forwards
 * applied music and volume progress to the MusicPanelListener and remembers that music was
 * applied. Back presses close the music fragment first and then a SubPanelController found through
 * the UIControllerManager, and isPanelClosed checks those same two panels.
 */
package app.lormerix;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.PageStatisticsObserver;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.event.MusicAppliedEvent;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.video.editor.player.MTMVPlayerModel;

import panel.SubPanelController;

/**
 * 小视频后处理音乐控制器
 *
 */

public class LormeRixMusicPanel extends AbsUIController implements View.OnClickListener {

    /**
     * Supplies the music path, material id and video duration that are read when a new selector
     * fragment is created.
     */
    protected MTMVPlayerModel playerModel;
    private ImageView musicButton;   // 音乐按钮
    private MusicSelectFragment musicFragment; // 选择音乐的碎片
    private MusicPanelListener listener; // 事件回调

    private boolean darkTheme;
    /**
     * Set once the fragment reports applied music while a listener exists; it lets
     * shouldHandleFragment reopen the selector even when PublishStore already holds a selected
     * music.
     */
    private boolean musicApplied;

    public LormeRixMusicPanel(FragmentActivity activity,
                                  MTMVPlayerModel playerModel,
                                  MusicPanelListener listener,
                                  boolean dark) {
        // The cast fails at runtime unless the activity also implements UIControllerManager. Field
        // initializers such as musicFragmentCallback have already run once super returns, so
        // addMusicFragment can pass that callback; playerModel is assigned before addMusicFragment
        // because it reads it.
        super(activity, (UIControllerManager) activity);
        this.playerModel = playerModel;
        this.listener = listener;
        this.darkTheme = dark;
        initViews();
        addMusicFragment();
    }

    private boolean shouldHandleFragment(Object fragment) {
        if (fragment == null) {
            return false;
        }
        // Null and a different fragment requested while the music fragment is visible give false;
        // otherwise showing is allowed only if PublishStore has no selected music or this panel
        // applied one. For example, music preselected in PublishStore with nothing applied yet
        // makes a music-button click show nothing.
        if (fragment == musicFragment || musicFragment == null || musicFragment.isHidden()) {
            return PublishStore.INSTANCE.getSelectedMusic() == null || musicApplied;
        } else {
            return false;
        }
    }

    private void addMusicFragment() {
        final FragmentActivity activity = (FragmentActivity) this.getSecureContextForUI();
        // Without a usable activity no fragment is attached and musicFragment stays null, which
        // isPanelClosed treats as closed.
        if (activity == null) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment is looked up by tag first, so a recreated activity reuses the existing
        // selector instead of stacking a second one. Only a newly created fragment updates
        // musicAppliedEvent.
        musicFragment = (MusicSelectFragment) manager.findFragmentByTag("MusicSelectFragment");
        if (musicFragment == null) {
            // Both a non-empty path and a positive material id are needed; either one missing
            // keeps the default event.
            if (!TextUtils.isEmpty(playerModel.getMusicPath()) && playerModel.getMusicMaterialId() > 0) {
                musicAppliedEvent = new MusicAppliedEvent(playerModel.getMusicPath(), playerModel.getMusicMaterialId());
            }
            // The video duration is narrowed to int by the cast, and the callback is handed over
            // so the new fragment reports to this panel.
            musicFragment = MusicSelectFragment.newInstance(2, (int) playerModel.getVideoDuration(), musicFragmentCallback);
        } else {
            // A restored fragment has no callback until it is set again.
            musicFragment.setCallback(musicFragmentCallback);
        }
        // Attaching and hiding in one transaction leaves the fragment present but invisible until
        // showFragment; commitAllowingStateLoss still commits after the activity has saved its
        // state, though such a change is not kept in that saved state.
        transaction.replace(R.id.fl_container_music_selector, musicFragment, "MusicSelectFragment").hide(musicFragment);
        transaction.commitAllowingStateLoss();
    }

    private void initViews() {
        View rightMenu = findViewById(R.id.ll_right_menu);
        rightMenu.setBackgroundResource(darkTheme ?
                R.drawable.meitu_camera__right_floating_drawer_grey
                : R.drawable.meitu_camera__right_floating_drawer);
        // The right floating menu starts hidden; only its background follows the theme.
        rightMenu.setVisibility(View.GONE);

        View OneKeyLayout = findViewById(R.id.btn_music);
        // The whole btn_music layout, not only the image, routes its clicks to onClick.
        OneKeyLayout.setOnClickListener(this);

        musicButton = (ImageView) findViewById(R.id.video_confirm_button_music);
        musicButton.setBackgroundResource(darkTheme ? R.drawable.meitu_camera__post_music_dark
                : R.drawable.meitu_camera__post_music);
        TextView tv = (TextView) findViewById(R.id.tv_video_confirm_button_music);
        tv.setTextColor(darkTheme ? Color.parseColor("#2C2E30") : Color.WHITE);

    }

    private void showFragment(Fragment fragment) {
        // Requests rejected by shouldHandleFragment leave playback running and notify no listener.
        if (!shouldHandleFragment(fragment))
            return;
        final FragmentActivity activity = (FragmentActivity) this.getSecureContextForUI();
        if (activity == null) {
            return;
        }
        // Playback is paused only when the host is LormeRixActivity.
        if (activity instanceof LormeRixActivity) {
            LormeRixActivity lormeRixActivity = (LormeRixActivity) activity;
            lormeRixActivity.getTimelinePlayer().pause();//暂停播放
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment instanceof MusicSelectFragment) {
            // Only the music selector slides in from the bottom; an exit animation of 0 means
            // none.
            transaction.setCustomAnimations(R.anim.slide_in_from_bottom_with_accelerate, 0);
        }
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
        // The listener hears onMusicPanelClosed right after the show transaction is committed.
        if (listener != null) {
            listener.onMusicPanelClosed();
        }

    }

    /**
     * Returns true when it closed one panel, so the caller should stop its own back handling;
     * false means neither panel was open.
     */
    public boolean handleBackPress() {
        // 优先处理子panel
        if (musicFragment != null && !musicFragment.isHidden()) {
            hideMusicFragment();
            return true;
        }
        // 再处理其他面板
        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            // The sub panel is looked up with its class name as tag; a missing manager or
            // controller just skips this step.
            SubPanelController eqPanel =
                    (SubPanelController) controllerManager.findControllerByTag(SubPanelController.class.getName());
            if (eqPanel != null && eqPanel.isShown()) {
                eqPanel.setShown(false);
                return true;
            }
        }

        return false;
    }

    public void hideMusicFragment() {
        // A hidden fragment makes this a no-op, and stopTrackingPage pairs with the
        // startTrackingPage call in onClick under the same page name.
        if (!musicFragment.isHidden()) {
            Activity mActivity = getActivity();
            if (mActivity != null) {
                PageStatisticsObserver.stopTrackingPage(mActivity, "music_choice_hw");
            }
            musicFragment.dismissAndApply();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_music) {
            EventReporter.onEvent("camera_videookclick", "icon点击", "点击音乐icon");
            showFragment(musicFragment);
            Activity mActivity = getActivity();
            if (mActivity != null) {
                PageStatisticsObserver.startTrackingPage(mActivity, "music_choice_hw", 0);
            }
        }
    }

    public boolean isPanelClosed() {
        // A fragment that was never attached counts as closed.
        boolean musicPanelClosed = musicFragment == null || musicFragment.isHidden();

        boolean eqPanelClosed = true;

        UIControllerManager controllerManager = getUIControllerManager();
        if (controllerManager != null) {
            SubPanelController eqPanel =
                    (SubPanelController) controllerManager.findControllerByTag(SubPanelController.class.getName());
            if (eqPanel != null) {
                // If no sub panel is registered, eqPanelClosed keeps its default of true.
                eqPanelClosed = !eqPanel.isShown();
            }
        }
        return musicPanelClosed && eqPanelClosed;
    }

    /**
     * Starts with a null path and a fixed id; addMusicFragment replaces it only when it creates a
     * new fragment and the player model has a non-empty path and a positive material id.
     */
    private MusicAppliedEvent musicAppliedEvent = new MusicAppliedEvent(null, 20039000L);

    private MusicSelectFragment.MusicSelectListener musicFragmentCallback = new MusicSelectFragment.MusicSelectListener() {

        @Override
        public void onMusicPlay(MusicItemEntity musicItemEntity, MusicSelectFragment.VolumeTimeSource source) {

        }

        @Override
        public void onPositionChanged(MusicSelectFragment.VolumeTimeSource source) {
            // 不用做什么
        }

        @Override
        public void onMusicCleared(@Nullable MusicItemEntity musicItemEntity) {

        }

        @Override
        public void onMusicApplied(MusicItemEntity musicEntity) {
            // musicApplied is set only when a listener exists, so without one a later
            // shouldHandleFragment check still sees nothing applied.
            if (listener != null) {
                musicApplied = true;
                listener.onMusicSelected(musicEntity);
            }
        }

        @Override
        public void onVolumeChanged(int position, int length) {
            if (listener != null) {
                // Volume position and length are forwarded as current and total progress.
                listener.onMusicProgress(position, length);
            }
        }

        @Override
        public void onNoMusic() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public FragmentManager getFragmentManager() {
            // Returns null when no UI context is available.
            if (LormeRixMusicPanel.this.getSecureContextForUI() == null)
                return null;
            return ((FragmentActivity) LormeRixMusicPanel.this.getSecureContextForUI()).getSupportFragmentManager();
        }

    };


    public void applyMusic(MusicItemEntity musicEntity) {
        // Reports the save with the same first argument 2 given to newInstance; nothing is
        // reported while the fragment is null.
        if (musicFragment != null) {
            MusicSelectFragment.reportMusicSave(musicEntity, 2);
        }
    }

    /**
     * Implemented by the host; every call site checks the listener for null first.
     */
    public interface MusicPanelListener {

        void onMusicSelected(MusicItemEntity musicItemEntity);

        void onMusicProgress(int current, int total);

        void onMusicPanelClosed();
    }

    /**
     * Consumes every key event, whatever its code or action.
     */
    public boolean consumeKeyEvent(KeyEvent event) {
        return true;
    }
}
