package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.renvozo.album2.picker.MagicPhotoBean;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity;
import com.renvozo.meitupic.modularembellish.magicphoto.DaubAction;
import com.renvozo.meitupic.modularembellish.MvMagicPhoto.PointPairHolder;
import com.renvozo.meitupic.modularembellish.magicphoto.DaubFragment;
import com.renvozo.meitupic.modularembellish.magicphoto.MagicPhotoCache;
import com.renvozo.meitupic.modularembellish.magicphoto.MagicPhotoFragment;
import com.renvozo.meitupic.modularembellish.magicphoto.VideoHelper;
import com.renvozo.meitupic.modularembellish.magicphoto.VideoMaskView;
import com.renvozo.mtmvcore.backend.android.AndroidLifecycleListener;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicSelectFragment;
import com.renvozo.util.ActionChannel;
import com.renvozo.video.editor.activity.MTMVActivityLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.player.listener.OnPlayerPlayListener;
import eh.AudioSourceConfig;
import player.EffectSourceConfig;
import toast.ToastUtil;

/**
 * The magic-photo editor: the picked picture with two pages, the photo templates
 * (MagicPhotoFragment) and the daub tools (DaubFragment), whose strokes are drawn on the daub view
 * over the picture. Each daub step goes through daubActionChannel; DaubActionCallback applies it
 * (and its undo and redo) to the buttons, the playback controls and the animation player, the
 * magic-photo VideoHelper, which plays the picture on the video core with the chosen template or
 * the painted strokes.
 * Opened from the embellish hub on a picture, and after the album pick with a template and music
 * to make the same effect (startMagicPhotoActivityWithSameEffect).
 */
public class IMGMagicPhotoActivity extends AppCompatActivity implements View.OnClickListener,
        MagicPhotoFragment.OnMagicPhotoSelectedListener, DaubFragment.DaubFragmentListener,
        VideoMaskView.DrawActionListener, ApplicationLifecycleAdapter {
    private static final String EXTRA_IMAGE_PATH = "extra_edit_image_filepath";
    private static final String EXTRA_SAME_EFFECT = "extra_magic_photo_same_effect";
    private static final String EXTRA_SAME_MUSIC = "extra_magic_photo_same_music";
    private static final String TAG_SMART = "magic_photo_smart";
    private static final String TAG_DAUB = "magic_photo_daub";
    private static final int MAX_PICTURE_SIDE = 1080;

    final ActionChannel<DaubAction> daubActionChannel = new ActionChannel<>();
    VideoHelper animationPlayer;
    boolean isDaubModified;
    boolean isSameEffect;
    boolean isSameMusicPlayed;
    @Nullable
    MagicPhotoBean sameEffectMaterial;
    @Nullable
    MusicItemEntity sameMusic;

    VideoMaskView daubView;
    ImageView undoButton;
    ImageView redoButton;
    View protectPenButton;
    ImageView animationPlayView;
    View speedLayout;
    SeekBar speedSeekBar;
    SeekBar progressSeekBar;

    private View daubControls;
    private View smartTab;
    private View daubTab;
    private boolean daubMode;
    private boolean playing;
    private CommonProgressDialog loadingDialog;
    private Bitmap picture;
    private MTMVActivityLifecycle mtmvLifecycle;

    /** After the album pick: the picture, with the template and music of the effect to make again. */
    public static boolean startMagicPhotoActivityWithSameEffect(Context context, String beautifiedPath,
                                                                MagicPhotoBean selectedSuit,
                                                                MusicItemEntity selectedMusicItemEntity) {
        if (context == null || beautifiedPath == null) {
            return false;
        }
        Intent intent = new Intent(context, IMGMagicPhotoActivity.class)
                .putExtra(EXTRA_IMAGE_PATH, beautifiedPath)
                .putExtra(EXTRA_SAME_EFFECT, selectedSuit)
                .putExtra(EXTRA_SAME_MUSIC, selectedMusicItemEntity);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From the hub, its current picture (a copy); after the album pick, the picked file.
        ImageProcessProcedure hub = hubProcedure();
        picture = hub != null ? hub.getProcessedImage().copy().getImage()
                : decodePicture(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
        if (picture == null) {
            finish();
            return;
        }
        setContentView(R.layout.meitu_magic_photo__activity_magic_photo);
        mtmvLifecycle = new MTMVActivityLifecycle(this);
        getLifecycle().addObserver(mtmvLifecycle);
        sameEffectMaterial = (MagicPhotoBean) getIntent().getSerializableExtra(EXTRA_SAME_EFFECT);
        sameMusic = (MusicItemEntity) getIntent().getSerializableExtra(EXTRA_SAME_MUSIC);
        isSameEffect = sameEffectMaterial != null;

        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        ImageView pictureView = findViewById(R.id.iv_magic_photo_picture);
        pictureView.setImageBitmap(picture);
        PlayerEvents playerEvents = new PlayerEvents();
        animationPlayer = new VideoHelper(findViewById(R.id.magic_photo_video_container), pictureView, path, picture,
                new MagicPhotoCache(path.hashCode()), this,
                MusicSelectFragment.newInstance(MusicSelectFragment.TYPE_BEAUTY, 10000, null),
                playerEvents, (position, duration) -> progressSeekBar.setProgress(
                        duration > 0 ? (int) (position * progressSeekBar.getMax() / duration) : 0),
                playerEvents, playerEvents, playerEvents, playerEvents);
        getLifecycle().addObserver(animationPlayer);
        daubView = findViewById(R.id.daub_view);
        daubView.setDaubActionList(daubActionChannel.getActions());
        daubView.setDrawActionListener(this);
        daubView.setContentSizeDelayed(picture.getHeight(), picture.getWidth());
        daubControls = findViewById(R.id.daub_controls);
        undoButton = findViewById(R.id.btn_undo);
        redoButton = findViewById(R.id.btn_redo);
        protectPenButton = findViewById(R.id.btn_protect_pen);
        animationPlayView = findViewById(R.id.iv_animation_play);
        speedLayout = findViewById(R.id.speed_layout);
        speedSeekBar = findViewById(R.id.sb_speed);
        progressSeekBar = findViewById(R.id.sb_progress);
        smartTab = findViewById(R.id.tab_smart);
        daubTab = findViewById(R.id.tab_daub);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        animationPlayView.setOnClickListener(this);
        smartTab.setOnClickListener(this);
        daubTab.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        speedSeekBar.setProgress(animationPlayer.getSpeed());
        speedSeekBar.setOnSeekBarChangeListener(new SpeedListener());
        daubActionChannel.addListener(new DaubActionCallback(this, daubActionChannel));

        MagicPhotoFragment smart = (MagicPhotoFragment) getSupportFragmentManager().findFragmentByTag(TAG_SMART);
        DaubFragment daub = (DaubFragment) getSupportFragmentManager().findFragmentByTag(TAG_DAUB);
        if (smart == null) {
            smart = MagicPhotoFragment.newInstance();
            daub = DaubFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.magic_photo_pages, smart, TAG_SMART)
                    .add(R.id.magic_photo_pages, daub, TAG_DAUB)
                    .commitNow();
        }
        smart.setSelectedListener(this);
        daub.setListener(this);
        // The same effect opens on its own mode; otherwise the templates come first.
        showMode(sameEffectMaterial != null && !sameEffectMaterial.isSmart());
        // The player is ready (out of its initialising state 10) on the video core's thread; the
        // shown page's mode is set on the screen's.
        animationPlayer.initEditor(() -> runOnUiThread(() -> {
            animationPlayer.setState(0);
            animationPlayer.switchTab(!daubMode);
        }));
    }

    /** Shows the daub tools (true) or the templates (false); strokes are drawn only on the daub page. */
    private void showMode(boolean daub) {
        daubMode = daub;
        Fragment smart = getSupportFragmentManager().findFragmentByTag(TAG_SMART);
        Fragment daubPage = getSupportFragmentManager().findFragmentByTag(TAG_DAUB);
        if (daub) {
            getSupportFragmentManager().beginTransaction().hide(smart).show(daubPage).commitNow();
        } else {
            getSupportFragmentManager().beginTransaction().hide(daubPage).show(smart).commitNow();
        }
        smartTab.setSelected(!daub);
        daubTab.setSelected(daub);
        daubControls.setVisibility(daub ? View.VISIBLE : View.GONE);
        daubView.setDrawEnable(daub);
        daubView.setVisibility(View.VISIBLE);
        animationPlayer.switchTab(!daub);
    }

    /** The playback controls stay hidden while the templates are shown. */
    boolean shouldHideControls() {
        return !daubMode;
    }

    /** Shows the pause icon while the animation plays, the play icon otherwise. */
    void updatePlayState(boolean isPlaying) {
        playing = isPlaying;
        animationPlayView.setImageResource(isPlaying ? R.drawable.meitu_magicphoto__pause : R.drawable.meitu_magicphoto__play);
    }

    void showTip(@StringRes int resId) {
        showTipText(getString(resId));
    }

    void showTipText(String text) {
        ToastUtil.showShortToast(text);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_undo) {
            daubActionChannel.undo();
        } else if (id == R.id.btn_redo) {
            daubActionChannel.redo();
        } else if (id == R.id.iv_animation_play) {
            updatePlayState(!playing && animationPlayer.play(daubActionChannel.getActions()));
        } else if (id == R.id.tab_smart) {
            showMode(false);
        } else if (id == R.id.tab_daub) {
            showMode(true);
        } else if (id == R.id.btn_ok) {
            // The picture goes back into the hub's procedure, which the hub (ToolHubActivity) shows
            // on OK. The animation's effects are played over it, not drawn into it.
            ImageProcessProcedure hub = hubProcedure();
            if (hub != null) {
                hub.accept(NativeBitmap.createBitmap(picture));
            }
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.btn_cancel) {
            finish();
        }
    }

    @Override
    public void onDrawAction(@NonNull DaubAction daubAction) {
        daubActionChannel.push(daubAction);
    }

    @Override
    public void onTabSelected(int level) {
        // The daub tabs are the daub view's action types: 0 path, 1 protect pen, 2 eraser, 3 speed, -1 none.
        if (daubView != null) {
            daubView.setActionType(level);
        }
    }

    @Override
    public void onHelpClicked() {
        // No help page for the daub tools exists in the app.
    }

    @Override
    public void onSelected(@Nullable MagicPhotoEntity entity) {
        if (entity == null) {
            animationPlayer.restoreOriginalBitmap();
        } else {
            animationPlayer.applyMagicEntity(entity, false);
        }
    }

    @Override
    public AndroidLifecycleListener getLifecycleListener() {
        return mtmvLifecycle.getListener();
    }

    @Override
    public void setLifecycleListener(AndroidLifecycleListener listener) {
        mtmvLifecycle.setListener(listener);
    }

    public void showLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new CommonProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** The hub's procedure that opened this screen (extra_process_source_procedure_id), or null. */
    @Nullable
    private ImageProcessProcedure hubProcedure() {
        WeakReference<ImageProcessProcedure> ref = BitmapCache.weakProcedureCache.get(
                getIntent().getStringExtra("extra_process_source_procedure_id"));
        return ref != null ? ref.get() : null;
    }

    @Nullable
    private static Bitmap decodePicture(@Nullable String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_PICTURE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A speed change is a daub step of its own (the old speed to undo to, the new one to apply). */
    private class SpeedListener implements SeekBar.OnSeekBarChangeListener {
        private int startSpeed;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startSpeed = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getProgress() != startSpeed) {
                daubActionChannel.push(DaubAction.createSettings(startSpeed, seekBar.getProgress()));
            }
        }
    }

    /**
     * The player's, the save's, the play view's, the mask's and the template's events: the play
     * icon follows the player; the screen saves nothing and shows no protected points.
     */
    private class PlayerEvents implements OnPlayerPlayListener, EffectSourceConfig, AudioSourceConfig,
            VideoHelper.MaskListener, VideoHelper.StateListener {
        @Override
        public void onPlayerPrepared() {
        }

        @Override
        public void onPlayStart() {
            updatePlayState(true);
        }

        @Override
        public void onPlayPause() {
            updatePlayState(false);
        }

        @Override
        public void onPlayerProgress(long position, long duration) {
        }

        @Override
        public void onPlayEnd() {
        }

        @Override
        public void onPlayError(int errorCode) {
            updatePlayState(false);
        }

        @Override
        public void onPlayerSaveStart() {
        }

        @Override
        public void onPlayerSaveProgressUpdate(long position, long duration) {
        }

        @Override
        public void onPlayerSaveFailed(int errorCode) {
        }

        @Override
        public void onPlayerSaveComplete() {
        }

        @Override
        public void onPlayerViewRenderReady() {
        }

        @Override
        public void onMaskListsChanged(ArrayList<ArrayList<PointPairHolder>> lists) {
        }

        @Override
        public void onMaskRequested() {
        }

        @Override
        public void onEffectStart() {
        }

        @Override
        public void onEntityApplied(@NonNull MagicPhotoEntity entity) {
        }

        @Override
        public void onMusicApplied(boolean applied, boolean autoApplied) {
        }
    }
}
