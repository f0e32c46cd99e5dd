/*
 * Routes a web-script call to the material center by turning a "classifyid" (or "id") parameter
 * into a sub-module id, a tab index and a show type. execute tries the number first as a
 * sub-module id, then as a category id inside some sub-module, and otherwise passes it on
 * unchanged. redirectToMelteNor then starts ActivityMaterialCategory, possibly finishing other
 * activities first, or calls openSubModuleActivity when that page is already current. The filter
 * sub-module opens through ModuleBridge and has its new flag cleared on a background thread; other
 * sub-modules open ActivityMaterialsView. canHandle and isNeedProcessInterval both return true.
 */
package com.renvozo.meitupic.modularmaterialcenter.script;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.ui.activity.TypeOpenFragmentActivity;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialCategory;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialsView;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.util.dedup.DuplicateChecker;
import logging.Logger2;
import app.material.MaterialDataControl;
import app.script2.ScriptBase;
import toast.ToastUtil;

public class RedirectMelteNorScript extends ScriptBase {
	public RedirectMelteNorScript(Activity activity, CommonWebView commonWebView, Uri uri) {
		super(activity, commonWebView, uri);
	}

	public static String buildMelteNorUrl(String classifyId) {
		if (TextUtils.isEmpty(classifyId)) {
			return "meituxiuxiu://meltenor";
		}
		return String.format("meituxiuxiu://meltenor?classifyid=%s", classifyId);
	}

	private boolean redirectToMelteNor(Activity activity, Integer showType, Long subModuleId, Integer tabbarSelected, String subModuleName) {
		if (activity == null) {
			return false;
		}

		// With no sub-module id the category page is started, unless it is already the current
		// activity; in that case false is returned and nothing opens.
		if (subModuleId == null) {
			if (!ActivityMaterialCategory.class.getName().equals(activity.getClass().getName())) {
				Intent intent = new Intent();
				intent.setClass(activity, ActivityMaterialCategory.class);

				// Other activities are finished before the category page starts, and only when
				// DuplicateChecker reports this activity name with "meltenor" as unique.
				if (DuplicateChecker.isUnique(activity.getClass().getSimpleName(), "meltenor")) {
					TypeOpenFragmentActivity.finishAllActivities();
				}

				activity.startActivity(intent);
			} else {
				return false;
			}
		} else {
			// When already on the category page, the sub-module page is opened on top of it
			// instead of starting the category page again.
			if (ActivityMaterialCategory.class.getName().equals(activity.getClass().getName())) {
				openSubModuleActivity(activity, showType, subModuleId, tabbarSelected, subModuleName);
			} else {
				Intent intent = new Intent();
				intent.setClass(activity, ActivityMaterialCategory.class);

				if (DuplicateChecker.isUnique(activity.getClass().getSimpleName(), "meltenor")) {
					TypeOpenFragmentActivity.finishAllActivities();
				}

				// The category page gets one "REDIRECT_SUB_MODULE" extra. It holds the id of the
				// category at index tabbarSelected when SubModule.getSubModule finds the
				// sub-module and that id is non-zero, and the sub-module id otherwise.
				// tabbarSelected is unboxed as an array index here, so it must be non-null and in
				// range whenever that lookup finds a sub-module.
				long matchinSubCategoryId = 0;
				SubModule subModule = SubModule.getSubModule(subModuleId);

				if (subModule != null) {
					Category category = subModule.getSubCategoryTypes()[tabbarSelected];
					matchinSubCategoryId = category.getCategoryId();
				}

				if (matchinSubCategoryId != 0) {
					intent.putExtra("REDIRECT_SUB_MODULE", matchinSubCategoryId);
				} else {
					intent.putExtra("REDIRECT_SUB_MODULE", subModuleId);
				}

				activity.startActivity(intent);
			}
		}

		return true;
	}

	private static void markSubModuleOpened(Long value) {
		MaterialDataControl.setSubModuleNew(value, false);
	}

	private void openSubModuleActivity(final Activity activity, final Integer showType, final Long subModuleId, final
	Integer tabbarSelected, String subModuleName) {
		// The filter sub-module opens through ModuleBridge for result code 237, and a toast is
		// shown when no intent comes back. Either way, it is then marked as opened.
		if (subModuleId != null && subModuleId == SubModule.FILTER.getSubModuleId()) {
			Intent intent = ModuleBridge.getMelteNorActivityIntent(activity, Category.FILTER, true);
			if (intent != null) {
				activity.startActivityForResult(intent, 237);
			} else {
				ToastUtil.showShortToast("素材中心模块不存在");
			}

			// Clearing the sub-module's new flag runs off the calling thread through
			// BackgroundExecutor.
			BackgroundExecutor.execute(() -> markSubModuleOpened(subModuleId));
		} else {
			Intent intent = new Intent(activity, ActivityMaterialsView.class);
			// Only the new puzzle poster sub-module asks for scrollable tabs.
			if (subModuleId != null && subModuleId == SubModule.NEW_PUZZLE_POSTER.getSubModuleId()) {
				intent.putExtra("intent_extra_use_scrollable_tab", true);
			}

			// showType and tabbarSelected may be null here when execute matched the id to neither
			// a sub-module nor a category.
			intent.putExtra("key_enter_from_value_for_show_type", showType);
			intent.putExtra("tabbarSelected", tabbarSelected);
			intent.putExtra("intent_extra_sub_module_id", subModuleId);
			intent.putExtra("extra_title", subModuleName);
			activity.startActivity(intent);
		}
	}

	@ExportedMethod
	public static ScriptBase getRedirectMelteNorScriptInstance(Activity activity, CommonWebView commonWebView, Uri uri) {
		return new RedirectMelteNorScript(activity, commonWebView, uri);
	}

	@Override
	public boolean execute() {
		Activity activity = getActivity();

		if (!MainThreadSecureUtil.isActivityAlive(activity)) {
			return false;
		}

		// "id" is read only when classifyid is empty or absent.
		String tempSubCategoryId = getParam("classifyid");
		if (TextUtils.isEmpty(tempSubCategoryId)) {
			//兼容"id"
			tempSubCategoryId = getParam("id");
		}
		Long matchingSubModuleId = null;
		Long matchingSubCategoryId = null;
		Integer showType = null;
		Integer tabbarSelected = null;

		// A missing or non-numeric parameter leaves matchingSubCategoryId null, which leads to the
		// plain category page.
		try {
			if (!TextUtils.isEmpty(tempSubCategoryId)) {
				matchingSubCategoryId = Long.parseLong(tempSubCategoryId);
			}
		} catch (Exception e) {
			Logger2.logException(e);
			matchingSubCategoryId = null;
		}

		String subModuleName = null;
		SubModule subModule = null;
		if (matchingSubCategoryId != null) {
			// Lookup order: first as a sub-module id (show type 0, tab 0), then as a category id
			// inside its owning sub-module. If neither matches, the raw number is kept with show
			// type 2.
			subModule = SubModule.getSubModule(matchingSubCategoryId);

			if (subModule == null || SubModule.NON_EXIST.equals(subModule)) {
				subModule = SubModule.getSubModuleByCategoryId(matchingSubCategoryId);

				if (subModule == null || SubModule.NON_EXIST.equals(subModule)) {
					// the id matches neither a sub-module nor a category
					matchingSubModuleId = matchingSubCategoryId;
					showType = 2;
				} else {
					matchingSubModuleId = subModule.getSubModuleId();
					Category[] categorys = subModule.getSubCategoryTypes();

					// The loop counts the categories before the match: a category at index 2 gives
					// tab 2 and showType 0. With no match the count reaches the array length, so
					// the tab falls back to 0 and showType stays null.
					int tmpTabbarSelected = 0;
					for (Category cCategory : categorys) {
						if (cCategory.getCategoryId() == matchingSubCategoryId) {
							showType = 0;

							break;
						}

						tmpTabbarSelected++;
					}

					if (tmpTabbarSelected < subModule.getSubCategoryTypes().length) {
						tabbarSelected = tmpTabbarSelected;
					} else {
						tabbarSelected = 0;
					}
				}
			} else {
				matchingSubModuleId = matchingSubCategoryId;
				showType = 0;
				tabbarSelected = 0;
			}
		}

		// A title is read from the sub-module's string resource whenever subModule is non-null,
		// and that includes the NON_EXIST entry.
		if (subModule != null) {
			subModuleName = activity.getString(subModule.getSubModuleNameId());
		}

		// The result of redirectToMelteNor becomes the script's result; false means nothing was
		// opened.
		return redirectToMelteNor(activity, showType, matchingSubModuleId, tabbarSelected, subModuleName);
	}

	@Override
	public boolean canHandle() {
		return true;
	}

	@Override
	public boolean isNeedProcessInterval() {
		return true;
	}
}
