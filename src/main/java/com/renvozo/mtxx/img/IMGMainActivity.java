package com.renvozo.mtxx.img;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.renvozo.framework.R;

/**
 * The embellish hub: the picked image and a button for each embellish tool. Opened after the album
 * pick (CameraLauncher through ImgFeatureLauncher), from the web commands and from the module
 * redirect (RedirectModularScript), which may name a sub-module to open at once.
 */
public class IMGMainActivity extends ToolHubActivity {
    private static final String PKG = "com.renvozo.meitupic.modularembellish.";
    private static final String[] TOOLS = {
            PKG + "IMGEditActivity", PKG + "filter.ActivityFilter", PKG + "frame.ActivityFrame",
            PKG + "IMGStickerActivity", PKG + "IMGTextActivity", PKG + "IMGCutoutActivity",
            PKG + "ActivityRemover", PKG + "ActivityZalvaRia", PKG + "AutoMeihuaActivity",
            PKG + "pen.IMGMosaicActivity", PKG + "pen.IMGObvaVikActivity", PKG + "ActivityEnhanceGL",
            PKG + "IMGMagicPhotoActivity"};
    private static final int[] LABELS = {
            R.string.hub_tool_edit, R.string.style_effect, R.string.mainmenu_frame,
            R.string.hub_tool_sticker, R.string.mainmenu_word, R.string.hub_tool_cutout,
            R.string.hub_tool_remover, R.string.hub_tool_bokeh, R.string.hub_tool_auto,
            R.string.mainmenu_mosaic, R.string.magic_pen, R.string.hub_tool_enhance,
            R.string.magic_photo_title};
    /** Sub-module ids of SubModule and of the redirect table, and the tool each one opens. */
    private static final long[] SUB_MODULES = {113, 101, 111, 109, 526, 123, 103, 105};
    private static final int[] SUB_MODULE_TOOLS = {1, 2, 3, 4, 5, 7, 9, 10};

    public static boolean startIMGMainActivity(Context context, String imagePath, boolean clearTask, boolean prevent) {
        return start(context, intentFor(context, IMGMainActivity.class, imagePath, clearTask));
    }

    /**
     * After the album pick: data is the picker's result, the image is already resolved. Its extras
     * carry what a jump named (a tip's Try, a material's Apply, a module link): the hub opens that
     * tool with them.
     */
    public static boolean startIMGMainActivity(Context context, Intent data, String from, boolean fromTakePhoto,
                                               String imagePath, boolean fromHome) {
        Intent intent = intentFor(context, IMGMainActivity.class, imagePath, false);
        if (data != null) {
            intent.putExtras(data).putExtra(EXTRA_IMAGE_PATH, imagePath);
        }
        return start(context, intent);
    }

    public static void startEditFromSave(Activity activity, String imagePath, boolean clearTop) {
        start(activity, intentFor(activity, IMGMainActivity.class, imagePath, false)
                .addFlags(clearTop ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
    }

    public static void startEditWithModuleId(Activity activity, String imagePath, long subModuleId, boolean clearTop) {
        start(activity, intentFor(activity, IMGMainActivity.class, imagePath, false)
                .putExtra(EXTRA_SUB_MODULE_ID, subModuleId)
                .addFlags(clearTop ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0));
    }

    /** The hub's intent; outside an activity, or with clearTask, it opens in a new task. */
    public static Intent intentFor(Context context, Class<? extends ToolHubActivity> hub, String imagePath,
                                   boolean clearTask) {
        Intent intent = new Intent(context, hub).putExtra(EXTRA_IMAGE_PATH, imagePath);
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** False without a context or an image. */
    public static boolean start(@Nullable Context context, Intent intent) {
        if (context == null || intent.getStringExtra(EXTRA_IMAGE_PATH) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    protected String[] toolClasses() {
        return TOOLS;
    }

    @Override
    protected int[] toolLabels() {
        return LABELS;
    }

    @Nullable
    @Override
    protected String toolForSubModule(long subModuleId) {
        for (int i = 0; i < SUB_MODULES.length; i++) {
            if (SUB_MODULES[i] == subModuleId) {
                return TOOLS[SUB_MODULE_TOOLS[i]];
            }
        }
        return null;
    }
}
