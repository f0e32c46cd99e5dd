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
import com.renvozo.library.uxkit.dialog.CommonProgressDialog;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity;
import com.renvozo.meitupic.modularembellish.magicphoto.DaubAction;
import com.renvozo.meitupic.modularembellish.magicphoto.DaubFragment;
import com.renvozo.meitupic.modularembellish.magicphoto.MagicPhotoFragment;
import com.renvozo.meitupic.modularembellish.magicphoto.VideoMaskView;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.util.ActionChannel;

import java.util.ArrayList;

import toast.ToastUtil;

/**
 * The magic-photo editor: the picked picture with two pages, the photo templates
 * (MagicPhotoFragment) and the daub tools (DaubFragment), whose strokes are drawn on the daub view
 * over the picture. Each daub step goes through daubActionChannel; DaubActionCallback applies it
 * (and its undo and redo) to the buttons, the playback controls and the animation player.
 * Opened from the embellish hub on a picture, and after the album pick with a template and music
 * to make the same effect (startMagicPhotoActivityWithSameEffect).
 */
public class IMGMagicPhotoActivity extends AppCompatActivity implements View.OnClickListener,
        MagicPhotoFragment.OnMagicPhotoSelectedListener, DaubFragment.DaubFragmentListener,
        VideoMaskView.DrawActionListener {
    private static final String EXTRA_IMAGE_PATH = "extra_edit_image_filepath";
    private static final String EXTRA_SAME_EFFECT = "extra_magic_photo_same_effect";
    private static final String EXTRA_SAME_MUSIC = "extra_magic_photo_same_music";
    private static final String TAG_SMART = "magic_photo_smart";
    private static final String TAG_DAUB = "magic_photo_daub";
    private static final int MAX_PICTURE_SIDE = 1080;

    final ActionChannel<DaubAction> daubActionChannel = new ActionChannel<>();
    final AnimationPlayer animationPlayer = new AnimationPlayer();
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
        Bitmap picture = decodePicture(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
        if (picture == null) {
            finish();
            return;
        }
        setContentView(R.layout.meitu_magic_photo__activity_magic_photo);
        sameEffectMaterial = (MagicPhotoBean) getIntent().getSerializableExtra(EXTRA_SAME_EFFECT);
        sameMusic = (MusicItemEntity) getIntent().getSerializableExtra(EXTRA_SAME_MUSIC);
        isSameEffect = sameEffectMaterial != null;

        ((ImageView) findViewById(R.id.iv_magic_photo_picture)).setImageBitmap(picture);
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
        speedSeekBar.setProgress(animationPlayer.speed);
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
        animationPlayer.template = entity;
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
     * Stand-in for the magic-photo animation player: the real one, VideoHelper over the renderer
     * MvMagicPhotoRenderer (the video core's magic-photo engine), stays out of this build. It keeps
     * the strokes, speed and music it is given and renders nothing; play answers whether a visible
     * stroke is there to animate, as VideoHelper.applyEffectList does.
     */
    static class AnimationPlayer {
        /** The template chosen on the templates page; null for the original picture. */
        @Nullable
        MagicPhotoEntity template;
        ArrayList<DaubAction> actions = new ArrayList<>();
        /** 0 to 100; the renderer's fluid intensity starts at 30. */
        int speed = 30;
        @Nullable
        MusicItemEntity music;

        boolean play(@NonNull ArrayList<DaubAction> daubActions) {
            actions = new ArrayList<>(daubActions);
            return DaubAction.hasVisibleStroke(actions);
        }

        void playWithMusic(@NonNull ArrayList<DaubAction> daubActions, @NonNull MusicItemEntity musicEntity) {
            music = musicEntity;
            play(daubActions);
        }

        void setSpeed(int strength) {
            speed = Math.max(0, Math.min(100, strength));
        }
    }
}
