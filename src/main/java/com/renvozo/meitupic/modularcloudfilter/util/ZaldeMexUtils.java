/*
 * Holds static helpers used across the ZaldeMex screens. They build intents for web pages, either
 * local modular files or online URLs, and build script strings that hand results to the page. They
 * also read the user id, configure BeautifyManager, assemble status JSON, and send two network
 * calls. getProcessIntent joins shared ZaldeMexConfig state with the original image's bounds and
 * passes the result through buildActivityIntent. Many methods read static state from
 * ZaldeMexConfig, AccountLoginHelper or StatsCollector, so their output depends on what other code
 * stored there first.
 */
package com.renvozo.meitupic.modularcloudfilter.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;
import com.renvozo.meitupic.modularcloudfilter.api.ZaldeMexApi;
import com.renvozo.meitupic.modularcloudfilter.model.CFModel;
import com.renvozo.meitupic.modularcloudfilter.model.CateModel.DataBean.SubcatBean.MaterialBean;
import com.renvozo.meitupic.modularcloudfilter.ui.ZaldeMexIndexActivity;
import com.renvozo.meitupic.modularcloudfilter.ui.ZaldeMexProcessActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.tips.entity.MTTipsBean;

import java.io.File;
import java.util.List;

import app.metadata.BeautifyConfig;
import app.metadata.BeautifyManager;

import app.async.SigConfig;

import app.network.ApiUrls;

import app.bitmap.BitmapUtil;

import app.filter.ZaldeMexLogger;

import app.prefs.PreferenceUtils;

import app.json.JsonHelper;

import app.server.ServerHosts;

import stats.StatsCollector;

import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;

import org.json.JSONException;
import org.json.JSONObject;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;

import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import com.renvozo.mtxx.global.config.AppConfig;

public class ZaldeMexUtils {

    /**
     * Returns null for an empty url or an unusable local path. A local url such as
     * "/ZaldeMex/index.html?x=1" gives modular "ZaldeMex" and index "index.html".
     */
    public static Intent buildActivityIntent(boolean isLocal, String url, String data, Class cls) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Intent intent = new Intent(BaseApplication.getApplication(), cls);

        if (isLocal) {

            // 以"/"开始的，截断
            if (url.startsWith("/")) {
                url = url.substring(1);
            }

            // After the leading slash is removed, a URL with no slash left, such as "index.html",
            // yields null.
            int firstSlashIndex = url.indexOf("/");
            if (firstSlashIndex < 0) {
                return null;
            }

            String localModular = url.substring(0, firstSlashIndex);
            String localIndexRelativePath = null;

            int questionMarkIndex = url.indexOf("?");
            if (firstSlashIndex < url.length()) {
                // The query string is cut off at the first "?". For example, "mod/pages/a.html?x"
                // gives the index "pages/a.html", while "mod/?x" gives "" and is then rejected
                // below.
                if (questionMarkIndex >= 0 && firstSlashIndex + 1 <= questionMarkIndex) {
                    localIndexRelativePath = url.substring(firstSlashIndex + 1, questionMarkIndex);
                } else {
                    localIndexRelativePath = url.substring(firstSlashIndex + 1);
                }
            }

            if (TextUtils.isEmpty(localModular) || TextUtils.isEmpty(localIndexRelativePath)) {
                return null;
            }

            intent.putExtra("EXTRA_LOCAL_MODULAR", localModular);
            intent.putExtra(
                    "EXTRA_LOCAL_INDEX_RELATIVE_PATH", localIndexRelativePath);
        } else {
            // An online URL is stored unchanged, without the checks used for local paths.
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        }

        // The data is attached in both cases, even when it is null.
        intent.putExtra("EXTRA_DATA", data);
        return intent;
    }

    public static String getLocalFilePath(CFModel model) {
        // Builds filtersDir/categoryId/subCategoryId/id/ followed by a file name taken from the
        // zip URL.
        return ZaldeMexPaths.filtersDir + File.separator + model.getCategoryId()
                + File.separator + model.getSubCategoryId() + File.separator + model.getId() + File.separator +
                FileNameUtils.toFileName(model.getZipUrl());
    }


    /**
     * The values go between single quotes without escaping, so none of them may contain a quote or
     * a backslash. Note that the id goes under img and imagePath under type. For example, id 7,
     * 10x20, path p and origin o give img:'7',width:10,height:20,type:'p',originData:'o'.
     */
    public static String buildResultImageScript(String id, int width, int height, String imagePath, String originData) {
        String dispatchEventScript = "javascript: WebviewJsBridge.dispatchEvent('_getResultImage_',[{img:'";
        dispatchEventScript += id;
        dispatchEventScript += "',";

        dispatchEventScript += "width:";
        dispatchEventScript += width;
        dispatchEventScript += ",";
        dispatchEventScript += "height:";
        dispatchEventScript += height;
        dispatchEventScript += ",";

        dispatchEventScript += "type:'";
        dispatchEventScript += imagePath;
        dispatchEventScript += "'";

        // originData字段
        dispatchEventScript += ",originData:'";
        dispatchEventScript += originData;
        dispatchEventScript += "'";

        dispatchEventScript += "}])";

        return dispatchEventScript;
    }

    /**
     * Opens the bundled ZaldeMex index.html from the assets zip. A null or empty effectId is
     * sent as "" in the data JSON.
     */
    public static Intent createZaldeMexIntent(final Activity activity, final String effectId) {
        // 打开页面时需要选中的效果 id
        String initEffectId = "";
        if (!TextUtils.isEmpty(effectId)) {
            initEffectId = effectId;
        }

        final Intent intent = new Intent(activity, ZaldeMexIndexActivity.class);
        // The index page loads from the bundled zip given by ZaldeMexPaths, and CLEAR_TOP brings
        // back an index activity already open rather than stacking a second one.
        intent.putExtra("tag_key_need_storage_permission", true);
        intent.putExtra("EXTRA_LOCAL_MODULAR", "ZaldeMex");
        intent.putExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH", ZaldeMexPaths.zaldeMexZip);
        intent.putExtra(
                "EXTRA_LOCAL_INDEX_RELATIVE_PATH", "index.html");
        intent.putExtra("EXTRA_DATA", JsonHelper.buildJson("initEffectId", initEffectId));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    /**
     * 获取用户id
     *
     * @return 用户id，没有时返回 null
     */
    public static String getLoginUserId() {
        // A uid of 0 means none. The current uid falls back to the cached one, and null is
        // returned only when both are 0.
        long currentUid = AccountLoginHelper.getCurrentUid();
        if (currentUid == 0) {
            currentUid = AccountLoginHelper.getCachedUid();
        }
        return currentUid != 0 ? String.valueOf(currentUid) : null;
    }

    public static void initDataSdk() {

        BeautifyConfig beautifyConfig = new BeautifyConfig
                .Builder(BaseApplication.getBaseApplication(), 1, SigConfig.sigKey)
                .setTestEnvironment(AppConfig.isNotRestricted())
                // 是否是预览版
                .setPreview(ApiUrls.isPreview())
                .setCacheDir(ZaldeMexPaths.cloudBeautifyDir)
                // 默认渲染
                .setDefaultRender(true)
                // 单独获取渲染所需资源
                .setLoadRenderResourceSeparately(true)
                .build();

        BeautifyManager.getInstance().setConfig(beautifyConfig);

        // Outside the online environment the API and strategy hosts are replaced, and in the
        // online environment they are left as they are.
        if (!ApiUrls.isOnlineEnv()) {
            ZaldeMexLogger.logInfo("当前为开发环境");
            ServerHosts.setApiHost("http://pre-api.example/");
            ServerHosts.setStrategyHost("http://dev-strategy.example/");
        }
    }

    //获取针对js的intent
    @ExportedMethod
    public static Intent getProcessIntent(boolean fromCamera, String html5Url) {

        try {
            String path = ZaldeMexPaths.originBitmapPath;

            int[] imageBounds = BitmapUtil.getImageBounds(path);

            // The object starts from the shared ZaldeMexConfig JSON, so its keys are kept.
            // categoryId, origin, faceNum and fromCamera then replace any keys with the same name.
            JSONObject param = new JSONObject(ZaldeMexConfig.getJson());
            param.put("categoryId", ZaldeMexConfig.CategoryState.categoryId);

            JSONObject oligin = new JSONObject();
            oligin.put("img", path);
            // Index 0 of the bounds is written as width and index 1 as height.
            oligin.put("width", imageBounds[0]);
            oligin.put("height", imageBounds[1]);

            param.put("origin", oligin);
            // ZaldeMexConfig.FaceState.secondFace must already be set before this runs.
            param.put("faceNum", ZaldeMexConfig.FaceState.secondFace.getFaceCounts());
            param.put("fromCamera", fromCamera);

            // html5Url is parsed as a local path, so buildActivityIntent's rules apply and null
            // can come back. Only JSONException is caught below.
            return ZaldeMexUtils.buildActivityIntent(true, html5Url, param.toString(), ZaldeMexProcessActivity.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This is a linear scan that returns the first matching id, or null if none matches. materials
     * must not be null.
     */
    public static MaterialBean findMaterialById(final int materialId, final List<MaterialBean> materials) {
        for (MaterialBean material : materials) {
            if (material.getMaterialId() == materialId) {
                return material;
            }
        }
        return null;
    }

    public static String buildStatusJson(String state, String act) {

        JSONObject jo = new JSONObject();
        try {
            // The value is 2 when skipping is allowed, which is checked first. Otherwise it is 1
            // when the account is enabled, and 0 in every other case.
            jo.put("isLogined", AccountLoginHelper.isSkipAllowed() ? 2 : (AccountLoginHelper.isAccountEnabled() ? 1 : 0));

            //小二环境
            jo.put("forSpecialDev", ApiUrls.isBetaEnv());

            //tips数据
            MTTipsBean tipsBean = StatsCollector.getTipsBean();
            // tipsInfo is built only for modular id 1001 with a non-empty extra.
            if (tipsBean != null && tipsBean.getExtra() != null && tipsBean.getExtra().length() > 0) {
                if (tipsBean.getModularId() == 1001L) {
                    JSONObject tipsInfo = new JSONObject();

                    // The id defaults to the whole extra. For example, "a=1&id=42" gives "42", and
                    // "xyz" stays "xyz".
                    String id = tipsBean.getExtra();
                    String[] params = tipsBean.getExtra().split("&");
                    for (String param : params) {
                        String[] keyInfo = param.split("=");
                        if (keyInfo[0].equals("id") && keyInfo.length >= 2) {
                            id = keyInfo[1];
                            break;
                        }
                    }


                    tipsInfo.put("id", id);
                    tipsInfo.put("content", tipsBean.getContent());

                    // tipsInfo goes out only while PreferenceUtils reports false for the key "id="
                    // plus the id, for example "id=42".
                    String localKey = "id=" + id;

                    if (!PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(), localKey)) {
                        jo.put("tipsInfo", tipsInfo);
                    }
                }
            }

            // The caller's pair is written last, so a state named isLogined or forSpecialDev
            // replaces the value set above.
            jo.put(state, act);

            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();

        }

        // An empty string comes back only when building the JSON threw.
        return "";
    }


    @WorkerThread
    @ExportedMethod
    public static void requestBindTask() {
        ZaldeMexLogger.logInfo("后置绑定用户信息开始");
        // The uid passed here may be null when no user id is found.
        ZaldeMexApi.updateUid(getLoginUserId(), AccountLoginHelper.getSessionKey());

        // The task is created and executed inside the log expression, which is why this method is
        // marked for a worker thread.
        ZaldeMexLogger.logInfo("后置绑定用户信息结束 " + BeautifyManager.getInstance().createTask(
                1, AccountLoginHelper.getSessionKey())
                .execute().isEnabled());
    }


    @MainThread
    @ExportedMethod
    public static void requestUserCount() {

        HttpRequest2 request = new HttpRequest2();
        request.url(AppConfig.isNotRestricted() ?
                "http://beta-api.example/handDraw/counts" :
                "https://api.example/handDraw/counts");
        request.addUrlParam("category", String.valueOf(ZaldeMexConfig.CategoryState.categoryId));
        // No callback is passed, so the response is not handled here.
        HttpClient.getInstance().execute(request, null);
    }

    public static float computeScaleRatio(final float maxControllableDimension, final float minControllableDimension, final float imageDimension) {
        // The smaller of the two dimensions is scaled by 0.22 and divided by the image size. For
        // example, 1000, 800 and 2000 give 800*0.22/2000 = 0.088, and an image size of 0 gives
        // Infinity.
        float v = maxControllableDimension <= minControllableDimension ? maxControllableDimension : minControllableDimension;
        return v * 0.22f / imageDimension;
    }
}
