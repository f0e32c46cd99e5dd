package com.renvozo.mtxx.img;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.framework.R;
import com.renvozo.common.BitmapCache;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.util.IntentPathUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import app.bridge.ModuleBridge;
import constants.FileConstants;
import image.cache.QualityCache;
import screen.ScreenConfig;
import toast.ToastUtil;

/**
 * Base of the two editing hubs (IMGMainActivity, BeautyMainActivity): shows the picture and one
 * button per tool, and a save button. The hub keeps the picture in an ImageProcessProcedure that
 * the tools find in BitmapCache.weakProcedureCache under extra_process_source_procedure_id: a tool
 * starts from its processed picture and, on OK, hands its result back into it
 * (MTImageProcessActivity.commitResult), and the hub then shows it. Save writes the picture into
 * the save folder and opens the save-and-share page. Tools are named by class name, so a hub
 * builds and runs before every tool does.
 */
public abstract class ToolHubActivity extends AppCompatActivity {
    public static final String EXTRA_IMAGE_PATH = "extra_edit_image_filepath";
    public static final String EXTRA_SUB_MODULE_ID = "extra_sub_module_id";
    private static final int REQUEST_TOOL = 1;
    private static final int REQUEST_SAVE = 2;

    protected String imagePath;
    /** The picture being edited; the tools find it by its id in BitmapCache.weakProcedureCache. */
    protected ImageProcessProcedure procedure;
    private ImageView image;

    /** Class names of the tools, in button order. */
    protected abstract String[] toolClasses();

    /** Button labels, one per tool. */
    protected abstract int[] toolLabels();

    /** The type of the save path (SaveAndShareActivity.getSavePath): 0 for the embellish hub. */
    protected int saveType() {
        return 0;
    }

    /** The tool that a sub-module id opens at once, or null when none does. */
    @Nullable
    protected String toolForSubModule(long subModuleId) {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_framework_tool_hub);
        imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (imagePath == null) {
            // Another app's "edit with" or share: the picture comes as the intent's URI.
            imagePath = IntentPathUtils.getImagePathFromIntent(this, getIntent());
        }
        image = findViewById(R.id.tool_hub_image);
        procedure = new ImageProcessProcedure(getClass().getSimpleName(),
                FileConstants.BASE_DIR + File.separator + "hub", 0, 0, true);
        if (savedInstanceState != null) {
            procedure.restoreInstanceState(savedInstanceState);
        } else if (imagePath != null) {
            procedure.startFromFile(imagePath,
                    new QualityCache(ScreenConfig.screenWidth, ScreenConfig.screenHeight, imagePath).maxSize(), false);
        }
        BitmapCache.weakProcedureCache.put(procedure.getProcedureId(), new WeakReference<>(procedure));
        image.setImageBitmap(procedure.getProcessedImage().getImage());
        findViewById(R.id.tool_hub_save).setOnClickListener(v -> save());
        LinearLayout tools = findViewById(R.id.tool_hub_tools);
        String[] classes = toolClasses();
        int[] labels = toolLabels();
        for (int i = 0; i < classes.length; i++) {
            final String toolClass = classes[i];
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setOnClickListener(v -> openTool(toolClass));
            tools.addView(button);
        }
        // A jump through the album names its sub-module as the material center's module id.
        String direct = toolForSubModule(getIntent().getLongExtra(EXTRA_SUB_MODULE_ID,
                getIntent().getLongExtra("extra_function_on_module_id", -1)));
        if (savedInstanceState == null && direct != null) {
            openTool(direct, getIntent().getExtras());
        }
    }

    protected void openTool(String toolClass) {
        openTool(toolClass, null);
    }

    /** jump: the extras of the jump that opened the hub (the material to select), or null. */
    private void openTool(String toolClass, @Nullable Bundle jump) {
        // The shared picture that tools show first, a copy of the current one: a tool may recycle
        // it (the frame tool) or clear it, and one that finds none closes (ActivityZalvaRia,
        // IMGObvaVikActivity, CompoundEffectActivityBase).
        Bitmap shared = procedure.getProcessedImage().getImage();
        ScreenConfig.cachedInstance = shared;
        ScreenConfig.image = shared;
        BitmapCache.setImage(shared);
        Intent intent = new Intent().setClassName(this, toolClass);
        if (jump != null) {
            intent.putExtras(jump);
        }
        intent.putExtra("extra_process_source_procedure_id", procedure.getProcedureId());
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        // Redirect-module tools (AbsRedirectModuleActivity) read the picture as their original.
        intent.putExtra("extra_cache_path_as_original", imagePath);
        startActivityForResult(intent, REQUEST_TOOL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TOOL && resultCode == RESULT_OK) {
            // A tool that no longer found the procedure hands its result back as a cache index.
            CacheIndex result = data == null ? null : data.getParcelableExtra("extra_cache_path_as_process_result");
            if (result != null) {
                procedure.accept(result);
            }
            image.setImageBitmap(procedure.getProcessedImage().getImage());
        }
    }

    /** Writes the current picture into the save folder, then opens the save-and-share page. */
    private void save() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                String path = ModuleBridge.getSavePath(saveType());
                boolean saved = path != null && procedure.saveProcessedImage(path, true);
                runOnUiThread(() -> {
                    if (!saved) {
                        ToastUtil.showResToast(R.string.save_failed);
                        return;
                    }
                    Intent intent = new Intent().putExtra("extra_last_save_path", path);
                    ModuleBridge.startSaveAndShareActivityForResult(ToolHubActivity.this, intent, REQUEST_SAVE);
                });
            }
        }.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        procedure.saveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapCache.weakProcedureCache.remove(procedure.getProcedureId());
        procedure.destroy(isFinishing());
    }
}
