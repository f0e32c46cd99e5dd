/*
 * Bottom-sheet dialog for choosing an image: from the album, from the camera, or, when enabled,
 * from a preset screen, plus a cancel button. onCreate inflates the layout, docks the window at
 * the bottom at full width, and sends all four buttons to onClick. onClick dismisses the dialog
 * and starts the chosen screen through the hosting activity. Results therefore return to that
 * activity's onActivityResult or onRequestPermissionsResult, not to the dialog. The camera path
 * asks for the CAMERA runtime permission first on Android M and later.
 */
package com.renvozo.mtcommunity.accounts.setting;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.mtxx.global.config.AppConfig;

import java.io.File;

import app.file.FileUtils;

import app.bridge.CommunityLauncher;

import toast.ToastUtil;

import prefs.PrefsHelper;

public class PickPopupWindow extends SecureAlertDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * Starts false, so the preset row is shown only for dialogs built with createWithPreset and
     * true.
     */
    private boolean showPreset;
    private String presetPath;

    /**
     * The public constructors leave activity unset. These factories set it, and every action
     * except cancel goes through it.
     */
    public static PickPopupWindow create(Activity activity) {

        PickPopupWindow pickPopupWindow = new PickPopupWindow(activity);
        pickPopupWindow.activity = activity;
        return pickPopupWindow;
    }

    /**
     * presetPath is passed unchanged to CommunityLauncher.openUserMainBgSetup when the preset
     * option is chosen.
     */
    public static PickPopupWindow createWithPreset(Activity activity, boolean showPreset, String presetPath) {

        PickPopupWindow pickPopupWindow = new PickPopupWindow(activity);
        pickPopupWindow.activity = activity;
        pickPopupWindow.showPreset = showPreset;
        pickPopupWindow.presetPath = presetPath;
        return pickPopupWindow;
    }

    private void openAlbum() {

        Intent intent = new Intent(activity, AlbumActivity.class);
        // Asks for single selection and passes request code 8, the same value as the FromTo extra.
        // The default bucket is added only when the save directory is non-empty.
        intent.putExtra("FromTo", 8);
        intent.putExtra("enable_cancel_button", false);
        intent.putExtra("isMultipleSelected", false);
        String mDefaultBucketPath = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        if (!TextUtils.isEmpty(mDefaultBucketPath)) {
            intent.putExtra("DefaultBucketPath", mDefaultBucketPath);
        }
        activity.startActivityForResult(intent, 8);
    }

    private void openCamera() {
        // The photo goes to one fixed file name in the app's external cache directory, so each
        // capture overwrites the one before. The result arrives with request code 20004.
        Intent captureIntent = buildCameraIntent(BaseApplication.getApplication().getExternalCacheDir() + "/mtxx_album_take_photo_temp.jpg");
        activity.startActivityForResult(captureIntent, 20004);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * A static copy of openCamera's steps, so a caller can start the camera without a dialog
     * instance. It uses the same file, the same request code and no transition.
     */
    public static void startCamera(Activity activity) {
        Uri captureUri;
        String FROMFILE = BaseApplication.getApplication().getExternalCacheDir() + "/mtxx_album_take_photo_temp.jpg";
        File sdCameraFile;
        if (FROMFILE != null) {
            sdCameraFile = new File(FROMFILE);
        } else {
            sdCameraFile = new File(AppPaths.getSaveDirectory() + "/camera.jpg");
        }
        // Below Android N a file Uri works. From N on, passing a file Uri to another app throws
        // FileUriExposedException, so a FileProvider content Uri is used instead. Its authority,
        // packageName plus ".fileProvider", must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            captureUri = Uri.fromFile(sdCameraFile);
        } else {
            captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", sdCameraFile);
        }
        FileUtils.setCameraUri(captureUri);
        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        captureIntent.putExtra("output", captureUri);
        captureIntent.putExtra("android.intent.extra.videoQuality", 1);
        activity.startActivityForResult(captureIntent, 20004);
        activity.overridePendingTransition(0, 0);
    }

    private void openPreset() {
        CommunityLauncher.openUserMainBgSetup(activity, presetPath);
    }

    /**
     * The Uri is given both to FileUtils.setCameraUri and to the output extra that tells the
     * camera app where to write.
     */
    private Intent buildCameraIntent(String FROMFILE) {
        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri captureUri = buildCameraUri(FROMFILE);
        FileUtils.setCameraUri(captureUri);
        captureIntent.putExtra("output", captureUri);
        captureIntent.putExtra("android.intent.extra.videoQuality", 1);
        return captureIntent;
    }

    private Uri buildCameraUri(String FROMFILE) {
        File sdCameraFile;
        if (FROMFILE != null) {
            sdCameraFile = new File(FROMFILE);
        } else {
            sdCameraFile = new File(AppPaths.getSaveDirectory() + "/camera.jpg");
        }
        // Same version split as in startCamera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(sdCameraFile);
        } else {
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", sdCameraFile);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch dismisses the dialog before acting, so it never stays open over the screen
        // it starts.
        int id = v.getId();
        if (id == R.id.pick_cancel) {
            dismiss();
        } else if (id == R.id.pick_photo) {
            dismiss();
            // Below Android M the camera permission is granted at install, so the camera opens
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int result = activity.checkSelfPermission(Manifest.permission.CAMERA);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // A PermissionCompatActivity runs the request itself, and the camera opens
                    // from either grant callback.
                    if (activity instanceof PermissionCompatActivity) {
                        ((PermissionCompatActivity) activity).checkPermission(new String[]{Manifest.permission.CAMERA}, new SimplePermissionResultAdapter() {
                            @Override
                            public void onAllRequiredPermissionsGranted(@NonNull String[] permissions) {
                                super.onAllRequiredPermissionsGranted(permissions);
                                openCamera();
                            }

                            @Override
                            public void onAllGranted(@NonNull String[] permissions) {
                                super.onAllGranted(permissions);
                                openCamera();
                            }
                        });
                    } else {
                        // 第一次不会弹出说明
                        boolean firstCheckPermission = !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) && PrefsHelper.getBoolean("PERMISSION_TABLE", Manifest.permission.CAMERA, false);
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after a permanent denial. The stored flag, default false,
                        // tells these cases apart, and only when it is set is a toast shown
                        // instead of a request.
                        if (firstCheckPermission) {
                            ToastUtil.showResToast(R.string.request_permission_content_alert_camera);
                            return;
                        }
                        // Request code 354. The camera is not opened here, so any follow-up after
                        // the grant depends on the activity's onRequestPermissionsResult.
                        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 354);
                        return;
                    }
                } else {
                    openCamera();
                }
            } else {
                openCamera();
            }
        } else if (id == R.id.pick_album) {
            dismiss();
            openAlbum();
        } else if (id == R.id.pick_preset) {
            dismiss();
            openPreset();
        }
    }


    public PickPopupWindow(Context context) {
        // Uses the default dialog style; activity and preset settings are left unset.
        this(context, R.style.material_style_dialog);

    }

    public PickPopupWindow(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(R.layout.pick_layout_dialog, null);

        Window window = getWindow();
        // The window is made fullscreen, placed at the bottom, full width and as tall as its
        // content, with the common items-dialog animation.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.uxkit_dialog__common_items_dialog_animation_style);
        setContentView(content);
        this.setCanceledOnTouchOutside(true);
        if (showPreset) {
            // The preset row is hidden unless showPreset is set, although its button listener is
            // attached either way.
            content.findViewById(R.id.preset_layout).setVisibility(View.VISIBLE);
        }
        content.findViewById(R.id.pick_album).setOnClickListener(this);
        content.findViewById(R.id.pick_cancel).setOnClickListener(this);
        content.findViewById(R.id.pick_photo).setOnClickListener(this);
        content.findViewById(R.id.pick_preset).setOnClickListener(this);
        content.setBackgroundColor(Color.WHITE);
    }
}
