package com.mt.mtxx.mtxx.beauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.mtxx.img.ToolHubActivity;

import app.callback5.ValueListener;
import screen.ScreenConfig;

/**
 * The beauty hub: the picked image and a button for each beauty tool. Opened after the album pick
 * (CameraLauncher through BeautyLauncher, the image in ScreenConfig.imagePath) and from the module
 * redirect.
 */
public class BeautyMainActivity extends ToolHubActivity {
    /** Whether the person segmentation models run here; off until a device check turns them on. */
    public static boolean supportsSegmentation;
    /** Whether segmentation runs on the GPU. */
    public static boolean useGpuSegment;

    private static final String PKG = "com.renvozo.meitupic.modularbeautify.";
    private static final String[] TOOLS = {
            PKG + "SmartBeautifyActivity", PKG + "buffing.ActivityBuffing", PKG + "ActivitySkinColorAdjust",
            PKG + "QuDouQuBanActivity", PKG + "SlimFaceActivity", PKG + "GLSlimFaceActivity",
            PKG + "ActivityHeighten", PKG + "ZoomEyesActivity", PKG + "BrightEyesActivity",
            PKG + "RemoveBlackEyesActivity", PKG + "RemoveWrinkleActivity", PKG + "HairActivity",
            PKG + "HighlightPenActivity", PKG + "makeup.MakeUpActivity", PKG + "remold.ActivityRemold",
            "com.renvozo.modularbeautify.BodyMainActivity"};
    private static final int[] LABELS = {
            R.string.hub_tool_smart_beauty, R.string.hub_tool_buffing, R.string.hub_tool_skin_color,
            R.string.hub_tool_acne, R.string.hub_tool_slim, R.string.hub_tool_face_slim,
            R.string.hub_tool_heighten, R.string.hub_tool_zoom_eyes, R.string.hub_tool_bright_eyes,
            R.string.hub_tool_dark_circles, R.string.hub_tool_wrinkle, R.string.hub_tool_hair,
            R.string.hub_tool_highlight, R.string.beauty_makeup, R.string.hub_tool_remold,
            R.string.hub_tool_body};

    /** After the album pick: the picked image is in ScreenConfig.imagePath. */
    public static boolean startBeautyMainActivity(Context context, Intent data, String from, boolean fromTakePhoto,
                                                  boolean fromHome) {
        return IMGMainActivity.start(context,
                IMGMainActivity.intentFor(context, BeautyMainActivity.class, ScreenConfig.imagePath, false));
    }

    public static void startWithImage(Activity activity, String imagePath) {
        IMGMainActivity.start(activity, IMGMainActivity.intentFor(activity, BeautyMainActivity.class, imagePath, false));
    }

    /**
     * A click in the dialog that asks to download the models (modules) a tool needs: the container
     * confirms, any other view declines; the dialog closes either way and the callback gets the
     * answer.
     */
    public static void runDownloadConfirm(BeautyMainActivity activity, TextView labelOne, TextView labelTwo,
                                          TextView labelThree, TextView labelFour, LinearLayout container,
                                          ValueListener callback, ModuleEnum[] modules, SecureDialog dialog,
                                          View clicked) {
        dialog.dismiss();
        callback.onToggled(clicked == container);
    }

    @Override
    protected int saveType() {
        return 1;
    }

    @Override
    protected String[] toolClasses() {
        return TOOLS;
    }

    @Override
    protected int[] toolLabels() {
        return LABELS;
    }
}
