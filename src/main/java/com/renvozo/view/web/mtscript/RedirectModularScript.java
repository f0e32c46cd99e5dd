/*
 * Turns in-app deep links opened from a web view into RedirectInfo routing records, then launches
 * the matching editing screen. processRedirect decodes the link and walks an ordered chain of
 * substring checks. That chain picks module, sub-module, category and sub-category ids and a
 * status code, then adds material ids from the id or materialId parameter.
 * getFunctionStatisticName maps the same links to an analytics label stored on the record. execute
 * builds the record from the script's link and reads topic parameters. It then either opens a
 * pending image directly or hands the record to a redirect activity. The static methods share no
 * state.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.MeiyanMatrixHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.img.IMGMainActivity;
import com.renvozo.webview.core.CommonWebView;
import com.mt.mtxx.mtxx.beauty.BeautyMainActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import analytics.report.StatisticsManager;

import app.script2.ScriptBase;

import app.router.model.RedirectInfo;

import share.ShareTextProvider;

import logging.Logger2;

/**
 * 处理模块重定向链接({@link com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity}).
 */

public class RedirectModularScript extends ScriptBase {

    /**
     * Stores the activity, web view and link in ScriptBase; execute later reads the link back
     * through getProtocolUri and the activity through getActivity.
     */
    public RedirectModularScript(Activity activity, CommonWebView view, Uri uri) {
        super(activity, view, uri);
    }

    /**
     * Whether the category is supported by RedirectModuleActivity.
     */
    private static boolean isSupportedCategory(Category category) {
        // Used only by the generic redirectModular branch of processRedirect. NON_EXIST,
        // MAGIC_PHOTO and CAMERA_MUSIC make that branch return null, so no redirect happens; every
        // other category is allowed through to the module lookup.
        switch (category) {
            case NON_EXIST:
            case MAGIC_PHOTO:
            case CAMERA_MUSIC:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns a fixed Chinese analytics label for the first prefix the link contains, or null for
     * a null or empty uri or an unmatched link. Longer paths are tested before their shorter
     * parents. For example, a "meihua/border/simple" link also contains "meihua/border", so it
     * must hit the simple-border label first. Puzzle, videobeauty and redirectModular links always
     * get null here. The check runs on the raw uri text without URL decoding, unlike
     * processRedirect.
     */
    @ExportedMethod
    public static String getFunctionStatisticName(Uri uri) {
        if (uri == null) {
            return null;
        }
        String inputProtocol = uri.toString();
        if (TextUtils.isEmpty(inputProtocol)) {
            return null;
        }
        if (inputProtocol.contains("meituxiuxiu://meihua/auto")) {
            return "智能优化";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/clip")) {
            return "编辑";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/enhance")) {
            return "增强";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/effect")) {
            return "特效";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/poster")) {
            return "边框-海报边框";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/simple")) {
            return "边框-简单边框";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/colorful")) {
            return "边框-炫彩边框";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border")) {
            return "边框";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/obvavik")) {
            return "魔幻笔";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/mosaic")) {
            return "马赛克";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/bubble")) {
            return "文字-会话气泡";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/sticker")) {
            return "文字-贴纸";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/watermark")) {
            return "水印";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text")) {
            return "文字";
        } else if (inputProtocol.contains("meituxiuxiu://meihua/bokeh")) {
            return "背景虚化";
        } else if (inputProtocol.contains("meituxiuxiu://meihua")) {
            return "美化";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/auto")) {
            return "一键美颜";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/skinWhitening")) {
            return "肤色美白";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/faceRemodeling")) {
            return "面部重塑";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/shape")) {
            return "身体调整";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/debris")) {
            return "祛痘祛斑";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/slimming")) {
            return "瘦脸瘦身";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/heighten")) {
            return "增高";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/eyesenlarge")) {
            return "眼睛放大";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/buffing") ||
                inputProtocol.contains("meituxiuxiu://meirong/wrinkle")) {
            return "祛皱";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/darkcircles")) {
            return "祛黑眼圈";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/mascara")) {
            return "亮眼";
        } else if (inputProtocol.contains("meituxiuxiu://meirong/highlight")) {
            return "高光笔";
        } else if (inputProtocol.contains("meituxiuxiu://meirong")) {
            return "美容";
        } else if (inputProtocol.contains("meituxiuxiu://camera")) {
            return "相机";
        }
        return null;
    }

    /**
     * Exported factory so callers can create the script without referencing the class's
     * constructor directly.
     */
    @ExportedMethod
    public static ScriptBase getRedirectModularScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new RedirectModularScript(activity, webView, uri);
    }

    @ExportedMethod
    public static RedirectInfo processRedirect(Uri protocolUri, boolean optimizePenetrabilityOrExit) {
        if (protocolUri == null) {
            return null;
        }
        String originalInputProtocol = protocolUri.toString();
        // The one-argument URLDecoder.decode uses the platform default charset and turns '+' into
        // a space. Every contains() check below, and the stored protocol, work on this decoded
        // text, or on the original text when it cannot be decoded, so percent-encoded protocols
        // still match.
        String inputProtocol;
        try {
            inputProtocol = URLDecoder.decode(originalInputProtocol);
        } catch (IllegalArgumentException e) {
            inputProtocol = originalInputProtocol;
        }
        if (TextUtils.isEmpty(inputProtocol)) {
            return null;
        }
        // Zero means "not chosen" for every id. modularId staying 0 after the branch chain is what
        // makes the method return null at the end.
        long modularId = 0;
        long subModuleId = 0;
        long categoryId = 0L;
        long subCategoryId = 0L;
        int statusCode = -1;
        // The statusCode is -1 when the type parameter is missing or not a number. Branches below may overwrite it,
        // and every videobeauty branch except music replaces it.
        String typeS = protocolUri.getQueryParameter("type");
        // Parse failure only logs, so statusCode keeps -1. A link like "?type=abc" still routes.
        if (typeS != null) {
            try {
                statusCode = Integer.parseInt(typeS);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //美化
        if (inputProtocol.contains("meituxiuxiu://meihua/auto")) {//智能优化
            modularId = 11;
            subModuleId = 120;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/clip")) {//编辑裁减
            modularId = 11;
            subModuleId = 121;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/enhance")) {//增强
            modularId = 11;
            subModuleId = 122;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/effect")) {//特效是一个子模块
            modularId = 11;
            subModuleId = 113;
            categoryId = 1010;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/poster")) {//海报边框是一个下载素材
            // Must precede the plain "meihua/border" check. A border/poster link also contains
            // that shorter prefix and would otherwise lose its category 1009.
            modularId = 11;
            subModuleId = 101;
            categoryId = 1009;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/simple")) {
            modularId = 11;
            subModuleId = 101;
            categoryId = 1001;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border/colorful")) {
            modularId = 11;
            subModuleId = 101;
            categoryId = 1002;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/border")) {
            modularId = 11;
            // Plain border links pick the sub-module only; categoryId stays 0, so no category is
            // preselected.
            subModuleId = 101;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/obvavik")) {
            modularId = 11;
            subModuleId = 105;
            categoryId = 1014;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/mosaic")) {
            modularId = 11;
            subModuleId = 103;
            categoryId = 1007;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/bubble")) {
            modularId = 11;
            subModuleId = 109;
            categoryId = 1011;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/sticker")) {
            modularId = 11;
            subModuleId = 111;
            categoryId = 1012;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text/watermark")) {
            modularId = 11;
            // Watermark shares sub-module 109 with the bubble and plain text links; only
            // categoryId 1013 tells it apart.
            subModuleId = 109;
            categoryId = 1013;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/text")) {
            modularId = 11;
            subModuleId = 109;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/bokeh")) {
            modularId = 11;
            subModuleId = 123;
        } else if (inputProtocol.contains("meituxiuxiu://redirectModular?modularId=124")) {
            // Caught here, before the generic "redirectModular" branch further down, so this exact
            // query fixes module 11 and sub-module 124 without reading a categoryId parameter.
            modularId = 11;
            subModuleId = 124;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/magicPhoto")) {
            // Returning here skips the generic "meihua" fallback, which would otherwise route a
            // magicPhoto link into the plain beautify module.
            return null;
        } else if (inputProtocol.contains("meituxiuxiu://meihua/cutout")) {//抠图优化
            modularId = 11;
            subModuleId = 526;
            // A missing, empty or non-numeric id leaves subCategoryId at 0. The cutout link still
            // routes to sub-module 526.
            String id = protocolUri.getQueryParameter("id");
            if (!TextUtils.isEmpty(id)) {
                try {
                    subCategoryId = Long.valueOf(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (inputProtocol.contains("meituxiuxiu://meirong/increaseHair")) {//智能增发
            // Sits in the "meihua" part of the chain but maps to module 12. It only needs to come
            // before the generic "meirong" check, which would otherwise claim it with sub-module
            // 0.
            modularId = 12;
            subModuleId = 216;
        } else if (inputProtocol.contains("meituxiuxiu://meihua")) {//美化
            // Fallback for any other "meihua" link: module only, with sub-module and category
            // cleared so no tool is preselected.
            modularId = 11;
            categoryId = 0;
            subModuleId = 0;

        }
        //美容
        else if (inputProtocol.contains("meituxiuxiu://meirong/auto")) {//一键美颜
            modularId = 12;
            subModuleId = 201;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/debris")) {//祛痘祛斑
            modularId = 12;
            subModuleId = 203;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/slimming")) {//瘦脸瘦身
            modularId = 12;
            subModuleId = 204;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/heighten")) {//增高
            modularId = 12;
            subModuleId = 205;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/eyesenlarge")) {//眼睛放大
            modularId = 12;
            subModuleId = 206;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/buffing") ||
                inputProtocol.contains("meituxiuxiu://meirong/wrinkle")) {//祛皱
            modularId = 12;
            subModuleId = 207;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/darkcircles")) {//黑眼圈
            modularId = 12;
            subModuleId = 208;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/mascara")) {//亮眼
            modularId = 12;
            subModuleId = 209;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/highlight")) {//高光笔
            modularId = 12;
            subModuleId = 210;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/dermabrasion")) {//磨皮
            modularId = 12;
            subModuleId = 211;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/skinWhitening")) {//美白
            modularId = 12;
            subModuleId = 212;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/faceRemodeling")) {//面部重塑
            modularId = 12;
            subModuleId = 213;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/makeup/lip")) {//口红
            modularId = 12;
            subModuleId = 400;
            categoryId = 4001;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/makeup/eyebrow")) {//眉毛
            // Must be tested before "makeup/eye", because the text "meirong/makeup/eyebrow"
            // contains "meirong/makeup/eye" and would otherwise be routed to eye shadow, category
            // 4003.
            modularId = 12;
            subModuleId = 400;
            categoryId = 4002;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/makeup/eye")) {//眼影
            modularId = 12;
            subModuleId = 400;
            categoryId = 4003;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/makeup/contour")) {//修容
            modularId = 12;
            subModuleId = 400;
            categoryId = 4004;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/makeup/auto")) {//智能美妆
            modularId = 12;
            subModuleId = 400;
            categoryId = 4005;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/shape")) {//身体调整
            modularId = 12;
            subModuleId = 215;
        } else if (inputProtocol.contains("meituxiuxiu://meirong/headscale")) {//头部缩放
            modularId = 12;
            subModuleId = 217;
        } else if (inputProtocol.contains("meituxiuxiu://meirong")) {//美容
            // Fallback for any other "meirong" link, including dermabrasion-like paths not listed
            // above: module 12 with no tool preselected.
            modularId = 12;
            categoryId = 0;
            subModuleId = 0;
        }
        // 拼图
        else if (inputProtocol.contains("meituxiuxiu://puzzle/template")) {//模板
            modularId = 13;
            subModuleId = 305;
            categoryId = 3001;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster1")) {//海报1
            // The numbered poster links come before the bare "puzzle/poster" check, which sets
            // sub-module 306 with no category.
            modularId = 13;
            subModuleId = 306;
            categoryId = 3011;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster2")) {//海报2
            modularId = 13;
            subModuleId = 306;
            categoryId = 3012;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster3")) {//海报3
            modularId = 13;
            subModuleId = 306;
            categoryId = 3013;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster4")) {//海报4
            modularId = 13;
            subModuleId = 306;
            categoryId = 3014;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster5")) {//海报5
            modularId = 13;
            subModuleId = 306;
            categoryId = 3015;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster6")) {//海报6
            modularId = 13;
            subModuleId = 306;
            categoryId = 3016;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster7")) {//海报7
            modularId = 13;
            subModuleId = 306;
            categoryId = 3017;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster8")) {//海报8
            modularId = 13;
            subModuleId = 306;
            categoryId = 3018;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster9")) {//海报9
            modularId = 13;
            subModuleId = 306;
            categoryId = 3019;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/poster")) {//海报
            modularId = 13;
            subModuleId = 306;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/free")) {//自由拼图
            modularId = 13;
            subModuleId = 307;
            categoryId = 3003;
        } else if (inputProtocol.contains("meituxiuxiu://puzzle/joint")) {//拼接拼图
            modularId = 13;
            subModuleId = 308;
            categoryId = 3004;
        } else if (inputProtocol.contains("meituxiuxiu://camera")) {//相机
            // The feed/camera event is sent only when testing is enabled in AppConfig; routing
            // below is the same either way.
            if (AppConfig.isTestingEnabled()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("from", 0);
                StatisticsManager.getInstance().onEvent("feed/camera", jsonObject);
            }
            modularId = 15;

            String cameraMode = protocolUri.getQueryParameter("mode");
            // Modes 1 and 2, or the text "mzz" anywhere in the decoded link, select the
            // advanced-filter sub-module. The ids below are then taken from the first
            // comma-separated material id.
            if ("1".equals(cameraMode) || "2".equals(cameraMode) || inputProtocol.contains("mzz")) {
                subModuleId = SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId();
                String materialSourceId = protocolUri.getQueryParameter("id");
                if (TextUtils.isEmpty(materialSourceId)) {
                    materialSourceId = protocolUri.getQueryParameter("materialId");
                }
                if (!TextUtils.isEmpty(materialSourceId)) {
                    // A value of only commas, such as ",", splits to an empty array, which takes
                    // the zero branch and then the defaults below.
                    String[] mID = materialSourceId.split(",");
                    if (mID.length > 0) {
                        String materialSourceIdS = mID[0];
                        if (!TextUtils.isEmpty(materialSourceIdS)) {
                            try {
                                // Worked example: id "1234567,9" gives first piece "1234567",
                                // categoryId 1234 and subCategoryId 1234567. A piece shorter than
                                // 4 or 7 characters makes substring throw; that exception is
                                // caught and replaced by the advanced-filter defaults.
                                categoryId = Long.valueOf(materialSourceIdS.substring(0, 4));
                            } catch (Exception e) {
                                e.printStackTrace();
                                categoryId = Category.CAMERA_ADVANCED_FILTER_M.getCategoryId();
                            }
                            try {
                                subCategoryId = Long.valueOf(materialSourceIdS.substring(0, 7));
                            } catch (Exception e) {
                                subCategoryId = Category.CAMERA_ADVANCED_FILTER_M.getDefaultSubCategoryId();
                            }

                        } else {
                            categoryId = 0L;
                            subCategoryId = 0L;
                        }
                    } else {
                        categoryId = 0L;
                        subCategoryId = 0L;
                    }
                } else {
                    categoryId = 0L;
                    subCategoryId = 0L;
                }
                // Replaces a zero left by any path above, including a piece like "0000123", with
                // the advanced-filter category and its default sub-category. Modes 1, 2 and "mzz"
                // therefore never end with zero ids.
                if (categoryId == 0) {
                    categoryId = Category.CAMERA_ADVANCED_FILTER_M.getCategoryId();
                }
                if (subCategoryId == 0) {
                    subCategoryId = Category.CAMERA_ADVANCED_FILTER_M.getDefaultSubCategoryId();
                }
            } else if ("3".equals(cameraMode)) {
                subModuleId = SubModule.CAMERA_STICKER.getSubModuleId();
                categoryId = Category.CAMERA_STICKER.getCategoryId();
                subCategoryId = Category.CAMERA_STICKER.getDefaultSubCategoryId();
            } else if ("4".equals(cameraMode)) {
                subModuleId = SubModule.CAMERA_STICKER.getSubModuleId();
                categoryId = Category.CAMERA_AR_OPERATE_STICKER.getCategoryId();
                subCategoryId = Category.CAMERA_AR_OPERATE_STICKER.getDefaultSubCategoryId();
            } else if ("5".equals(cameraMode)) {
                subModuleId = SubModule.CAMERA_STICKER.getSubModuleId();
                // Mode 5 sets no subCategoryId, so it stays 0 unless the later sticker check
                // applies.
                categoryId = Category.CAMERA_AR_STYLE.getCategoryId();
            } else if ("9".equals(cameraMode)) {
                subModuleId = SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId();
                categoryId = 17L;
            } else {
                // Any other camera mode keeps module 15 but clears all three ids, so the camera
                // opens without a preselected tool.
                categoryId = subModuleId = subCategoryId = 0;
            }
        } else if (inputProtocol.contains("redirectModular")) {
            // Everything starts cleared so an early return or a bad parameter cannot leave ids
            // from the initial values.
            subModuleId = 0;
            categoryId = 0;
            subCategoryId = 0;
            modularId = 0;
            try {
                // Long.parseLong throws NumberFormatException for a missing parameter as well as a
                // non-numeric one. Both cases land in the outer catch and still open module 11.
                categoryId = Long.parseLong(protocolUri.getQueryParameter("categoryId"));
                Category category = Category.getCategory(categoryId);
                if (!isSupportedCategory(category)) {
                    return null;
                }
                // A category whose sub-module has no owning Module is rejected too, so the
                // redirect never points at a sub-module the module table does not know.
                if (category == Category.NON_EXIST
                        || com.renvozo.meitupic.meltenor.core.baseentities.Module.getModuleBySubModuleId(category.getSubModuleId()) == null) {
                    categoryId = 0;
                    return null;
                }
                modularId = 11;
                subModuleId = category.getSubModuleId();

                try {
                    // subCategoryId is optional. A bad or missing value logs, keeps 0, and the
                    // redirect still succeeds with the category alone.
                    subCategoryId = Long.parseLong(protocolUri.getQueryParameter("subCategoryId"));
                    // Filter-package usage is reported only for a real positive sub-category on
                    // the FILTER category.
                    if (category == Category.FILTER && subCategoryId > 0) {
                        EventReporter.onEvent("filterpackageuse", "美化特效", String.valueOf(subCategoryId));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (NumberFormatException e) {
                // 缺少或无效的 categoryId 时仍进入美化模块
                categoryId = 0;
                modularId = 11;
                e.printStackTrace();
            }

        } else if (inputProtocol.contains("meituxiuxiu://videobeauty")) {//视频编辑
            // Every video link starts at module 19 with cleared ids. Each sub-branch below sets
            // its own status code, which tells the video screen which tool to open.
            modularId = 19;
            subModuleId = 0;
            categoryId = 0;
            subCategoryId = 0;
            boolean useMaterialModule = false;
            if (inputProtocol.contains("meituxiuxiu://videobeauty/edit")) {
                useMaterialModule = true;

                // Speed links reuse the type parameter: type=1 gives status 10, any other value or
                // none gives 9.
                if (inputProtocol.contains("meituxiuxiu://videobeauty/edit/speed")) {
                    String videoType = protocolUri.getQueryParameter("type");
                    if ("1".equals(videoType)) {
                        statusCode = 10;
                    } else {
                        statusCode = 9;
                    }
                } else {
                    statusCode = 2;
                }
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/filter")) {
                // Filter, transition and scene links each fix a sub-module with a matching
                // category id, and carry no sub-category.
                subModuleId = 602L;
                categoryId = 6020L;
                statusCode = 3;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/transition")) {
                subModuleId = 603L;
                categoryId = 6030L;
                statusCode = 8;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/text")) {
                subModuleId = 605;

                String categoryIdS = protocolUri.getQueryParameter("id");
                if (categoryIdS != null) {
                    Category category = Category.VIDEO_TEXT_NORMAL;
                    // An id starting with the digits of VIDEO_TEXT_NORMAL's category id picks that
                    // category; any other id picks the flower category. Without an id, categoryId
                    // stays 0 while sub-module 605 is still set.
                    categoryId = categoryIdS.startsWith("" + category.getCategoryId())
                            ? category.getCategoryId()
                            : Category.VIDEO_TEXT_FLOWER.getCategoryId();
                }
                statusCode = 4;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/sticker")) {
                statusCode = 5;
                String paramIdS = protocolUri.getQueryParameter("id");

                if (paramIdS != null) {
                    subModuleId = 606;
                    // For example, id "6061002" gives category 6061 and id "6060003" gives 6060.
                    // Without an id, the sticker link keeps only status 5.
                    categoryId = paramIdS.startsWith("6061") ? 6061L : 6060L;
                } else {
                    subModuleId = 0;
                    categoryId = 0;
                }
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/music")) {
                // Music sets only the status code; module 19 is routed with sub-module and
                // category 0.
                statusCode = 6;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/scene")) {
                subModuleId = 604;
                categoryId = 6040;
                statusCode = 7;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/beauty")) {
                // All three type cases use sub-module 6090. Only the status code differs: 12 for
                // type 1, 13 for type 2 and 11 otherwise.
                subModuleId = 0;
                String videoType = protocolUri.getQueryParameter("type");
                if ("1".equals(videoType)) {
                    subModuleId = 6090;
                    statusCode = 12;
                } else if ("2".equals(videoType)) {
                    subModuleId = 6090;
                    statusCode = 13;
                } else {
                    subModuleId = 6090;
                    statusCode = 11;
                }
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty/border")) {
                useMaterialModule = true;
                statusCode = 14;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty?feed_id")) {
                // Must precede the bare videobeauty check, which would otherwise give such links
                // status 0.
                statusCode = 15;
            } else if (inputProtocol.contains("meituxiuxiu://videobeauty")) {
                // Reached only when no specific video path matched; since the outer branch already
                // found "videobeauty", this always applies here.
                statusCode = 0;
            }
            //视频模块下载女娲素材控制
            if (useMaterialModule) {
                // Edit and border links are routed to sub-module 607 and category 6070 regardless
                // of the ids above. Their status codes still select the edit or border tool.
                subModuleId = 607;
                modularId = 19;
                subCategoryId = 0;
                categoryId = 6070L;//类别Id ，这里统一传stickerm模块下的素材
            }
        }
        // Only a matched branch sets a non-zero module, so unmatched links fall through to the
        // null at the end.
        if (modularId != 0) {
            RedirectInfo redirectInfo = new RedirectInfo();
            // The decoded text is stored, not the raw uri string, so consumers see the same form
            // the checks matched against.
            redirectInfo.protocol = inputProtocol;
            redirectInfo.modularId = modularId;
            redirectInfo.subModuleId = subModuleId;
            redirectInfo.categoryId = categoryId;
            redirectInfo.statusCode = statusCode;
            redirectInfo.subCategoryId = subCategoryId;
            // The label comes from the raw uri, not the decoded text; it is null for links without
            // a label mapping.
            redirectInfo.statisticsParam = RedirectModularScript.getFunctionStatisticName(protocolUri);
            // Material ids are read for every routed link, not just camera ones. id wins over
            // materialId when both are present.
            String materialSourceId = protocolUri.getQueryParameter("id");
            if (TextUtils.isEmpty(materialSourceId)) {
                materialSourceId = protocolUri.getQueryParameter("materialId");
            }
            if (!TextUtils.isEmpty(materialSourceId)) {
                String[] mID = materialSourceId.split(",");
                if (mID.length > 0) {
                    List<Long> ml = new ArrayList<>();

                    for (String ms : mID) {
                        try {
                            long mout = Long.parseLong(ms);
                            // Worked example: "12,abc,-3,40" keeps [12, 40]. Non-numeric pieces
                            // are logged and skipped, and zero or negative ones are dropped. If
                            // nothing survives, materialIds is left unset.
                            if (mout > 0) {
                                ml.add(mout);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (ml.size() > 0) {
                        long[] mid = new long[ml.size()];
                        for (int i = 0; i < ml.size(); i++) {
                            mid[i] = ml.get(i);
                        }
                        redirectInfo.materialIds = mid;
                    }
                }
            } else {
                // With no material id, camera modes 1 or 2 and 3 get a fixed default material id,
                // and mode 4 gets a one-element array holding 0. Other modes get none.
                if (inputProtocol.contains("meituxiuxiu://camera")) {
                    String cameraMode = protocolUri.getQueryParameter("mode");
                    if ("1".equals(cameraMode) || "2".equals(cameraMode)) {
                        redirectInfo.materialIds = new long[]{20076051317L};
                    } else if ("3".equals(cameraMode)) {
                        redirectInfo.materialIds = new long[]{200199998L};
                    } else if ("4".equals(cameraMode)) {
                        redirectInfo.materialIds = new long[1];
                    }
                }
            }
            String sTopicId = protocolUri.getQueryParameter("share_topic");
            // Runs for every routed link, so a link without share_topic passes null and overwrites
            // any topic set by an earlier link.
            ShareTextProvider.setShareTopic(sTopicId);
            // Any branch that ends on the sticker category without a positive sub-category gets
            // the sticker default, so the sticker screen always has one to open.
            if (redirectInfo.categoryId == Category.STICKER.getCategoryId() && redirectInfo.subCategoryId <= 0) {
                redirectInfo.subCategoryId = Category.STICKER.getDefaultSubCategoryId();
            }
            return redirectInfo;
        }
        return null;
    }

    // 读取话题相关参数
    public void reportTopicParams(Uri protocolUri) {
        // Decodes like processRedirect, but keeps the raw text on failure after logging. Matching
        // uses startsWith, so only links that begin with the camera or videobeauty prefix read the
        // three topic parameters; all others read nothing.
        if (protocolUri == null) {
            return;
        }
        String inputProtocol = protocolUri.toString();
        try {
            inputProtocol = URLDecoder.decode(inputProtocol);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(inputProtocol)) {
            return;
        }

        if (inputProtocol.startsWith("meituxiuxiu://camera")) {
            getParamInt("active_id");
            getParam("topic");
            getParamInt("topic_type");
        } else if (inputProtocol.startsWith("meituxiuxiu://videobeauty")) {//视频编辑
            getParamInt("active_id");
            getParam("topic");
            getParamInt("topic_type");
        }

    }

    @Override
    public boolean execute() {
        // processRedirect runs before reportTopicParams, and topic parameters are read even when
        // no redirect record is produced.
        Uri protocolUri = getProtocolUri();
        RedirectInfo redirectInfo = RedirectModularScript.processRedirect(protocolUri, true);
        reportTopicParams(protocolUri);
        Activity act = getActivity();
        // Pending matrix data short-circuits routing only for modules 11 and 12 with a non-empty
        // image path. Other modules, or an empty path, fall through to the normal redirect below.
        if (MeiyanMatrixHelper.hasMatrixData() && redirectInfo != null) {
            if (redirectInfo.modularId == 12 && !TextUtils.isEmpty(MeiyanMatrixHelper.getImagePath())) {
                //美颜待处理
                BeautyMainActivity.startWithImage(act, MeiyanMatrixHelper.getImagePath());
                return true;
            } else if (redirectInfo.modularId == 11 && !TextUtils.isEmpty(MeiyanMatrixHelper.getImagePath())) {
                //美化待处理
                if (redirectInfo.subModuleId == 123L) {
                    // Sub-module 123 is the one processRedirect assigns to bokeh links, which open
                    // the editor directly at that tool; other beautify links open the editor's
                    // general entry.
                    IMGMainActivity.startEditWithModuleId(act, MeiyanMatrixHelper.getImagePath(), redirectInfo.subModuleId, true);
                } else {
                    IMGMainActivity.startEditFromSave(act, MeiyanMatrixHelper.getImagePath(), true);
                }

                return true;
            }
        }

        // A null record or a missing activity makes execute report false, meaning the link was not
        // handled.
        if (redirectInfo != null && act != null) {
            // An activity that is already a redirect screen routes in place through
            // redirectIfAllowed; any other activity starts a new redirect screen.
            if (act instanceof AbsRedirectModuleActivity) {
                Logger2.log("BeautyMainActivity", "RedirectModularScript: " + act.getClass().getSimpleName());
                ((AbsRedirectModuleActivity) act).redirectIfAllowed(redirectInfo);
            } else {
                AbsRedirectModuleActivity.startRedirect(act, redirectInfo, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean canHandle() {
        // Returns false for every link; execute does not depend on it.
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        // Returns true unconditionally; the meaning of the interval is defined by ScriptBase.
        return true;
    }

}
