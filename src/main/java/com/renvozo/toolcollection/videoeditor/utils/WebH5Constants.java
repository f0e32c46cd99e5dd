/*
 * Builds intents that open bundled H5 pages in a webview activity: one for the AutoBeauty module
 * and two for the MelteNor material pages. Both material entry points go through
 * buildMaterialIntent, which returns null when IntentResolver cannot resolve the action. That
 * helper also picks the local index page from the category, the list flag and the material id.
 * Callers of the material methods must therefore handle a null intent. startAutoBeautyModular
 * builds the AutoBeauty intent and starts it from the given activity.
 */
package com.renvozo.toolcollection.videoeditor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.toolcollection.videoeditor.R;

import valnevo.H5ResourcePaths;
import app.utils.IntentResolver;
import toast.ToastUtil;

import java.util.Locale;

public class WebH5Constants {
    @ExportedMethod
    public static void handleMeiyinUri(Context context, Uri uri) {
    }

    // 一键美图模块(AutoBeauty)
    public static Intent createAutoBeautyIntent(Activity activity) {
        // An explicit intent to WebviewH5Activity. The extras name the local module, the zip of
        // assets to load and the entry page inside it.
        Intent intent = new Intent(activity, WebviewH5Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("tag_key_need_storage_permission", true);
        intent.putExtra("EXTRA_LOCAL_MODULAR", "AutoBeauty_new");
        intent.putExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH", H5ResourcePaths.AUTO_BEAUTY_ZIP_PATH);
        intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", "index.html");
        // The title is passed as an int resource id, not as resolved text.
        intent.putExtra("tag_key_title_content", R.string.app_name_auto_beauty);
        return intent;
    }

    private static Intent buildMaterialIntent(Context context, Category category, boolean listPage, long materialId, String action) {
        // The action is checked before anything is built. Both public callers pass the resulting
        // null straight back.
        if (!IntentResolver.canResolve(action)) {
            return null;
        }
        Intent intent = new Intent(action);
        // Restricting the implicit action to this app's package stops another app from answering
        // it.
        intent.setPackage(BaseApplication.getApplication().getPackageName());
        intent.putExtra("tag_key_should_show_top_menu", true);
        // setFlags replaces any earlier flags; the two addFlags calls then add to it. With
        // SINGLE_TOP plus CLEAR_TOP, an existing instance is brought forward instead of a new one
        // being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_LOCAL_MODULAR", "MelteNor");
        intent.putExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH", H5ResourcePaths.MATERIAL_CENTER_ZIP_PATH);
        // With a null category the page stays index.html and no title or category extra is set.
        String index = "index.html";
        if (category != null) {
            if (listPage) {
                // List mode: category id 12 gives "12_list.html". Locale.ENGLISH keeps the digits
                // ASCII on every device locale.
                index = String.format(Locale.ENGLISH, "%d_list.html", category.getCategoryId());
                intent.putExtra("tag_key_title_content", R.string.style_effect);
            } else {
                // Detail mode passes the category id as a one-element long array.
                intent.putExtra("EXTRA_FROM_CATEGORIES", new long[]{category.getCategoryId()});
                // A positive material id opens photos.html with EXTRA_DATA "{id:5}" for id 5. Zero
                // or a negative id opens "<categoryId>.html" instead.
                if (materialId > 0) {
                    intent.putExtra("EXTRA_DATA", "{id:" + materialId + "}");
                    index = "photos.html";
                } else {
                    index = String.format(Locale.ENGLISH, "%d.html", category.getCategoryId());
                }
                intent.putExtra("tag_key_title_content", R.string.more_filter);
            }
        }
        intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", index);
        return intent;
    }

    // 素材部分(MelteNor)
    @ExportedMethod
    public static Intent getCategoryIntroActivityIntent(Context context, Category category, long materialId) {
        // Always detail mode. The top-menu extra that the builder set to true is overwritten with
        // false afterwards.
        Intent intent = buildMaterialIntent(context, category, false, materialId, "com.renvozo.intent.action.ActivityIntroMelteNor");
        if (intent != null) {
            intent.putExtra("tag_key_should_show_top_menu", false);
        }
        return intent;
    }

    @ExportedMethod
    public static Intent getMelteNorActivityIntent(Activity activity, Category category, boolean listPage) {
        // The material id is fixed at 0, so this path never reaches photos.html.
        return buildMaterialIntent(activity, category, listPage, 0, "com.renvozo.intent.action.ActivityFilterMelteNor");
    }

    @ExportedMethod
    public static boolean startAutoBeautyModular(Activity activity) {
        Intent intent = createAutoBeautyIntent(activity);
        if (intent == null) {
            ToastUtil.showShortToast("一键美图模块不存在");
            return false;
        }
        // Reports true once startActivity has been called.
        activity.startActivity(intent);
        return true;
    }
}
