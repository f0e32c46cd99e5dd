package com.mt.mtxx.mtxx.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.renvozo.app.meitucamera.R;
import com.renvozo.mtxx.global.config.AppPaths;

import java.io.File;

import app.media.MediaScanner;
import app.state.SharedBitmap;
import ui.BitmapUtils;

/**
 * The page after a save in the editors (puzzle, cloud filter, stickers): the saved picture or video
 * cover, a share button that hands the file to the system's share sheet, and a button back to the
 * editor. The editors reach it through ModuleBridge by reflection.
 */
public class SaveAndShareActivity extends AppCompatActivity {

    public static final String EXTRA_LAST_SAVE_PATH = "extra_last_save_path";
    public static final String EXTRA_SAVE_PIC_PATH = "mSavePicPath";
    public static final String EXTRA_VIDEO_COVER_PATH = "extra_video_cover_path";
    public static final String EXTRA_IS_VIDEO = "extra_share_is_video";
    public static final String EXTRA_SHARE_TEXT_WEIBO = "extra_material_share_text_for_weibo";

    @Nullable
    private String mSavedPath;

    /** Where the editor of the given module (0 embellish, 1 beauty, 2 puzzle, 4 cloud filter, 5 user page) saves a new picture. */
    public static String getSavePath(int type) {
        String dir = AppPaths.getSaveDirectory();
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        return dir + "MTXX_" + type + "_" + System.currentTimeMillis() + ".jpg";
    }

    /** The video's first frame, scaled to the given width; null when the video can't be read. */
    public static Bitmap getBitmapFrameAtTimeFromVideo(String videoPath, int width) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null || width <= 0 || frame.getWidth() == width) {
                return frame;
            }
            int height = Math.round(frame.getHeight() * (width / (float) frame.getWidth()));
            return Bitmap.createScaledBitmap(frame, width, Math.max(1, height), true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void startSaveAndShareActivityForResult(Activity activity, Intent intent, int requestCode) {
        intent.setClass(activity, SaveAndShareActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_share__activity_save_and_share);
        ImageView preview = findViewById(R.id.iv_save_and_share_preview);
        String path = savedInstanceState != null ? savedInstanceState.getString(EXTRA_SAVE_PIC_PATH) : null;
        if (TextUtils.isEmpty(path)) {
            path = getSavedPath();
        }
        mSavedPath = path;
        String shown = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false)
                ? getIntent().getStringExtra(EXTRA_VIDEO_COVER_PATH) : path;
        if (!TextUtils.isEmpty(shown)) {
            Glide.with(this).load(new File(shown)).into(preview);
        }
        findViewById(R.id.btn_save_and_share_back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_save_and_share_share).setOnClickListener(v -> share(mSavedPath));
        findViewById(R.id.btn_save_and_share_done).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SAVE_PIC_PATH, mSavedPath);
    }

    @Nullable
    private String getSavedPath() {
        String path = getIntent().getStringExtra(EXTRA_SAVE_PIC_PATH);
        if (TextUtils.isEmpty(path)) {
            path = getIntent().getStringExtra(EXTRA_LAST_SAVE_PATH);
        }
        // The puzzle hands its picture on as the shared bitmap, unsaved: this page saves it.
        if (TextUtils.isEmpty(path) && SharedBitmap.bitmap != null) {
            String target = getSavePath(getIntent().getIntExtra("from_model", 2));
            if (BitmapUtils.saveBitmap(SharedBitmap.bitmap, target, Bitmap.CompressFormat.JPEG)) {
                MediaScanner.scanFile(target, getApplicationContext());
                path = target;
            }
            SharedBitmap.bitmap = null;
        }
        return path;
    }

    /** Hands the saved file and its topic text to the system's share sheet. */
    private void share(@Nullable String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean video = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(video ? "video/*" : "image/*");
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(path)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String text = getIntent().getStringExtra(EXTRA_SHARE_TEXT_WEIBO);
        if (!TextUtils.isEmpty(text)) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(send, getString(R.string.meitu_share__share_to)));
    }
}
