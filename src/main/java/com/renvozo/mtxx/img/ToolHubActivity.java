package com.renvozo.mtxx.img;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.framework.R;
import com.renvozo.common.BitmapCache;
import com.renvozo.util.IntentPathUtils;

import screen.ScreenConfig;

/**
 * Base of the two editing hubs (IMGMainActivity, BeautyMainActivity): shows the picked image and
 * one button per tool. A tool is an MTImageProcessActivity that loads the image itself from the
 * picker extras (is_from_picker, extra_edit_image_filepath), so the hub passes the path on. Tools
 * are named by class name, so a hub builds and runs before every tool does.
 */
public abstract class ToolHubActivity extends AppCompatActivity {
    public static final String EXTRA_IMAGE_PATH = "extra_edit_image_filepath";
    public static final String EXTRA_SUB_MODULE_ID = "extra_sub_module_id";
    private static final int MAX_PREVIEW_SIDE = 1080;

    protected String imagePath;

    /** Class names of the tools, in button order. */
    protected abstract String[] toolClasses();

    /** Button labels, one per tool. */
    protected abstract int[] toolLabels();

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
        ImageView image = findViewById(R.id.tool_hub_image);
        Bitmap preview = decodePreview(imagePath);
        image.setImageBitmap(preview);
        // The picture the tools edit: a tool that finds none cached closes (ActivityZalvaRia,
        // IMGObvaVikActivity).
        ScreenConfig.cachedInstance = preview;
        BitmapCache.setImage(preview);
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
        String direct = toolForSubModule(getIntent().getLongExtra(EXTRA_SUB_MODULE_ID, -1));
        if (savedInstanceState == null && direct != null) {
            openTool(direct);
        }
    }

    protected void openTool(String toolClass) {
        Intent intent = new Intent().setClassName(this, toolClass);
        intent.putExtra("is_from_picker", true);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        // Redirect-module tools (AbsRedirectModuleActivity) read the picture as their original.
        intent.putExtra("extra_cache_path_as_original", imagePath);
        startActivity(intent);
    }

    @Nullable
    private static Bitmap decodePreview(@Nullable String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_PREVIEW_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
