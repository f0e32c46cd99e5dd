/*
 * Starts the system capture intent once, on first creation, and waits for its result. The bitmap
 * returned in the "data" extra is compressed to a JPEG file, and the caller gets RESULT_OK only
 * when that write did not throw; every other path ends in RESULT_CANCELED.
 */
package com.renvozo.library.account.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.renvozo.library.account.activity.BaseAccountSdkActivity;

import java.io.FileOutputStream;

import photo.crop.PhotoCropFiles;

/**
 * Takes a photo for the account (avatar, ID card side, ...; the type says which) with the
 * device's camera app, and writes it as a JPEG to PhotoCropFiles.getCameraCropPath(); finishes
 * with RESULT_OK once written.
 */
public class AccountSdkCameraActivity extends BaseAccountSdkActivity {

    private static final String EXTRA_TYPE = "camera_type";
    private static final int REQUEST_CAPTURE = 1;

    /**
     * Starts this screen for a result; the caller's requestCode comes back in its
     * onActivityResult.
     */
    public static void L5(Activity activity, int type, int requestCode) {
        Intent intent = new Intent(activity, AccountSdkCameraActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation so a rotated or restored activity does not open the camera a
        // second time.
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                startActivityForResult(capture, REQUEST_CAPTURE);
            } catch (RuntimeException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // Null-safe: a missing Intent, extras or bitmap all leave photo null and lead to
        // RESULT_CANCELED.
        Object photo = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
        if (resultCode == RESULT_OK && photo instanceof Bitmap) {
            // Try-with-resources closes the stream even when opening the file or compress throws;
            // quality is 90 of 100.
            try (FileOutputStream out = new FileOutputStream(PhotoCropFiles.getCameraCropPath())) {
                ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
