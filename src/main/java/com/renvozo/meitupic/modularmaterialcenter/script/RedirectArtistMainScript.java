/*
 * Handles a web-script call that opens the artist main screen for the sticker category. execute
 * reads the id from "classifyid", falling back to "id", and reads the "from_material_center" flag.
 * It returns false when the activity is not alive or no numeric id is found. Otherwise it launches
 * ActivityArtistMain either directly or for result code 237 through the material list fragment of
 * an ActivityArtistMelteNor host.
 */
package com.renvozo.meitupic.modularmaterialcenter.script;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMain;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMelteNor;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import logging.Logger2;
import app.script2.ScriptBase;

/**
 * 艺术家专辑模式
 */
public class RedirectArtistMainScript extends ScriptBase {

    public RedirectArtistMainScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        super(activity, commonWebView, uri);
    }

    @ExportedMethod
    public static ScriptBase getRedirectArtistMainScriptInstance(Activity activity, CommonWebView commonWebView, Uri uri) {
        return new RedirectArtistMainScript(activity, commonWebView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (!MainThreadSecureUtil.isActivityAlive(activity)) {
            return false;
        }
        // A non-empty classifyid wins and "id" is read only when it is empty or absent, so
        // "classifyid=7&id=9" yields 7.
        String idStr = getParam("classifyid");
        if (TextUtils.isEmpty(idStr)) {
            //兼容"id"
            idStr = getParam("id");
        }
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
        // Defaults to true when absent or empty; any value other than "true", ignoring case,
        // parses to false.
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
        // When the flag is false and the host is not ActivityArtistMelteNor, nothing is started,
        // but true is still returned.
        if (isMelteNor) {
            ActivityArtistMain.start(activity, id, Category.STICKER.getCategoryId(), isMelteNor);
        } else {
            //素材中心打开的才用来启动
            if (activity instanceof ActivityArtistMelteNor) {
                ActivityArtistMain.startActivityArtistMainForResult(((ActivityArtistMelteNor) activity).getMaterialListFragment(), id, Category.STICKER.getCategoryId(), isMelteNor, 237);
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
