/*
 * Shows a photo above one confirm button. On a tap it cuts the largest centred box of the crop
 * ratio out of the photo and writes it as a JPEG. The start methods pass the image path and an
 * AccountSdkCropExtra through the intent. onCreate decodes the photo and cancels early if it
 * can't. The button runs finishWithCrop, which takes its rectangle from cropBox.
 */
package com.renvozo.library.account.photocrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;

import java.io.FileOutputStream;

import photo.crop.PhotoCropFiles;

/**
 * Crops a photo to the crop box's ratio, around its centre, and writes the result as a JPEG to
 * PhotoCropFiles.getCropPath(); finishes with RESULT_OK once written, RESULT_CANCELED otherwise.
 */
public class AccountSdkPhotoCropActivity extends BaseAccountSdkActivity {

    /**
     * Intent keys shared by the start methods and onCreate; both sides must use the same strings.
     */
    private static final String EXTRA_PATH = "image_path";
    private static final String EXTRA_CROP = "crop_extra";

    /**
     * Decoded in full once in onCreate and kept for finishWithCrop. It is non-null whenever the
     * button exists, because onCreate finishes before building the layout otherwise.
     */
    private Bitmap source;
    private AccountSdkCropExtra cropExtra;

    /**
     * Uses a default AccountSdkCropExtra, whose ratio of 1 gives a square crop.
     */
    public static void startCropActivity(Activity activity, String imagePath, int requestCode) {
        startCropActivityWithExtra(activity, imagePath, new AccountSdkCropExtra(), requestCode);
    }

    public static void startCropActivityWithExtra(Activity activity, String imagePath, AccountSdkCropExtra extra, int requestCode) {
        Intent intent = new Intent(activity, AccountSdkPhotoCropActivity.class);
        intent.putExtra(EXTRA_PATH, imagePath);
        // AccountSdkCropExtra is Serializable, so it can travel in the intent as an extra.
        intent.putExtra(EXTRA_CROP, extra);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        cropExtra = (AccountSdkCropExtra) getIntent().getSerializableExtra(EXTRA_CROP);
        // A missing extra falls back to the defaults, so cropExtra is never null after this point.
        if (cropExtra == null) {
            cropExtra = new AccountSdkCropExtra();
        }
        source = path == null ? null : BitmapFactory.decodeFile(path);
        // A null path, or a file BitmapFactory can't decode, ends the screen with RESULT_CANCELED
        // before any view is set.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setId(R.id.accountsdk_crop_image);
        preview.setImageBitmap(source);
        // A height of 0 with weight 1 lets the preview take all the height the button leaves.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setId(R.id.accountsdk_crop_done);
        done.setText(R.string.accountsdk_sure);
        done.setOnClickListener(v -> finishWithCrop());
        root.addView(done);
        setContentView(root);
    }

    /** The largest box of the crop ratio centred in the photo. */
    static int[] cropBox(int width, int height, float ratio) {
        // A ratio of zero or below would give an infinite or negative height, so it falls back to
        // square.
        if (ratio <= 0) {
            ratio = 1f;
        }
        int w = width;
        // The full width is tried first. For 1000x800 at ratio 1.5, h = round(666.7) = 667, which
        // fits, so the box is x 0, y (800-667)/2 = 66, 1000x667. At ratio 1, h = 1000 is too tall,
        // so h becomes 800 and w 800, giving x 100, y 0.
        int h = Math.round(w / ratio);
        if (h > height) {
            h = height;
            w = Math.round(h * ratio);
        }
        // Integer halving centres the box and rounds the offset down. Math.max keeps each side at
        // least 1 pixel, e.g. a width of 1 at ratio 3 rounds h to 0, which becomes 1.
        return new int[]{(width - w) / 2, (height - h) / 2, Math.max(1, w), Math.max(1, h)};
    }

    private void finishWithCrop() {
        int[] box = cropBox(source.getWidth(), source.getHeight(), cropExtra.mClipBoxRatio);
        Bitmap cropped = Bitmap.createBitmap(source, box[0], box[1], box[2], box[3]);
        // The result is set inside the try, so a failure to open or write the crop file becomes
        // RESULT_CANCELED.
        try (FileOutputStream out = new FileOutputStream(PhotoCropFiles.getCropPath())) {
            // JPEG at quality 90 on the 0 to 100 scale.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        // finish() runs on both paths, so the caller always gets a result back.
        finish();
    }
}
