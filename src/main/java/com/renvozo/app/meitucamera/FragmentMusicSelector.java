/*
 * Shows a vertical list of music tracks for the video editor. The user can preview (audition) a
 * track, apply it, or pick the no-music row, and sets music and voice volumes with two seek bars.
 * Taps on list items arrive through the adapter's click listener and through the filter from
 * instantiateMaterialCustomer. Download progress for online tracks arrives as EventBus
 * MaterialEntity events, which show a progress dialog and apply the track when the entity being
 * waited for reports status 2. The shared fields playingIndex, selectedIndex, currentMusic and
 * lastAuditionedMusic decide how MusicListAdapter draws each row, so every change to them is
 * followed by notifyDataSetChanged. Volumes are read from preferences in onCreate and written back
 * when the fragment is hidden.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.app.video.LormeRixActivity;
import com.renvozo.event.MusicAppliedEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.library.uxkit.layout.CompoundLinearLayout;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraMusic;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.music.MusicMediaPlayer;

import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import toast.ToastUtil;
import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import bm.MaterialClickListener;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import display.DensityUtils;
import prefs.PrefsHelper;
import logging.Logger2;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * One instance handles every control in the panel: list clicks, the no-music and original-sound
 * toggles, and both seek bars. All MusicMediaPlayer.PlayerCallback methods are empty, so row state
 * comes from the index fields, not from player events. panelAnimator (recycler and adapter) and
 * the material selector come from BaseMaterialFragment.
 */
public class FragmentMusicSelector extends BaseMaterialFragment
        implements MusicMediaPlayer.PlayerCallback, View.OnClickListener,
        CompoundLinearLayout.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Used as the log tag and as the label given to the WrappedUi helper.
     */
    private final static String TAG = "FragmentMusicSelector";
    /**
     * Text colour for rows that are neither playing nor selected, and for the no-music label when
     * it is off.
     */
    private final int colorNormal = Color.parseColor("#2C2E30");
    /**
     * Text colour for the playing or selected row, and for the no-music label when it is on.
     */
    private final int colorSelected = Color.parseColor("#FC4865");
    /**
     * Set in onViewCreated only when the host context is a LormeRixActivity, and cleared in
     * onDetach. While it is non-null, closeSelector resets that activity's editor instead of
     * hiding this fragment, seek-bar changes mark its video as changed, and the original-sound
     * toggle mutes it.
     */
    private LormeRixActivity confirmActivity;
    /**
     * Wraps the activity's music button view in onViewCreated; onDetach clears that view
     * reference.
     */
    private WrappedUi divideHelper = new WrappedUi(TAG);
    /**
     * 控件区
     */
    private CompoundLinearLayout originalSoundLayout;
    private ImageView originalSoundIcon;
    private TextView originalSoundText;
    private CompoundLinearLayout noMusicLayout;
    private ImageView noMusicIcon;
    private TextView noMusicText;
    private SeekBar musicVolumeSeekBar;
    private TextView musicVolumeText;
    private TextView voiceVolumeText;
    /**
     * Created once per fragment and reused for every audition; releasePlayer only stops it.
     */
    private MusicMediaPlayer musicPlayer = new MusicMediaPlayer();
    private Drawable defaultDrawable;
    private MusicSelectorCallback callback;
    private RoundedCorners roundedCorners;
    /**
     * The track last auditioned or applied; set to null when the fragment is hidden, so the next
     * audition always starts playback afresh.
     */
    private CameraMusic currentMusic;
    /**
     * Compared with currentMusic in auditionMusic: a different track starts playing, while the
     * same track toggles between pause and resume.
     */
    private CameraMusic lastAuditionedMusic;
    /**
     * Set in onPause to whether pausing actually stopped a playing track, so onResume restarts
     * playback only when something was playing.
     */
    private boolean resumeOnResume = false;
    private CommonProgressDialog progressDialog;
    /**
     * The entity whose status-1 event opened the progress dialog; only a status-2 event for an
     * equal entity goes on to apply the track.
     */
    private MaterialEntity downloadingEntity;
    /**
     * The no-music entry for this sub-module, chosen in onCreate. Applying it stands for "no
     * music" in applyMaterial, onClick and the item listener.
     */
    private CameraMusic noneMusic;
    /**
     * Holds the last applied music. It is read from the arguments, or a default is built, in
     * findSubCategoryIdFor. applyMaterial overwrites its path and id, and onHiddenChanged uses its
     * id to restore the selected row when the panel is shown again.
     */
    private MusicAppliedEvent musicAppliedEvent;
    /**
     * Stays -1 until onCreate loads the saved value; onHiddenChanged does not save -1.
     */
    private int musicVolume = -1;
    /**
     * Stays -1 until onCreate loads the saved value; onHiddenChanged does not save -1.
     */
    private int voiceVolume = -1;
    /**
     * True while a real track is chosen. When it is false the music seek bar is disabled and
     * getMusicVolume reports 0, while musicVolume keeps its value for the next track.
     */
    private boolean musicVolumeActive = false;
    /**
     * 当前正在试听的MusicEntity的位置
     */
    private int playingIndex = -1;
    /**
     * 当前被选中音乐的位置
     */
    private int selectedIndex = -1;

    /**
     * Does nothing if the dialog was never created or is not showing.
     */
    private void dismissProgressDialog() {
        if (isProgressDialogShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Online tracks load from their preview URL, local ones from their thumbnail path. With hasId
     * true, the default drawable is used as both placeholder and error image; with false, the
     * rounded-corner transform is used instead. The only caller, onBindViewHolder, passes true.
     */
    private void loadMusicThumbnail(ImageView folderIcon, final CameraMusic entity, boolean hasId) {
        if (entity.isOnline()) {
            if (hasId) {
                GlideRequestsFactory.with(this).load(entity.getPreviewUrl()).placeholder(defaultDrawable).error(defaultDrawable).into(folderIcon);
            } else {
                GlideRequestsFactory.with(this).load(entity.getPreviewUrl()).transform(roundedCorners).into(folderIcon);
            }
        } else {
            if (hasId) {
                // Local thumbnails skip Glide's disk cache, so the file at the path is decoded on
                // each load instead of a cached copy.
                GlideRequestsFactory.with(this).load(entity.getThumbnailPath()).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(defaultDrawable).error(defaultDrawable).into(folderIcon);
            } else {
                GlideRequestsFactory.with(this).load(entity.getThumbnailPath()).diskCacheStrategy(DiskCacheStrategy.NONE).transform(roundedCorners).into(folderIcon);
            }
        }
    }

    /**
     * Returns 50 when nothing has been saved. It reads the same table and key that saveMusicVolume
     * writes.
     */
    private int getSavedMusicVolume() {
        return PrefsHelper.getInt("VOLUME_TABLE", "KEY_MUSIC_VOLUME", 50);
    }

    /**
     * Resets both saved volumes to 50 (music) and 100 (voice) first, so the onCreate of a fresh
     * selector always loads those defaults. The arguments name the community-music sub-module,
     * which makes onCreate pick NONE_COMMUNITY_MUSIC and makes the selector use the community
     * default sub-category.
     */
    public static FragmentMusicSelector newInstance() {
        resetVoiceAndMusicCacheVolume();
        FragmentMusicSelector fragment = new FragmentMusicSelector();

        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.COMMUNITY_MUSIC.getSubModuleId());
        bundle.putBoolean("arg_key_animate_materials_prepared", false);
        bundle.putBoolean("arg_key_initial_visibility_independent", true);
        bundle.putBoolean("key_use_dark_theme", false);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns 100 when nothing has been saved, matching the default written by
     * resetVoiceAndMusicCacheVolume.
     */
    private int getSavedVoiceVolume() {
        return PrefsHelper.getInt("VOLUME_TABLE", "KEY_VOICE_VOLUME", 100);
    }

    private void initRoundedCorners() {
        // The corner radius is 22.5 dp converted to pixels for the application's display.
        roundedCorners = new RoundedCorners(DensityUtils.dpToPx(BaseApplication.getApplication(), 22.5F));
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Stops the current track before starting the new one, so only one audition plays at a time. A
     * null or empty url leaves the player stopped. This fragment is passed as the player callback.
     */
    private void prepareAndPlayMusic(String url) {
        Logger2.log(TAG, "prepareAndPlayMusic url:" + url);
        musicPlayer.stop();
        if (!TextUtils.isEmpty(url)) {
            musicPlayer.play(url, true, this);
        }
    }

    /**
     * Does nothing until onCreateView has assigned the seek bar. Both branches show and set the
     * same musicVolume; they differ only in enabled state and thumb drawable. Calling setProgress
     * here also fires onProgressChanged with fromUser false.
     */
    private void updateVolumeSeekBar() {
        if (musicVolumeSeekBar != null) {
            if (musicVolumeActive) {
                musicVolumeSeekBar.setEnabled(true);
                musicVolumeText.setText(String.valueOf(musicVolume));
                musicVolumeSeekBar.setProgress(musicVolume);
                musicVolumeSeekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb));
            } else {
                musicVolumeSeekBar.setEnabled(false);
                musicVolumeText.setText(String.valueOf(musicVolume));
                musicVolumeSeekBar.setProgress(musicVolume);
                musicVolumeSeekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb_none));
            }
        }
    }

    /**
     * Writes to the key that getSavedMusicVolume reads.
     */
    private static void saveMusicVolume(int volume) {
        PrefsHelper.putInt("VOLUME_TABLE", "KEY_MUSIC_VOLUME", volume);
    }

    /**
     * Static, so it can be called without an instance; newInstance calls it before creating each
     * fragment.
     */
    @ExportedMethod
    public static void resetVoiceAndMusicCacheVolume() {
        saveMusicVolume(50);
        saveVoiceVolume(100);
    }

    /**
     * Takes a 0 to 1 value; onProgressChanged divides the 0 to 100 progress by 100, so progress 40
     * gives 0.4.
     */
    private void setPlayerVolume(float volume) {
        if (musicPlayer != null) {
            musicPlayer.setVolume(volume);
        }
    }

    /**
     * At progress 0 the thumb switches to the "none" drawable, so a muted bar looks different from
     * one set to any positive value.
     */
    private void updateVolumeThumb(SeekBar seekBar, int progress) {
        if (progress > 0) {
            seekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb));
        } else {
            seekBar.setThumb(ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_video__music_volume_seek_bar_thumb_none));
        }
    }

    private static void saveVoiceVolume(int volume) {
        PrefsHelper.putInt("VOLUME_TABLE", "KEY_VOICE_VOLUME", volume);
    }

    /**
     * Returns without showing anything when there is no host activity. The dialog is built once
     * and reused. The key listener returns true for the back key, which consumes it so back does
     * not dismiss the dialog, and outside touches are ignored too. The dialog closes through
     * dismissProgressDialog after a status-2 or status-3 event.
     */
    private void showProgressDialog() {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new CommonProgressDialog(activity);
            progressDialog.setCancelable(true);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(BaseApplication.getApplication().getString(R.string.meitu_camera__music_downloading));
        }
        // Skips show() when the dialog is already visible, so repeated status-1 events do not
        // stack dialogs.
        if (progressDialog != null && !isProgressDialogShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The player callbacks below are empty; rows are redrawn from playingIndex and selectedIndex
     * instead of from player state.
     */
    @Override
    public void onPrepareStart() {

    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onBufferingStart() {

    }

    @Override
    public void onBufferingEnd() {

    }

    @Override
    public void onError() {

    }

    /**
     * Only changes appearance, except for the original-sound control. onCreateView attaches this
     * listener after setting the initial checked states, so those initial states do not trigger
     * it.
     */
    @Override
    public void onCheckedChanged(View v, boolean isChecked) {
        if (v.getId() == R.id.btn_original_sound) {
            if (isChecked) {
                originalSoundIcon.setBackgroundResource(R.drawable.meitu_original_sound_on);
                originalSoundText.setText(R.string.meitu_camera__original_sound_on2);
            } else {
                originalSoundIcon.setBackgroundResource(R.drawable.meitu_original_sound_off);
                originalSoundText.setText(R.string.meitu_camera__original_sound_off2);
            }
            if (confirmActivity != null) {
                // toggleMute runs on every change in either direction, so the activity's mute
                // state flips once per toggle instead of being set from isChecked.
                confirmActivity.toggleMute();
            }
        } else if (v.getId() == R.id.btn_no_music) {
            if (isChecked) {
                noMusicIcon.setBackgroundResource(R.drawable.meitu_music_on);
                noMusicText.setTextColor(colorSelected);
            } else {
                noMusicIcon.setBackgroundResource(R.drawable.meitu_music_off);
                noMusicText.setTextColor(colorNormal);
            }
        }

    }

    @Override
    public void onCompletion() {

    }

    @Override
    public void onNewCountChanged(Category category, int newCount) {
        super.onNewCountChanged(category, newCount);
    }

    /**
     * Any change, including one made by code, marks the activity's video as changed. For the music
     * bar, a progress of 0 from code is ignored so musicVolume keeps its last real value. For
     * example, a drag to 30 sets musicVolume to 30, sets the player to 0.3 and shows "30". The
     * voice value is stored and shown but is not sent to the player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateVolumeThumb(seekBar, progress);
        if (confirmActivity != null) {
            confirmActivity.setVideoStatus(LormeRixActivity.VideoStatus.CHANGED);
        }
        if (seekBar == musicVolumeSeekBar) {
            if (progress != 0 || fromUser) {
                musicVolume = progress;
                float seekBarValue = progress / 100f;
                setPlayerVolume(seekBarValue);
                musicVolumeText.setText(String.valueOf(musicVolume));
            }
        } else {
            voiceVolume = progress;
            voiceVolumeText.setText(String.valueOf(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Returns 0 while no real track is active, for example after choosing no music, but keeps the
     * stored value for when a track is chosen again.
     */
    public int getMusicVolume() {
        if (musicVolumeActive) {
            return musicVolume;
        }

        return 0;
    }

    /**
     * Each sub-category is shown through the music-specific adapter, whose row 0 is the no-music
     * row.
     */
    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity category, int defaultMaterialId) {
        return new MusicListAdapter(category, defaultMaterialId);
    }

    /**
     * Unlike getMusicVolume, this returns the stored value whatever music is chosen; it is -1 only
     * before onCreate.
     */
    public int getVoiceVolume() {
        return voiceVolume;
    }

    /**
     * Inside LormeRixActivity the editor resets itself. Otherwise the fragment hides itself,
     * and commitAllowingStateLoss avoids an exception if state was already saved.
     */
    public void closeSelector() {
        if (confirmActivity != null) {
            confirmActivity.resetEditor();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.top_up_slow, R.anim.top_down_slow, R.anim.top_up_slow, R.anim.top_down_slow)
                    .hide(FragmentMusicSelector.this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Returns true only when a track was playing and the player reports that it paused; onPause
     * stores this result in resumeOnResume.
     */
    public boolean pauseMusic() {
        Logger2.log(TAG, "pauseMusic");
        return musicPlayer != null && musicPlayer.isPlaying() && musicPlayer.pause();
    }

    /**
     * Sends the shared material filter's audition and apply requests to this fragment's
     * auditionMusic and applyMaterial.
     */
    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            public boolean onAudition(MaterialEntity materialEntity) {
                return auditionMusic(materialEntity);
            }

            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                return FragmentMusicSelector.this.applyMaterial(materialEntity);
            }
        };
    }

    /**
     * Returns false, changing nothing, before the adapter exists or for a null entity; otherwise
     * the entity must be a CameraMusic. It records the track's file URL and id in
     * musicAppliedEvent, checks the no-music control only for the no-music entity, and sets
     * playingIndex to the track's row. Setting lastAuditionedMusic means a later audition of the
     * same track pauses or resumes instead of restarting.
     */
    public boolean applyMaterial(MaterialEntity materialEntity) {
        Logger2.log(TAG, "applyMaterial");
        if (panelAnimator.materialAdapter != null && materialEntity != null) {
            CameraMusic cameraMusic = (CameraMusic) materialEntity;
            musicAppliedEvent.setPath(cameraMusic.getMaterialFileUrl());
            musicAppliedEvent.setMaterialId(cameraMusic.getMaterialId());

            // A change here goes through onCheckedChanged, which updates the no-music icon and
            // colour.
            noMusicLayout.setChecked(noneMusic.equals(materialEntity));
            if (!cameraMusic.equals(currentMusic)) {
                // Switching to a different track, or applying the track that is still playing,
                // clears selectedIndex so only the playing highlight shows.
                selectedIndex = -1;
            } else if (musicPlayer != null && musicPlayer.isPlaying()) {
                selectedIndex = -1;
            }

            // The result is an adapter position and is compared with bound positions in
            // onBindViewHolder.
            playingIndex = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), cameraMusic.getMaterialId(), true);

            currentMusic = cameraMusic;
            panelAnimator.materialAdapter.notifyDataSetChanged();
            lastAuditionedMusic = currentMusic;
            return true;
        }
        return false;
    }

    /**
     * Taps that RapidActionGuard reports as rapid are dropped. The up arrow and the outside area
     * ask the callback to dismiss and then close the panel. The no-music and original-sound
     * controls are handled in place.
     */
    @Override
    public void onClick(View v) {
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int index = v.getId();
        if (index != R.id.iv_up && index != R.id.outside_area) {
            // Checks the control, applies the no-music entry, stops any audition and reports. By
            // this point applyMaterial has set currentMusic to noneMusic, so that entry is what
            // the callback receives.
            if (index == R.id.btn_no_music) {
                if (!noMusicLayout.isChecked()) {
                    noMusicLayout.setChecked(true);
                }
                applyMaterial(noneMusic);
                if (musicPlayer != null && musicPlayer.isPlaying()) {
                    pauseMusic();
                }
                if (callback != null) {
                    callback.onMusicApplied(currentMusic, musicVolume, voiceVolume);
                }
            } else if (index == R.id.btn_original_sound) {
                // Flips the original-sound control itself; onCheckedChanged then updates its look
                // and toggles mute.
                originalSoundLayout.setChecked(!originalSoundLayout.isChecked());
            }
        } else {
            if (callback != null) {
                callback.onDismissRequested();
            }
            closeSelector();
        }
    }

    /**
     * Loads the default thumbnail drawable, picks the no-music entry for the sub-module given in
     * the arguments, builds the corner transform and loads the saved volumes. After newInstance
     * these are 50 and 100.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__music_default);

        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean useDarkTheme = bundle.getBoolean("key_use_dark_theme");
        }
        long subModuleId = bundle.getLong("long_arg_key_involved_sub_module");
        if (subModuleId == SubModule.COMMUNITY_MUSIC.getSubModuleId()) {
            noneMusic = CameraMusic.NONE_COMMUNITY_MUSIC;
        } else {
            noneMusic = CameraMusic.NONE_MUSIC;
        }

        initRoundedCorners();
        musicVolume = getSavedMusicVolume();
        voiceVolume = getSavedVoiceVolume();
    }

    /**
     * Builds the list with an item-view cache of 1 and with change animations turned off, so the
     * frequent notifyDataSetChanged calls redraw rows without a cross-fade.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.meitu_video__fragment_music_selector, container, false);
        panelAnimator.materialRecycler = rootView.findViewById(R.id.music_recyclerview);
        panelAnimator.materialRecycler.setItemViewCacheSize(1);
        if (panelAnimator.materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) panelAnimator.materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        MTLinearLayoutManager musicLinearLayoutManager = new MTLinearLayoutManager(getHostActivity());
        musicLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        musicLinearLayoutManager.setSpeed(500.0F);
        panelAnimator.materialRecycler.setLayoutManager(musicLinearLayoutManager);

        rootView.findViewById(R.id.iv_up).setOnClickListener(this);
        rootView.findViewById(R.id.outside_area).setOnClickListener(this);
        rootView.setOnClickListener(this);

        noMusicIcon = rootView.findViewById(R.id.iv_no_music);
        noMusicText = rootView.findViewById(R.id.tv_no_music);
        noMusicLayout = rootView.findViewById(R.id.btn_no_music);
        // The no-music control starts checked. It is unchecked, and the music bar enabled, only
        // when the arguments carry an applied event whose material id is nonzero and is not a
        // no-music id. The listeners are attached afterwards so these initial states do not fire
        // onCheckedChanged.
        noMusicLayout.setChecked(true);
        if (getArguments() != null && getArguments().containsKey("key_music_apply_event")) {
            MusicAppliedEvent musicAppliedEvent = (MusicAppliedEvent) getArguments().getParcelable("key_music_apply_event");
            if (musicAppliedEvent != null && musicAppliedEvent.getMaterialId() != 0L && !CameraMusic.isNoneMusic(musicAppliedEvent.getMaterialId())) {
                noMusicLayout.setChecked(false);
                noMusicIcon.setBackgroundResource(R.drawable.meitu_music_off);
                noMusicText.setTextColor(colorNormal);
                musicVolumeActive = true;
            }
        }
        noMusicLayout.setOnCheckedChangeListener(this);
        noMusicLayout.setOnClickListener(this);

        originalSoundIcon = rootView.findViewById(R.id.iv_original_sound);
        originalSoundText = rootView.findViewById(R.id.tv_original_sound);
        originalSoundLayout = rootView.findViewById(R.id.btn_original_sound);
        // When the OPEN_SOURCE_SOUND argument is true the original-sound control starts unchecked
        // and shows the "off" look; otherwise it starts checked with the "on" look.
        if (getArguments() != null && getArguments().getBoolean("OPEN_SOURCE_SOUND", false)) {
            originalSoundLayout.setChecked(false);
            originalSoundIcon.setBackgroundResource(R.drawable.meitu_original_sound_off);
            originalSoundText.setText(R.string.meitu_camera__original_sound_off2);
        } else {
            originalSoundLayout.setChecked(true);
            originalSoundIcon.setBackgroundResource(R.drawable.meitu_original_sound_on);
            originalSoundText.setText(R.string.meitu_camera__original_sound_on2);
        }

        originalSoundLayout.setOnCheckedChangeListener(this);
        originalSoundLayout.setOnClickListener(this);

        musicVolumeText = rootView.findViewById(R.id.current_music_volume_tv);
        voiceVolumeText = rootView.findViewById(R.id.current_voice_volume_tv);
        musicVolumeSeekBar = rootView.findViewById(R.id.music_volume_seek_bar);
        musicVolumeSeekBar.setOnSeekBarChangeListener(this);
        // The listener is already attached, so this setProgress fires onProgressChanged.
        // confirmActivity is assigned only later, in onViewCreated, so on a first creation this
        // does not mark the video as changed.
        updateVolumeSeekBar();

        // The voice bar is not kept as a field; its value reaches voiceVolume only through
        // onProgressChanged.
        SeekBar voiceVolumeSeekBar = rootView.findViewById(R.id.voice_volume_seek_bar);
        voiceVolumeSeekBar.setOnSeekBarChangeListener(this);
        voiceVolumeSeekBar.setProgress(voiceVolume);
        voiceVolumeText.setText(String.valueOf(voiceVolume));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops the activity reference and the wrapped view, so the detached fragment holds neither.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        confirmActivity = null;
        divideHelper.clearViewRef();
    }

    /**
     * Runs on the main thread and handles only CameraMusic entities. Status 1 remembers the entity
     * and shows the dialog. Status 2, for the remembered entity only, selects, applies, reports
     * and closes the panel. Status 3 forgets the entity, hides the dialog and shows a
     * network-error toast. Other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MaterialEntity entity) {
        if (entity != null && entity instanceof CameraMusic) {
            switch (entity.getDownloadStatus()) {
                case 1:
                    downloadingEntity = entity;
                    showProgressDialog();
                    break;
                case 2:
                    if (entity.equals(downloadingEntity) && panelAnimator.materialAdapter != null) {
                        RapidActionGuard.isRapidTap();
                        getMaterialSelector().selectMaterial(entity);
                        entity.initExtraFieldsIfNeed();
                        musicVolumeActive = true;
                        updateVolumeSeekBar();

                        // The callback fires only when the entity is not the same object as
                        // currentMusic, and before applyMaterial replaces currentMusic.
                        if (callback != null && entity != currentMusic) {
                            callback.onMusicApplied(entity, musicVolume, voiceVolume);
                        }
                        applyMaterial(entity);
                        dismissProgressDialog();
                        if (callback != null) {
                            callback.onDismissRequested();
                        }
                        closeSelector();
                    }
                    break;
                case 3:
                    downloadingEntity = null;
                    dismissProgressDialog();
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On hide it clears the current tracks, keeps the last playing row as the selected row, stops
     * playback and saves both volumes. On show it finds the row of the last applied material: a
     * new position becomes the selected row with nothing playing, and a negative position checks
     * the no-music control. The list is refreshed 150 ms later.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger2.log(TAG, "onHiddenChanged: " + hidden);
        super.onHiddenChanged(hidden);
        if (hidden) {
            currentMusic = null;
            lastAuditionedMusic = null;
            selectedIndex = playingIndex;

            RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            releasePlayer();
            if (musicVolume != -1) {
                saveMusicVolume(musicVolume);
            }
            if (voiceVolume != -1) {
                saveVoiceVolume(voiceVolume);
            }
        } else {
            SelectableAdapter musicAdapter = panelAnimator.materialAdapter;
            if (musicAdapter != null && musicAppliedEvent != null) {
                int position = GroupedMaterialAdapter.indexOfMaterial(musicAdapter.getItems(), musicAppliedEvent.getMaterialId(), true);
                if (position != selectedIndex) {
                    selectedIndex = position;
                    playingIndex = -1;
                }
                if (position < 0 && noMusicLayout != null) {
                    noMusicLayout.setChecked(true);
                }
                // The runnable reads materialAdapter when it runs, not when it is posted.
                panelAnimator.materialRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        panelAnimator.materialAdapter.notifyDataSetChanged();
                    }
                }, 150L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers whether playback was stopped here, so onResume restarts only an audition the
        // user was hearing.
        resumeOnResume = pauseMusic();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeOnResume) {
            resumePlay();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is examined only while the fragment is added, so getContext refers to the
        // attached activity.
        if (isAdded()) {
            // confirmActivity stays null unless the host is LormeRixActivity. closeSelector
            // and the mute toggle depend on this.
            if (getContext() instanceof LormeRixActivity) {
                confirmActivity = (LormeRixActivity) getContext();
            }

            if (confirmActivity != null) {
                // The activity's music button view is wrapped only under LormeRixActivity;
                // onDetach releases it.
                divideHelper.wrapUi(confirmActivity.findViewById(R.id.video_confirm_button_music));
            }
        }
    }

    /**
     * findSubCategoryIdFor also sets musicAppliedEvent, which applyMaterial and onHiddenChanged
     * read. Without an applied event it builds a default event holding a constant chosen by
     * sub-module and returns that constant. It returns the same constant when the event's id is 0,
     * and otherwise returns the event's material id.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {
            @Override
            public long findSubCategoryIdFor(long lastSelectedSubCategoryId) {
                Bundle bundle = getArguments();
                musicAppliedEvent = bundle.getParcelable("key_music_apply_event");
                boolean communityMusic = getSubModule().getSubModuleId() == SubModule.COMMUNITY_MUSIC.getSubModuleId();
                if (musicAppliedEvent == null) {
                    musicAppliedEvent = new MusicAppliedEvent(null, communityMusic ? 22029000L : 20039000L);
                    return communityMusic ? 22029000L : 20039000L;
                }

                if (musicAppliedEvent.getMaterialId() == 0L) {
                    return communityMusic ? 22029000L : 20039000L;
                }
                return musicAppliedEvent.getMaterialId();
            }

            @Override
            public long getDefaultSubCategoryId() {
                if (getSubModule().getSubModuleId() == SubModule.COMMUNITY_MUSIC.getSubModuleId()) {
                    return Category.COMMUNITY_MUSIC.getDefaultSubCategoryId();
                }
                return Category.CAMERA_MUSIC.getDefaultSubCategoryId();
            }
        };
    }

    /**
     * Stops the player but keeps the object, so later auditions reuse it.
     */
    public void releasePlayer() {
        Logger2.log(TAG, "releasePlayer");
        if (musicPlayer != null)
            musicPlayer.stop();
    }

    /**
     * A player that has loaded a track (state not NONE) and is not playing is restarted with
     * start(). Otherwise, including when it is already playing, currentMusic is reloaded from its
     * URL through prepareAndPlayMusic, which stops the player first. Nothing happens when
     * currentMusic is null.
     */
    public void resumePlay() {
        Logger2.log(TAG, "resumePlay");
        if (musicPlayer == null) return;

        if (!musicPlayer.isPlaying() && musicPlayer.getPlayState() != MusicMediaPlayer.MediaPlayState.NONE) {
            musicPlayer.start();
        } else {
            if (currentMusic != null) {
                prepareAndPlayMusic(currentMusic.getMaterialFileUrl());
            }
        }
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryList, int categoryId) {
        return new SubCategoryListAdapter(subCategoryList, categoryId);
    }

    public void setCallback(MusicSelectorCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false before the adapter exists. Otherwise it marks the entity as current and
     * playing, and enables the music bar. Example: tapping track A starts A and clears
     * selectedIndex. Tapping A again while it plays pauses it and makes its row the selected row.
     * A third tap resumes it. Tapping B starts B.
     */
    public boolean auditionMusic(MaterialEntity materialEntity) {
        if (panelAnimator.materialAdapter != null) {
            currentMusic = (CameraMusic) materialEntity;
            currentMusic.initExtraFieldsIfNeed();
            playingIndex = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), currentMusic.getMaterialId(), true);

            musicVolumeActive = true;
            updateVolumeSeekBar();

            if (currentMusic != null && !currentMusic.equals(lastAuditionedMusic)) {
                prepareAndPlayMusic(currentMusic.getMaterialFileUrl());
                selectedIndex = -1;
                // Logs an analytics event carrying the auditioned material id.
                EventReporter.onEvent("camera_musicaudition", "音乐ID", String.valueOf(currentMusic.getMaterialId()));
                noMusicLayout.setChecked(false);
            } else if (currentMusic != null) {
                if (musicPlayer != null && musicPlayer.isPlaying()) {
                    pauseMusic();
                    selectedIndex = playingIndex;
                } else {
                    resumePlay();
                    noMusicLayout.setChecked(false);
                    selectedIndex = -1;
                }
            }

            // A full refresh is needed because both the old and the new rows change their
            // highlight.
            panelAnimator.materialAdapter.notifyDataSetChanged();
            lastAuditionedMusic = currentMusic;
            return true;
        }
        return false;
    }

    /**
     * Volumes are passed on the 0 to 100 scale of the seek bars.
     */
    public interface MusicSelectorCallback {
        /**
         * 应用某个音乐素材
         */
        void onMusicApplied(MaterialEntity materialEntity, @IntRange(from = 0, to = 100) int musicVolume, @IntRange(from = 0, to = 100) int voiceVolume);

        /**
         * 取消关闭
         */
        void onDismissRequested();
    }

    /**
     * The child views are looked up and assigned in onCreateViewHolder, not in this constructor.
     */
    private static final class MusicViewHolder extends SelectableViewHolder {

        private ImageView folderIcon;
        private RelativeLayout folderLayout;
        private LottieAnimationView playingAnimation;
        private TextView nameText;
        private TextView typeText;
        private ImageView playIcon;

        MusicViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }

    }

    /**
     * Holds the no-music row's icon and label, which onBindViewHolder colours from the index
     * fields.
     */
    private static final class NoMusicViewHolder extends SelectableViewHolder {

        private ImageView icon;
        private TextView label;

        NoMusicViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            icon = (ImageView) itemView.findViewById(R.id.iv_no_music);
            label = (TextView) itemView.findViewById(R.id.tv_no_music);
        }
    }

    /**
     * Position 0 is always the no-music row (view type 0), and every other position is a music row
     * (view type 3). Music rows map into getItems() by subtracting getMaterialStart().
     */
    private class MusicListAdapter extends GroupedMaterialAdapter {

        /**
         * 点击事件的监听器
         */
        private final View.OnClickListener itemClickListener = new BaseMaterialFragment.IdClickListener() {
            @Override
            public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean materialFilterAllowed) {
                if (RapidActionGuard.isRapidTap()) {
                    return;
                }

                if (adapter == null) {
                    return;
                }

                CameraMusic entity = (CameraMusic) getMaterialSelector().getSelectedMaterial();
                if (entity != null) {
                    if (noneMusic.equals(entity)) {
                        musicVolumeActive = false;
                        updateVolumeSeekBar();
                        applyMaterial(noneMusic);
                        if (callback != null) {
                            callback.onMusicApplied(currentMusic, musicVolume, voiceVolume);
                        }
                        if (musicPlayer != null && musicPlayer.isPlaying()) {
                            pauseMusic();
                        }
                        if (callback != null) {
                            callback.onDismissRequested();
                        }
                        closeSelector();
                    } else if (!entity.isOnline() || entity.getDownloadStatus() == 2) {
                        musicVolumeActive = true;
                        updateVolumeSeekBar();

                        applyMaterial(entity);
                        if (callback != null) {
                            callback.onMusicApplied(currentMusic, musicVolume, voiceVolume);
                        }
                        if (callback != null) {
                            callback.onDismissRequested();
                        }
                        closeSelector();
                    }
                }
            }

            @Override
            public int getContainerViewId() {
                return R.id.rl_item_music;
            }

            @Override
            public int getSelectViewId() {
                return getContainerViewId();
            }

            @Override
            public int getFeedbackViewId() {
                return R.id.rl_folder;
            }

            @Override
            public boolean isClickEnabled(View v) {
                return true;
            }
        };

        MusicListAdapter(SubCategoryEntity category, int defaultMaterialId) {
            super(category, defaultMaterialId);
            resetMaterialStart();
        }

        /**
         * PLAY shows the view and starts the lottie/cover_play.json animation; any other state
         * cancels the animation and hides the view.
         */
        private void updatePlayIcon(MusicViewHolder holder, MusicMediaPlayer.MediaPlayState state) {
            if (holder == null) return;
            switch (state) {
                case PLAY:
                    holder.playingAnimation.setVisibility(View.VISIBLE);
                    holder.playingAnimation.setAnimation("lottie" + File.separator + "cover_play.json");
                    holder.playingAnimation.playAnimation();
                    break;
                default:
                    holder.playingAnimation.cancelAnimation();
                    holder.playingAnimation.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Row 0 is highlighted for three index pairs: playing 0 with selected -1, both 0, or
            // playing -1 with selected 0. Binding this row also sets musicVolumeActive and the
            // seek bar. For example, playing 0 with selected -1 disables the music bar, while
            // playing 3 with selected -1 enables it.
            if (position == 0) {
                NoMusicViewHolder noMusicViewHolder = (NoMusicViewHolder) holder;
                if ((playingIndex == 0 && selectedIndex == -1) || (playingIndex == 0 && selectedIndex == 0) || (playingIndex == -1 && selectedIndex == 0)) {
                    noMusicViewHolder.label.setTextColor(colorSelected);
                    noMusicViewHolder.icon.setImageResource(R.drawable.meitu_music_on);
                    musicVolumeActive = false;
                    updateVolumeSeekBar();
                } else {
                    noMusicViewHolder.label.setTextColor(colorNormal);
                    noMusicViewHolder.icon.setImageResource(R.drawable.meitu_music_off);
                    musicVolumeActive = true;
                    updateVolumeSeekBar();
                }
            } else {

                MusicViewHolder musicViewHolder = (MusicViewHolder) holder;
                // For example, if getMaterialStart returns 1, position 3 reads item 2.
                CameraMusic entity = (CameraMusic) getItems().get(position - getMaterialStart());

                // The playing row shows the animation and the highlight colour, with the static
                // play icon hidden.
                if (position == playingIndex) {
                    updatePlayIcon(musicViewHolder, MusicMediaPlayer.MediaPlayState.PLAY);
                    musicViewHolder.nameText.setTextColor(colorSelected);
                    musicViewHolder.typeText.setTextColor(colorSelected);
                    musicViewHolder.playingAnimation.setVisibility(View.VISIBLE);
                    musicViewHolder.playIcon.setVisibility(View.INVISIBLE);
                } else {
                    updatePlayIcon(musicViewHolder, MusicMediaPlayer.MediaPlayState.NONE);
                    musicViewHolder.nameText.setTextColor(colorNormal);
                    musicViewHolder.typeText.setTextColor(colorNormal);
                    musicViewHolder.playingAnimation.setVisibility(View.INVISIBLE);
                    musicViewHolder.playIcon.setVisibility(View.VISIBLE);
                }

                // Runs after the playing branch and overrides it. The selected row keeps the
                // highlight colour but shows the static play icon and no animation, so a paused or
                // previously applied track stands out without looking as if it is playing.
                if (position == selectedIndex) {
                    updatePlayIcon(musicViewHolder, MusicMediaPlayer.MediaPlayState.NONE);
                    musicViewHolder.nameText.setTextColor(colorSelected);
                    musicViewHolder.typeText.setTextColor(colorSelected);
                    musicViewHolder.playingAnimation.setVisibility(View.INVISIBLE);
                    musicViewHolder.playIcon.setVisibility(View.VISIBLE);
                }
                musicViewHolder.nameText.setText(entity.getMaterialName());
                musicViewHolder.typeText.setText(entity.getMusicType());
                loadMusicThumbnail(musicViewHolder.folderIcon, entity, true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_video__recyclerview_item_no_music, parent, false);
                return new NoMusicViewHolder(view, itemClickListener);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_video__recyclerview_item_music, parent, false);
                MusicViewHolder viewHolder = new MusicViewHolder(view, itemClickListener);
                viewHolder.folderIcon = view.findViewById(R.id.iv_folder);
                viewHolder.playingAnimation = view.findViewById(R.id.iv_playing);
                viewHolder.nameText = view.findViewById(R.id.tv_name);
                viewHolder.typeText = view.findViewById(R.id.tv_type);
                viewHolder.playIcon = view.findViewById(R.id.iv_play);
                viewHolder.folderLayout = view.findViewById(R.id.rl_folder);
                viewHolder.folderLayout.setOnClickListener(itemClickListener);
                return viewHolder;
            }
        }

        /**
         * Matches onCreateViewHolder, which inflates the no-music layout for type 0 and the music
         * layout for any other type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 3;
            }
        }
    }
}
