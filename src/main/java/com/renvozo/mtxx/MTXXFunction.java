/*
 * Routes a request to apply a material to the screen that can use it, carrying the choice as
 * Intent extras. Each applyMaterial overload narrows to the twelve-parameter one. That method
 * returns the extras as the caller's activity result, hands them to an ad-dialog callback, or
 * opens the album picker, the camera or a page album with them, chosen by module id.
 * fillIntentExtras is the one place the extras are written, so every path shares the same keys and
 * skip rules. Two further exported calls open album screens.
 */
package com.renvozo.mtxx;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import album.share.AlbumSdk;
import app.async.CameraLauncher;
import app.util.dedup.DuplicateChecker;
import camera.effect.RedirectAware;
import logging.Logger2;

import com.renvozo.bean.ImageStatus;
import com.renvozo.bean.VideoNotClickBean;
import com.renvozo.community.album.ui.entry.MelveBexEntryActivity;
import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;
import com.renvozo.meitupic.framework.pushagent.widget.OperateAdDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.util.ActivityUtils;
import com.renvozo.videoedit.album.PageAlbumActivity;

/**
 * Exposes functions of MTXX through methods annotated with {@code ExportedMethod}.
 */
public class MTXXFunction {

    /**
     * 通过MaterialEntity应用素材。
     *
     * @param activity 当前Activity对象
     */
    @ExportedMethod
    public static void applyMaterial(Activity activity, Fragment fragment, String source, MaterialEntity materialEntity, boolean isNeedCheck, boolean isCombineCamera) {
        // A category with no sub-module mapping is dropped silently. Otherwise the entity's
        // category, sub-category and single material id are passed on, with type id -1 so no type
        // extra is written, and with isNeedCheck taking the setNewRedirect slot.
        SubModule module = SubModule.getSubModuleByCategoryId(materialEntity.getCategoryId());
        if (module == null) {
            return;
        }
        long moduleId = module.getModuleId();
        long subModuleId = module.getSubModuleId();
        applyMaterial(activity, fragment, source, moduleId, subModuleId, materialEntity.getCategoryId(), -1,
            materialEntity.getSubCategoryId(), new long[]{materialEntity.getMaterialId()}, isNeedCheck, isCombineCamera);

    }


    /**
     * Replaces the redirect activity's intent with fresh extras and asks it to re-read them.
     * setIntent must come first, or readIntentAndNotify would see the old intent. The
     * beauty-sticker flag is always false here.
     */
    private static void applyToRedirectActivity(final long moduleId, final long categoryId, final int typeId, final long subCategoryId, final long[] materialIds, final boolean isNeedCheck, final Activity activity, final AbsRedirectModuleActivity redirectModuleActivity) {
        final Intent intent = new Intent();

        fillIntentExtras(intent, moduleId, categoryId, typeId, subCategoryId, materialIds, isNeedCheck, false);

        activity.setIntent(intent);
        redirectModuleActivity.readIntentAndNotify();
    }

    /**
     * Writes only the values that carry meaning: a zero module or category id, type id -1, a
     * negative sub-category id and a null or empty id array are each left out, and the validation
     * flag is added only when true. The two trailing flags are always written. Callers pass the
     * sub-module id into moduleId, so the module-id extra holds that value.
     */
    private static void fillIntentExtras(Intent intent, final long moduleId, final long categoryId, final int typeId, final long subCategoryId, final long[] materialIds, final boolean isNeedCheck, final boolean isBeautySticker) {
        if (intent == null) {
            return;
        }

        if (moduleId != 0) {
            intent.putExtra("extra_function_on_module_id", moduleId);
        }
        if (categoryId != 0) {
            intent.putExtra("extra_function_on_category_id", categoryId);

            //添加不允许Pin信息
            if (categoryId == 3004L) {
                final VideoNotClickBean videoNotClickBean = new VideoNotClickBean();
                videoNotClickBean.imageStatus = ImageStatus.PIN_NOT_SUPPORT;
                intent.putExtra("VideoNotClickBean", videoNotClickBean);
            }
        }
        if (typeId != -1) {
            intent.putExtra("extra_function_on_type_id", typeId);
        }

        if (subCategoryId >= 0) {
            intent.putExtra("extra_function_sub_category_id", subCategoryId);
        }
        if (materialIds != null && materialIds.length > 0) {
            intent.putExtra("extra_function_material_ids", materialIds);
        }
        if (isNeedCheck) {
            intent.putExtra("extra_function_need_validation", true);
        }
        // True unless the material is a beauty sticker.
        intent.putExtra("extra_show_sticker_community_tip", !isBeautySticker);
        //进入该界面，是从素材中心进入
        intent.putExtra("extra_data_start_from_material_center", true);
    }

    @ExportedMethod
    public static void startPirvateAlbumgActivity(final Activity activity) {
        // A null activity is ignored; startMelveBexDetail below has no such check and passes its
        // arguments straight to AlbumSdk.
        if (activity == null) return;
        activity.startActivity(new Intent(activity, MelveBexEntryActivity.class));
    }

    @ExportedMethod
    public static void startMelveBexDetail(final Activity activity
        , long albumId, long ownerUid) {
        AlbumSdk.INSTANCE.openMelveBexDetail(activity, albumId, ownerUid);
    }

    /**
     * 不需要MaterialEntity，直接按ID应用素材。
     */
    @ExportedMethod
    public static void applyMaterial(Activity activity, Fragment fragment, String source, long moduleId, final long subModuleId, final long categoryId, final int typeId, final long functionId, final long[] materialIds, boolean setNewRedirect, boolean isCombineCamera) {
        applyMaterial(activity, fragment, source, moduleId, subModuleId, categoryId, typeId, functionId, materialIds, setNewRedirect, isCombineCamera, false);
    }

    @ExportedMethod
    public static void applyMaterial(Activity activity, Fragment fragment, String source, long moduleId, final long subModuleId, final long categoryId, final int typeId, final long functionId,
                                     final long[] materialIds, boolean setNewRedirect, boolean isCombineCamera, final boolean isBeautySticker) {
        // With neither an activity nor a fragment there is nothing to start from or return to.
        if (activity == null && fragment == null) {
            return;
        }

        Logger2.debug("MTXXFunction", "### Need to start a new function activity with image selection and initialized");

        int pinPic = -1;
        // Outside combined-camera mode the caller itself consumes the choice: the extras go back
        // as RESULT_OK and the activity closes, with validation forced off. Every later branch
        // therefore runs only when isCombineCamera is true or activity is null.
        if (!isCombineCamera && activity != null) {
            // 把素材参数作为结果返回给调用方
            final Intent intent = new Intent();
            fillIntentExtras(intent, subModuleId, categoryId, typeId, functionId, materialIds, false, isBeautySticker);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        } else if (activity instanceof OperateAdDialog.OperateAdEventCallback && ((OperateAdDialog.OperateAdEventCallback) activity).shouldSkip(moduleId)) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                intent = new Intent();
                activity.setIntent(intent);
            }
            fillIntentExtras(intent, subModuleId, categoryId, typeId, functionId, materialIds, setNewRedirect, isBeautySticker);
            ((OperateAdDialog.OperateAdEventCallback) activity).reportEvent(moduleId, subModuleId);
            return;
        }

        int albumChooseType = 0;
        // Modules 11, 12 and 13 pick pictures from the album; 15 and 19 open their own screens;
        // any other module id does nothing.
        if (moduleId != 11 && moduleId != 13 && moduleId != 12) {
            if (moduleId == 15) {
                // The first branch already returned for a non-null activity outside
                // combined-camera mode, so this path runs only in combined-camera mode.
                if (activity != null) {
                    // An activity that is both redirect-aware and a redirect module is updated in
                    // place on its UI thread rather than replaced by a new camera screen.
                    if (activity instanceof RedirectAware && activity instanceof AbsRedirectModuleActivity) {
                        final AbsRedirectModuleActivity redirectModuleActivity = (AbsRedirectModuleActivity) activity;
                        redirectModuleActivity.securelyRunOnUiThread(() -> applyToRedirectActivity(subModuleId, categoryId, typeId, functionId, materialIds, setNewRedirect, activity, redirectModuleActivity));
                    } else {
                        final Intent intent = new Intent();

                        fillIntentExtras(intent, subModuleId, categoryId, typeId, functionId, materialIds, setNewRedirect, false);

                        CameraLauncher.openCameraByUri(activity, false, intent, source);
                        // Open TypeOpenFragmentActivity screens are finished only when
                        // DuplicateChecker reports this activity class and the camera key as
                        // unique.
                        if (DuplicateChecker.isUnique(activity.getClass().getSimpleName(), "camera")) {
                            TypeOpenFragmentActivity.finishAllActivities();
                        }
                    }
                }
            } else if (moduleId == 19 && !ActivityUtils.isInvalid(activity)) {
                PageAlbumActivity.launchForFunction(activity, true, typeId, subModuleId, materialIds);
            }
        } else {
            int requestCode;
            int maxNumber;//最多选择数目
            if (moduleId == 11) {
                maxNumber = 1;
                requestCode = 20;
            } else if (moduleId == 13) {
                //读取拼图的张数
                if (categoryId >= 3011 && categoryId <= 3019) {
                    // Categories 3011 to 3019 map to 1 to 9 pictures; 3014, for example, gives
                    // 3014 - 3010 = 4.
                    pinPic = (int) (categoryId - 3010);
                } else if (categoryId == 3001) {
                    // For category 3001 the count is the seventh decimal digit of the first
                    // material id: 1234567890 gives '7', so 7. A null or empty array, or an id
                    // with fewer than seven digits, throws; the exception is logged and pinPic
                    // stays -1.
                    try {
                        String ss = String.valueOf(materialIds[0]);
                        pinPic = Integer.parseInt(String.valueOf(ss.charAt(6)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.error("MTXXFunction", "读取照片张数错误");
                    }
                }
                albumChooseType = 1;
                maxNumber = 3;
                requestCode = 19;
            } else {
                // Given the outer test, only module 12 reaches here.
                maxNumber = 2;
                requestCode = 24;
            }
            // The consumer adds the extras to the intent CameraLauncher builds, so the album
            // screen receives the same material choice.
            CameraLauncher.openAlbumForFragment(activity, fragment, albumChooseType, pinPic, maxNumber, false, requestCode, new CameraLauncher.IntentConsumer() {
                @Override
                public void accept(Intent intent) {
                    fillIntentExtras(intent, subModuleId, categoryId, typeId, functionId, materialIds, setNewRedirect, isBeautySticker);
                }
            });
        }
    }
}
