/*
 * Handles a web-script call that opens the sticker album detail screen for an album id taken from
 * the URI parameters. execute reads "id" and "from_material_center", and returns false when the
 * activity is not alive or the id is missing or not numeric. Otherwise it picks a launch path by
 * host activity. A WebviewH5Activity launches through its fragment and follows its own intent's
 * "is_from_material_center" extra. Any other host starts the detail page directly, or for a result
 * through the material list fragment of an ActivityArtistMelteNor host. canHandle returns false
 * and isNeedProcessInterval returns true.
 */
package com.renvozo.meitupic.modularmaterialcenter.script;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialsView;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistAlbumDetail;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMelteNor;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import logging.Logger2;
import app.script2.ScriptBase;

/**
 * 专辑详情
 */
public class RedirectAlbumDetailScript extends ScriptBase {

    public RedirectAlbumDetailScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getRedirectAlbumDetailScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        // Builds a new script bound to the given activity, web view and URI on every call.
        return new RedirectAlbumDetailScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (!MainThreadSecureUtil.isActivityAlive(activity)) {
            return false;
        }

        // An id such as "42" becomes 42L; an empty, absent or non-numeric value leaves id null, so
        // execute returns false below, and a parse failure is only logged.
        String idStr = getParam("id");
        //数字类型的 专辑ID
        Long id = null;
        //用来标识 是 素材中心 还是别的地方进入的
        Boolean isMelteNor = Boolean.TRUE;
        try {
            if (!TextUtils.isEmpty(idStr)) {
                id = Long.parseLong(idStr);
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        // Defaults to true when the parameter is absent or empty; Boolean.parseBoolean gives true
        // only for "true" in any letter case, so a value such as "yes" becomes false.
        String isFromMelteNorStr = getParam("from_material_center");
        try {
            if (!TextUtils.isEmpty(isFromMelteNorStr)) {
                isMelteNor = Boolean.parseBoolean(isFromMelteNorStr);
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        if (id == null) {
            return false;
        }
        if (activity instanceof WebviewH5Activity) {
            //只有在fragment里面才会用到这个
            Fragment fragment = ((WebviewH5Activity) activity).getFragment();
            Intent fragmentIntent = activity.getIntent();
            if (fragmentIntent != null) {
                // Inside a web activity the host intent's extra decides the path, not the URI
                // flag; it defaults to true when the extra is absent.
                boolean isFromMelteNorWebViewActivity = fragmentIntent.getBooleanExtra("is_from_material_center", true);
                // Only the id 1012100 opens the sticker materials list instead of an album detail
                // page.
                if (id == 1012100L) {
                    Intent appIntent = new Intent(fragment.getContext(), ActivityMaterialsView.class);
                    appIntent.putExtra("extra_title",
                            BaseApplication.getApplication().getString(R.string.meitu_material_center__artist_sticker_single));
                    appIntent.putExtra("intent_extra_sub_module_id", Category.STICKER.getSubModuleId());
                    appIntent.putExtra("is_from_artist", true);
                    // More material is requested only when the host page was not opened from the
                    // material center. Only then are the statistics and show-type extras added and
                    // the page started for result code 237.
                    appIntent.putExtra("intent_extra_request_more_material", !isFromMelteNorWebViewActivity);
                    if (!isFromMelteNorWebViewActivity) {
                        appIntent.putExtra("key_enter_from_value_for_statistics", 65537);
                        appIntent.putExtra("key_enter_from_value_for_show_type", 1);
                    }
                    if (isFromMelteNorWebViewActivity) {
                        fragment.startActivity(appIntent);
                    } else {
                        fragment.startActivityForResult(appIntent, 237);
                    }
                } else {
                    // Every other id opens the album detail page for result 237 and passes on
                    // whether the host came from the material center.
                    ActivityArtistAlbumDetail.startActivityArtistAlbumDetailForResult(fragment, id, Category.STICKER.getCategoryId(),
                            isFromMelteNorWebViewActivity, 237);
                }
            }
        } else {
            // Outside a web activity the URI flag chooses: true starts the detail page directly,
            // and false launches for a result only when the host is ActivityArtistMelteNor. With
            // any other host nothing is started, yet execute still returns true.
            if (isMelteNor) {
                ActivityArtistAlbumDetail.start(activity, id, Category.STICKER.getCategoryId(), isMelteNor);
            } else {
                //素材中心打开的才用来启动
                if (activity instanceof ActivityArtistMelteNor) {
                    ActivityArtistAlbumDetail.startActivityArtistAlbumDetailForResult(((ActivityArtistMelteNor) activity).getMaterialListFragment(), id, Category.STICKER.getCategoryId(), isMelteNor, 237);
                }
            }
        }

        return true;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }
}
