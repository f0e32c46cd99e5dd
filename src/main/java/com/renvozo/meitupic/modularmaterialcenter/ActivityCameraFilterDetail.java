/*
 * Shows the detail page for one advanced camera filter sub-category: it fetches the module
 * catalog, picks the sub-category whose id came in the launch intent, filters its materials and
 * lists them in a RecyclerView under a header and above a footer. Row buttons and the bottom
 * button download one material or the whole pack, or apply a downloaded one through ModuleBridge,
 * after login, non-Wi-Fi confirmation and app-version checks. Download progress arrives as
 * EventBus events on the main thread through MaterialEventHandler, which updates the per-material
 * progress map, the adapter rows and the bottom button. A static map keeps each pack's in-progress
 * flag across instances of the page.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.meltenor.selector.TurnOnNotificationDialog;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.pug.core.PugLog;

import app.material.dialog.UpdateVersionDialogManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.material.MaterialDataControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import frame.GlideRequestsFactory;

import app.bridge.ModuleBridge;
import app.font.TypefaceLoader;
import app.material.observer.PrefOption;
import app.util3.AppTools;
import material.config.TipsConfig;
import notch.ActivityCallbacks;
import toast.ToastUtil;
import display.DensityUtils;
import utils.NetworkUtils;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

/**
 * Activity hosting the filter detail list; it is its own click listener for the back button and
 * the bottom download button group.
 */
public class ActivityCameraFilterDetail extends AbsWebviewH5Activity
        implements View.OnClickListener, ActivityCallbacks {

    /**
     * Lock icon on the bottom button, shown only while updateButtons finds that a login is needed;
     * updateProgress hides it again once a batch is running.
     */
    private ImageView loginLockImage;
    /**
     * Bottom button parts (background view, spinner and label), rewritten by updateButtons,
     * updateProgress and both batch download paths.
     */
    private View downloadProgressView;
    private ProgressBar downloadProgressBar;
    private TextView downloadText;

    /**
     * Sub-category to show, read from the intent; it is also the key into downloadFlags and the id
     * reported in pack download events.
     */
    private long subCategoryId2 = -1L;
    private RecyclerView recyclerView;
    /**
     * Loading dialog shown by initData and dismissed when data arrives, when loading stops, on
     * failure and in finish; cancelling it clears download state for subModuleId.
     */
    private WaitingDialog waitingDialog7;
    /**
     * Resolved from subModuleId in onCreate; used as the key into TipsConfig.tipsByModule for the
     * stored non-Wi-Fi acceptance.
     */
    protected SubModule subModule;

    private FilterAdapter adapter;
    private View noNetworkView;
    /**
     * Boxed, and left null when the intent carries no extras.
     */
    private Long subModuleId;
    /**
     * Entry source. Sources 1 and 2 limit materials by support scope; 3 and 4 skip that filter,
     * show scope badges on rows and only apply CameraSticker materials. Source 4 also selects the
     * alternate event labels.
     */
    private int fromModule = 2;
    /**
     * The scope that filterMaterials keeps besides scope 0: 1 when fromModule is 1, otherwise 2.
     */
    private int supportScopeFilter = 0;

    /**
     * Created lazily on first use: downloadPrompt by row clicks, networkPrompt by showPrompt.
     */
    private UpdateVersionDialogManager downloadPrompt;
    private UpdateVersionDialogManager networkPrompt;

    /**
     * Set by applySubCategory; stays null until data arrives or when no sub-category matches, and
     * while null needsLogin returns false.
     */
    private SubCategoryEntity subCategory;

    /**
     * 150 ms cross-fade applied to every preview image Glide loads into a row.
     */
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);

    /**
     * When true, single downloads on a non-Wi-Fi network skip the confirmation dialog. Seeded from
     * TipsConfig in onCreate and set by onDownloadConfirmed; batch downloads still show the dialog
     * either way.
     */
    private boolean nonWifiConfirmed = false;
    /**
     * The confirmation dialog currently open, kept so a second one is not stacked on it.
     */
    private Dialog downloadDialog;

    /**
     * True while a batch download of this pack runs; it gates progress tracking in the event
     * handler and the downloading state of the bottom button.
     */
    private boolean downloadInProgress;
    /**
     * Static, so it outlives this activity: the flag set when a pack starts survives leaving and
     * reopening the page, and onCreate copies it into downloadInProgress. The collection-complete
     * event sets it back to false.
     */
    private static HashMap<String, Boolean> downloadFlags = new HashMap<>(); // subCategoryId -> boolean
    /**
     * Set by updateButtons when nothing is downloadable and no batch runs; the bottom button click
     * then returns at once.
     */
    private boolean downloadDisabled;
    /**
     * Chooses what to resume after a login: true for the row at the adapter's pending position,
     * false for the whole pack.
     */
    private boolean pendingSingleDownload;

    /**
     * Separate subscriber object, registered with EventBus in onCreate and unregistered in
     * onDestroy.
     */
    private final MaterialEventHandler eventHandler = new MaterialEventHandler();

    /**
     * Last known progress per material id. refreshProgress seeds it for every version-compatible
     * material and each batch start resets its queued ids to 0; updateProgress averages the
     * values.
     */
    private HashMap<Long, Integer> materialProgress = new HashMap<>();
    /**
     * Material ids, as strings, whose finished state was already pushed into the adapter, so each
     * finished material triggers replaceMaterial once per page.
     */
    private HashMap<String, Boolean> notifiedMaterials = new HashMap<>();

    /**
     * Row preview width in pixels: screen width minus 32 dp, computed once when the class loads;
     * scaleHeight sizes row images against it.
     */
    private static final float previewWidth = DensityUtils.getScreenWidth() - DensityUtils.dpToPx(32.0F);

    /**
     * The returned intent carries no extras, so onCreate falls back to its defaults for
     * sub-module, sub-category and source unless the caller adds them.
     */
    @ExportedMethod
    public static Intent getActivityCameraFilterDetailIntent(Context context) {
        return new Intent(context, ActivityCameraFilterDetail.class);
    }

    /**
     * Removes, in place on the sub-category's own list, every non-null material whose scope is
     * neither 0 nor supportScopeFilter; sources 3 and 4 keep everything. Example with filter 1:
     * scopes [0, 2, 1] become [0, 1].
     */
    public void filterMaterials(SubCategoryEntity c) {
        if (c == null) {
            return;
        }
        if (fromModule == 3 || fromModule == 4) {
            return;
        }

        List<MaterialEntity> materials = c.getMaterials();
        if (materials == null || materials.size() == 0) {
            return;
        }

        for (int i = 0; i < materials.size(); ++i) {
            MaterialEntity material = materials.get(i);
            if (material == null) {
                continue;
            }
            if (material.getSupportScope() == 0) {
                // 支持所有
                continue;
            }
            // After a removal i steps back, so the element that shifted into slot i is checked
            // next instead of being skipped.
            if (material.getSupportScope() != supportScopeFilter) {
                materials.remove(i);
                --i;
            }
        }
    }

    /**
     * Fetch callbacks may arrive off the main thread, so the catalog is handed to applySubCategory
     * on the UI thread.
     */
    public void onSubCategoryLoaded(ModuleCatalog moduleCatalog) {
        securelyRunOnUiThread(() -> applySubCategory(moduleCatalog));
    }

    /**
     * The waiting dialog is dismissed after super.finish so it does not stay attached to the
     * closing activity.
     */
    @Override
    public void finish() {
        super.finish();
        if (waitingDialog7 != null && waitingDialog7.isShowing()) {
            waitingDialog7.dismiss();
        }
    }

    /**
     * Needs initView to have run, since it shows waitingDialog7 at once. Both the pre-fetched and
     * the final catalog go through onSubCategoryLoaded, so applySubCategory can run twice and the
     * second result replaces the first; onProcessing(false) dismisses the dialog and failure shows
     * the no-network view.
     */
    public void initData() {
        waitingDialog7.show();
        final ModuleCatalog moduleCatalog = new ModuleCatalog();
        MaterialDataControl.asyncFetch(moduleCatalog, 8, subModuleId, new MaterialDataControl.FetchDataListener() {
            @Override
            public void onPreFetched(ModuleCatalog data) {
                onSubCategoryLoaded(data);
            }

            @Override
            public void onProcessing(boolean isLoading) {
                onDataLoaded(isLoading);
            }

            @Override
            public void onSuccess(ModuleCatalog data) {
                onSubCategoryLoaded(data);
            }

            @Override
            public void onFailure(int errorCode) {
                onLoadFailure();
            }
        });
    }

    /**
     * Failure state: hides the list, shows the no-network view, dismisses the dialog and hides the
     * bottom group with INVISIBLE so the layout keeps its space.
     */
    private void showNoNetwork() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (noNetworkView != null) {
            noNetworkView.setVisibility(View.VISIBLE);
        }

        if (waitingDialog7.isShowing()) {
            waitingDialog7.dismiss();
        }

        findViewById(R.id.download_group).setVisibility(View.INVISIBLE);
    }

    private void dismissWaiting() {
        if (waitingDialog7.isShowing()) {
            waitingDialog7.dismiss();
        }
    }

    /**
     * Must run before initData and before any adapter access; onCreate calls it right after
     * registering the event handler.
     */
    public void initView() {
        loginLockImage = findViewById(R.id.filter_login_lock);
        downloadProgressView = findViewById(R.id.filter_download_progress);
        downloadProgressBar = findViewById(R.id.download_status_bar);
        downloadText = findViewById(R.id.filter_download_tv);
        noNetworkView = findViewById(R.id.unnetwork);
        findViewById(R.id.download_group).setOnClickListener(this);
        recyclerView = findViewById(R.id.filter_detail_recycler_view);
        recyclerView.setLayoutManager(new MTLinearLayoutManager(this));

        // Disabling change animations lets the frequent notifyDataSetChanged calls during
        // downloads rebind rows without a cross-fade on each change.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        adapter = new FilterAdapter(this);
        recyclerView.setAdapter(adapter);

        waitingDialog7 = new WaitingDialog(this);
        // Back can cancel the dialog (handled in onWaitingKey), but a touch outside cannot.
        waitingDialog7.setCanceledOnTouchOutside(false);
        waitingDialog7.setCancelable(true);
        waitingDialog7.setOnCancelListener(this::onWaitingCancel);
        waitingDialog7.setOnKeyListener(this::onWaitingKey);
        findViewById(R.id.filter_detail_back).setOnClickListener(this);
    }

    /**
     * Two passes: find the sub-module entity whose id equals the camera advanced filter
     * sub-module, then gather the sub-categories of its four advanced filter categories and return
     * the one whose id is subCategoryId2. Returns null when no matching sub-module, no categories
     * or no matching id exists.
     */
    private SubCategoryEntity findSubCategory(ModuleCatalog moduleCatalog) {
        List<ModuleEntry> moduleEntities = moduleCatalog.getModuleEntities();
        SubModuleEntity targetSubModule = null;
        if (moduleEntities != null) {
            for (ModuleEntry moduleEntity : moduleEntities) {
                List<SubModuleEntity> subModuleEntities = moduleEntity.getSubModules();
                if (subModuleEntities != null) {
                    for (SubModuleEntity subModuleEntity : subModuleEntities) {
                        if (subModuleEntity.getSubModuleId() == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
                            targetSubModule = subModuleEntity;
                            // break leaves only the inner loop; the outer loop keeps scanning, so
                            // when several entries hold a matching sub-module the last one wins.
                            break;
                        }
                    }
                }
            }
        }

        List<CategoryEntity> categories = targetSubModule == null ? null : targetSubModule.getCategories();
        if (categories == null) {
            return null;
        }

        List<SubCategoryEntity> subCategories = new ArrayList<>();
        for (CategoryEntity categoryEntity : categories) {
            long id = categoryEntity.getCategoryId();
            if (id == Category.CAMERA_ADVANCED_FILTER_M.getCategoryId() ||
                    id == Category.CAMERA_ADVANCED_FILTER_T.getCategoryId() ||
                    id == Category.CAMERA_ADVANCED_FILTER_V.getCategoryId() ||
                    id == Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()) {
                // Appending at size() keeps category order, so all sub-categories of an earlier
                // matched category precede those of a later one; categories outside the four ids
                // are ignored.
                subCategories.addAll(subCategories.size(), categoryEntity.getAllCategoryMaterials());
            }
        }

        // If the same id appears under several categories, the first in gathered order is
        // returned.
        for (SubCategoryEntity subCategoryEntity : subCategories) {
            if (subCategoryEntity.getSubCategoryId() == subCategoryId2) {
                return subCategoryEntity;
            }
        }

        return null;
    }

    /**
     * Order matters: materials are filtered before setSubCategory copies them, and refreshProgress
     * reads the adapter's list after that. With no match the adapter keeps its previous content
     * and only the dialog is dismissed.
     */
    private void applySubCategory(ModuleCatalog moduleCatalog) {
        SubCategoryEntity c = findSubCategory(moduleCatalog);
        filterMaterials(c);

        subCategory = c;
        if (subCategory != null && adapter != null) {
            adapter.setSubCategory(subCategory);
            refreshProgress();
        }

        if (waitingDialog7.isShowing()) {
            waitingDialog7.dismiss();
        }
    }

    /**
     * Counts the adapter's materials that isDownloadable accepts; the batch confirmation message
     * shows this number.
     */
    private int countDownloadable() {
        int count = 0;
        for (MaterialEntity material : adapter.getMaterials()) {
            if (isDownloadable(material)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies each version-compatible material's current progress into materialProgress, then
     * redraws the bottom button; runs after data loads and when a pack completes.
     */
    private void refreshProgress() {
        List<MaterialEntity> list = adapter.getCompatibleMaterials();
        for (MaterialEntity material : list) {
            long id = material.getMaterialId();
            int progress = material.getDownloadProgress();
            materialProgress.put(id, progress);
        }

        updateButtons();
    }

    /**
     * A material qualifies only with status 0, 3 or -1 and inside the app version range as judged
     * by UpdateVersionDialogManager; status 1 or 2 returns false without the version check.
     */
    private boolean isDownloadable(@NonNull MaterialEntity material) {
        if (material.getDownloadStatus() == 0
                || material.getDownloadStatus() == 3
                || material.getDownloadStatus() == -1) {
        } else {
            return false;
        }
        return UpdateVersionDialogManager.checkVersionRange(material);
    }

    /**
     * Single download flow: ignore materials not in status 0, 3 or -1, toast when offline, start
     * at once on Wi-Fi, ask through showDownloadConfirm on other networks, and show the update
     * prompt when out of version range.
     */
    private void downloadSingle(@NonNull MaterialEntity material) {
        if (material.getDownloadStatus() == 0
                || material.getDownloadStatus() == 3
                || material.getDownloadStatus() == -1) {
        } else {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }

        if (UpdateVersionDialogManager.checkVersionRange(material)) {
            if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                startDownload(material);
                if (fromModule == 4) {
                    // The event label differs for source 4 versus every other source; the other
                    // download events below follow the same split.
                    EventReporter.onEvent("sourcedownloadentrance", "专区单个滤镜下载", "" + material.getMaterialId());
                } else {
                    EventReporter.onEvent("sourcedownloadentrance", "特效分类单个特效下载", "" + material.getMaterialId());
                }
            } else {
                showDownloadConfirm(false, true, material);
            }
        } else {
            showPrompt();
        }
    }

    /**
     * prompt picks the continue wording and skips the offline check; single picks single or batch
     * wording and what extra holds: a MaterialEntity for single, a List of MaterialEntity for
     * batch. Both calls in this class pass prompt as false.
     */
    private void showDownloadConfirm(boolean prompt, boolean single, Object extra) {
        // Empty branch on purpose: the dialog path below runs unless this is a single download the
        // user has already accepted off Wi-Fi, which instead starts directly after an online
        // check.
        if (!single || !nonWifiConfirmed) {
        } else {
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }

            if (extra != null && extra instanceof MaterialEntity) {
                MaterialEntity material = (MaterialEntity) extra;
                startDownload(material);
                if (fromModule == 4) {
                    EventReporter.onEvent("sourcedownloadentrance", "专区单个滤镜下载", "" + material.getMaterialId());
                } else {
                    EventReporter.onEvent("sourcedownloadentrance", "特效分类单个特效下载", "" + material.getMaterialId());
                }
            }
            return;
        }

        // Returns while a dialog is open, so repeated taps do not stack dialogs.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            return;
        }

        if (!prompt && !NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }

        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(this);

        if (!prompt) {
            if (single) {
                builder.setTitle(R.string.network_alert);
                builder.setMessage(R.string.non_wifi_alert);
            } else {
                builder.setTitle(R.string.meitu_material_center__batch_download);

                // The batch message uses countDownloadable's count over the adapter at the moment
                // the dialog opens.
                int numOfDownloadable = countDownloadable();
                String count = getString(R.string.meitu_material_center__batch_tip, numOfDownloadable);
                builder.setMessage(count);
            }
        } else {
            builder.setTitle(R.string.prompt);
            builder.setMessage(R.string.meitu_material_center__batch_tip_continue);
        }

        builder.setPositiveButton(R.string.meitu_material_center__batch_download_ok, (dialog, which) -> {
            onDownloadConfirmed(single, extra, dialog, which);
        });

        builder.setNegativeButton(R.string.meitu_cancel, (dialog, which) -> dismissDialog(dialog, which));

        downloadDialog = builder.createWithStyle(2);
        downloadDialog.show();
    }

    /**
     * Positive button handler. If the network dropped meanwhile, it closes the dialog and opens
     * network settings for the current state. Otherwise it records the acceptance on this instance
     * and in TipsConfig under a key built from the sub-module name, which onCreate reads on later
     * pages.
     */
    private void onDownloadConfirmed(boolean single, Object extra, DialogInterface dialog, int which) {
        int status = NetworkUtils.getNetworkState(getApplicationContext());
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            dialog.dismiss();
            NetworkUtils.openNetworkSettings(this, status);
            return;
        }

        nonWifiConfirmed = true;
        if (subModule != null) {
            TipsConfig.tipsByModule.put(subModule,
                    new PrefOption<>("key_non_wifi_download_prefix" + subModule.name(), Boolean.TRUE));
        }

        if (single) {
            if (extra != null && extra instanceof MaterialEntity) {
                MaterialEntity material = (MaterialEntity) extra;
                startDownload(material);
                if (fromModule == 4) {
                    EventReporter.onEvent("sourcedownloadentrance", "专区单个滤镜下载", "" + material.getMaterialId());
                } else {
                    EventReporter.onEvent("sourcedownloadentrance", "特效分类单个特效下载", "" + material.getMaterialId());
                }
            }
        } else {
            if (extra != null) {
                // Unchecked cast: in the batch path extra is the list that downloadBatch passed to
                // showDownloadConfirm.
                List<MaterialEntity> list = (List<MaterialEntity>) extra;
                if (list.size() != 0) {
                    // Same steps as the Wi-Fi branch of downloadBatch: show the spinner, queue the
                    // list, set the static and instance in-progress flags, reset each queued id's
                    // progress to 0, redraw rows and report the event.
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadText.setText(R.string.meitu_material_center__action_downloading);

                    MaterialDownloadManager.getInstance().addAll(list);
                    downloadFlags.put("" + subCategoryId2, true);
                    downloadInProgress = true;
                    for (MaterialEntity material : list) {
                        materialProgress.put(material.getMaterialId(), 0);
                    }

                    adapter.notifyDataSetChanged();

                    if (fromModule == 4) {
                        EventReporter.onEvent("sourcedownloadentrance", "专区滤镜包下载", "" + subCategoryId2);
                    } else {
                        EventReporter.onEvent("sourcedownloadentrance", "特效分类特效包下载", "" + subCategoryId2);
                    }
                }
            }
        }

        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Status is set to 1 before queuing so that, once replaceMaterial swaps the entity in, the row
     * rebinds with its progress bar; the notification prompt is posted to the UI thread.
     */
    private void startDownload(MaterialEntity material) {
        material.setDownloadStatus(1);
        MaterialDownloadManager.getInstance().add(material);

        securelyRunOnUiThread(this::showNotificationDialog);

        adapter.replaceMaterial(material);
    }

    /**
     * Returns early on a finishing or destroyed activity, where showing a dialog would fail.
     */
    private void showPrompt() {
        if (isFinishing()) {
            return;
        }

        if (isDestroyed()) {
            return;
        }

        if (networkPrompt == null) {
            networkPrompt = new UpdateVersionDialogManager(ActivityCameraFilterDetail.this);
        }

        networkPrompt.showDialog();
    }

    private void showNotificationDialog() {
        // The helper context is checked for null, and when it is null no notification prompt is
        // shown.
        Activity activity = getSecureContextForUI();
        if (activity != null) {
            new TurnOnNotificationDialog.NotificationPromptHelper().showIfNeeded(activity);
        }
    }

    /**
     * Cancelling the loading dialog clears download state for subModuleId through
     * MaterialDataControl.
     */
    private void onWaitingCancel(DialogInterface dialog) {
        MaterialDataControl.clearDownloadState(subModuleId);
    }

    /**
     * Back while loading cancels the dialog, which runs onWaitingCancel, then closes the page. It
     * returns false in every case, so the key is never consumed here.
     */
    private boolean onWaitingKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (waitingDialog7.isShowing()) {
                try {
                    waitingDialog7.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.filter_detail_back) {
            finish();
        } else if (id == R.id.download_group) {

            // Click order: disabled returns; nothing downloadable applies the first downloaded
            // in-range material (onUseMaterial ignores null); offline toasts; nothing in version
            // range shows the update prompt; login needed starts login and marks a batch resume;
            // otherwise the pack downloads.
            if (downloadDisabled) {
                return;
            }

            List<MaterialEntity> list = adapter.getDownloadableMaterials();
            if (list == null || list.size() == 0) {
                MaterialEntity lastUsed = adapter.findAvailableMaterial();
                onUseMaterial(lastUsed);
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }

            if (list.size() != 0) {
                if (containsDownloadable(list)) {
                    if (needsLogin()) {
                        pendingSingleDownload = false;
                        AccountLoginHelper.loginWithTag(this, 34, "ActivityCameraFilterDetail", 0);
                    } else {
                        downloadBatch(list);
                    }
                } else {
                    showPrompt();
                }
            }
        }
    }

    /**
     * Wi-Fi starts the pack at once, any other network goes through the batch confirmation dialog.
     * Example: three downloadable materials on Wi-Fi are all queued with progress 0 and the pack's
     * downloadFlags entry becomes true.
     */
    private void downloadBatch(List<MaterialEntity> list) {
        if (NetworkUtils.isWifiConnected(getApplicationContext())) {
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadText.setText(R.string.meitu_material_center__action_downloading);

            MaterialDownloadManager.getInstance().addAll(list);
            downloadFlags.put("" + subCategoryId2, true);
            downloadInProgress = true;
            for (MaterialEntity material : list) {
                materialProgress.put(material.getMaterialId(), 0);
            }
            adapter.notifyDataSetChanged();

            if (fromModule == 4) {
                EventReporter.onEvent("sourcedownloadentrance", "专区滤镜包下载", "" + subCategoryId2);
            } else {
                EventReporter.onEvent("sourcedownloadentrance", "特效分类特效包下载", "" + subCategoryId2);
            }
        } else {
            showDownloadConfirm(false, false, list);
        }
    }

    /**
     * True when at least one material passes the version check; false for a null or empty list.
     */
    private boolean containsDownloadable(List<MaterialEntity> list) {
        if (list == null) {
            return false;
        }

        for (MaterialEntity material : list) {
            if (UpdateVersionDialogManager.checkVersionRange(material)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Login is required only when no account is enabled, something is still downloadable, the
     * sub-category's login flag is 1 and the device is outside the GDPR region; before data loads
     * it returns false.
     */
    private boolean needsLogin() {
        if (adapter == null || subCategory == null) {
            return false;
        }

        List<MaterialEntity> enabled = adapter.getDownloadableMaterials();
        if (!AccountLoginHelper.isAccountEnabled() && enabled.size() != 0
                && subCategory.getNeedLogin().intValue() == 1
                && !GdprUtils.isInGdprRegion()) {
            return true;
        }
        return false;
    }

    /**
     * Only downloaded materials (status 2) are applied. Sources 3 and 4 apply only CameraSticker
     * instances and pass true as the second-to-last flag; other sources pass false, and sources 1
     * and 2 report a use event first.
     */
    private void onUseMaterial(MaterialEntity material) {
        if (material == null || material.getDownloadStatus() != 2) {
            return;
        }
        if (fromModule == 3 || fromModule == 4) {
            if (material instanceof CameraSticker) {
                if (fromModule == 3) {
                    EventReporter.onEvent("filterdetailuseclick", "来源", "素材中心");
                } else {
                    EventReporter.onEvent("filterdetailuseclick", "来源", "专区");
                }

                ModuleBridge.applyMaterial(this, null, null, Module.CAMERA.getId(),
                        SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId(),
                        material.getCategoryId(),
                        -1, material.getSubCategoryId(),
                        new long[]{material.getMaterialId()},
                        false,
                        true, true);
            }
        } else {
            if (fromModule == 1) {
                EventReporter.onEvent("filterdetailuseclick", "来源", "美化");
            } else if (fromModule == 2) {
                EventReporter.onEvent("filterdetailuseclick", "来源", "相机");
            }

            ModuleBridge.applyMaterial(this, null, null, Module.CAMERA.getId(),
                    SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId(),
                    material.getCategoryId(),
                    -1, material.getSubCategoryId(),
                    new long[]{material.getMaterialId()},
                    false,
                    false, true);
        }
    }

    /**
     * Setup order: read extras, derive the scope filter and sub-module, restore the pack's
     * in-progress flag and the non-Wi-Fi acceptance, register for events, build the views, then
     * start the load that initView's dialog and adapter depend on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__filter_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            subModuleId = extras.getLong("intent_extra_sub_module_id", SubModule.NON_EXIST.getSubModuleId());
            // getLong without a default gives 0 when the key is missing.
            subCategoryId2 = extras.getLong("intent_extra_sub_category_id");
            fromModule = extras.getInt("extra_from_module", 2);
        }

        // Example: source 1 keeps scope 1; sources 2, 3, 4 and any other value set 2, though
        // filterMaterials skips 3 and 4 entirely.
        if (fromModule == 1) {
            supportScopeFilter = 1;
        } else {
            supportScopeFilter = 2;
        }

        subModule = SubModule.getSubModule(subModuleId);

        // Restores a batch started by an earlier instance of this page for the same sub-category.
        Boolean inProgress = downloadFlags.get("" + subCategoryId2);
        if (inProgress != null) {
            downloadInProgress = inProgress;
        }

        PrefOption<Boolean> tips = TipsConfig.tipsByModule.get(subModule);
        nonWifiConfirmed = tips != null && tips.getBoolean();

        EventBus.getDefault().register(eventHandler);

        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventHandler);
    }

    /**
     * Averages all tracked progress values with integer division. Example: 100, 100 and 50 give
     * 250 / 3 = 83, so the label stays downloading; only an exact average of 100 switches it to
     * apply. The event handler calls it right after storing a tracked id, so the map holds at
     * least one entry then.
     */
    private void updateProgress() {
        int downloading = materialProgress.size();
        int progress = 0;
        for (int n : materialProgress.values()) {
            progress += n;
        }
        progress /= downloading;
        if (downloadText != null) {
            if (progress != 100) {
                downloadProgressBar.setVisibility(View.VISIBLE);
                loginLockImage.setVisibility(View.GONE);
                downloadText.setText(R.string.meitu_material_center__action_downloading);
            } else {
                downloadText.setText(R.string.meitu_material_center__material_apply);
            }
        }
    }

    /**
     * Bottom button states by priority: login lock; all downloaded shows apply; nothing
     * downloadable but a batch running shows downloading; nothing downloadable and idle greys out
     * and disables; otherwise download all. An empty list counts as all downloaded, since 0 equals
     * 0.
     */
    private void updateButtons() {
        if (adapter == null) {
            return;
        }

        List<MaterialEntity> all = adapter.getMaterials();
        List<MaterialEntity> downloadable = adapter.getDownloadableMaterials();
        List<MaterialEntity> downloaded = adapter.getDownloadedMaterials();

        if (needsLogin()) {
            loginLockImage.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);
            downloadProgressView.setBackgroundResource(R.drawable.meitu_filter_download_gradient_shape);
            downloadText.setText(R.string.meitu_material_center_filter_login);
            return;
        } else {
            loginLockImage.setVisibility(View.GONE);
        }

        if (downloaded.size() == all.size()) {
            downloadProgressBar.setVisibility(View.GONE);
            downloadText.setText(R.string.meitu_material_center__material_apply);
            downloadProgressView.setBackgroundResource(R.drawable.meitu_filter_download_gradient_shape);
            downloadDisabled = false;
        } else {
            if (downloadable.size() == 0) {
                if (downloadInProgress) {
                    downloadProgressView.setBackgroundResource(R.drawable.meitu_filter_download_gradient_shape);
                    downloadText.setText(R.string.meitu_material_center__action_downloading);
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadDisabled = false;
                } else {
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadText.setText(R.string.meitu_filter_center_download_all_filter);
                    downloadProgressView.setBackgroundResource(R.color
                            .meitu_material_center__filter_can_not_download);
                    downloadDisabled = true;
                }
            } else {
                downloadProgressBar.setVisibility(View.GONE);
                downloadText.setText(R.string.meitu_filter_center_download_all_filter);
                downloadProgressView.setBackgroundResource(R.drawable.meitu_filter_download_gradient_shape);
                downloadDisabled = false;
            }
        }
    }

    /**
     * EventBus subscriber for download and account events; every method runs on the main thread.
     */
    public class MaterialEventHandler {

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialEntity material) {
            if (material == null) {
                return;
            }

            long id = material.getMaterialId();
            if (downloadInProgress && materialProgress.containsKey(id)) {
                materialProgress.put(id, material.getDownloadProgress());
                updateProgress();
            }

            Boolean handled = notifiedMaterials.get("" + id);
            if (handled == null) {
                handled = false;
            }

            if (material.getDownloadStatus() == 2 && !handled) {
                notifiedMaterials.put("" + id, true);
                adapter.replaceMaterial(material);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(MaterialDownloadManager.CollectionCompleteEvent e) {
            if (e == null) {
                return;
            }

            downloadInProgress = false;
            downloadFlags.put("" + e.collectionId, false);
            refreshProgress();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(AccountEvent e) {
            if (e == null) {
                return;
            }

            if (e.getCode() == 0 || e.getCode() == 4) {
                if (pendingSingleDownload) {
                    if (adapter != null) {
                        int pos = adapter.getPendingPosition();
                        List<MaterialEntity> all = adapter.getMaterials();
                        if (pos < all.size()) {
                            MaterialEntity material = all.get(pos);
                            downloadSingle(material);
                        }
                    }
                } else {
                    if (adapter != null) {
                        List<MaterialEntity> available = adapter.getDownloadableMaterials();
                        downloadBatch(available);
                    }
                }
            }
        }
    }

    /**
     * Adapter with a header at position 0, one row per material and a footer last; it holds its
     * own filtered list built by setSubCategory.
     */
    class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<MaterialEntity> materials = new ArrayList<>();
        private Context context;
        private SubCategoryEntity subCategory;
        /**
         * Index in materials of the row whose click started a login, read back by the account
         * event handler.
         */
        private int pendingPosition = 0;

        FilterAdapter(Context c) {
            context = c;
        }

        /**
         * Keeps the preview's aspect ratio at previewWidth. Example: previewWidth 1000 px and a
         * 500 by 300 preview give 300 times 2 = 600 px.
         */
        private float scaleHeight(float width, float height) {
            return height * (previewWidth / width);
        }

        /**
         * Header and footer only appear with materials: 3 materials give 5 items, an empty list
         * gives none.
         */
        @Override
        public int getItemCount() {
            if (materials.size() > 0) {
                return materials.size() + 2;
            }
            return 0;
        }

        /**
         * Example with 3 materials: position 0 is the header (0), position 4 the footer (2),
         * positions 1 to 3 are rows (1).
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == materials.size() + 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                // Rows are offset by the header, so position p shows materials[p - 1].
                MaterialEntity material = materials.get(position - 1);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                if (material == null) {
                    return;
                }
                ViewGroup.LayoutParams ivLp = itemHolder.image.getLayoutParams();
                if (ivLp != null) {
                    ivLp.height = (int) scaleHeight(material.getPreviewWidth(), material.getPreviewHeight());
                    holder.itemView.invalidate();
                }

                // The tag lets the row's click listener find the material bound to this view after
                // recycling.
                itemHolder.itemView.setTag(R.id.tag_material_show_material, material);

                GlideRequestsFactory.with(context)
                        .load(material.getLargePreviewUrl())
                        .placeholder(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                        .error(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                        .override(Integer.MIN_VALUE)
                        .transition(transitionOptions)
                        .into(itemHolder.image);

                // Scope badges for sources 3 and 4: scope 1 or 2 shows one icon in cameraImage,
                // scope 0 shows both; other scopes leave the badge views as they were.
                if (fromModule == 3 || fromModule == 4) {
                    if (material.getSupportScope() == 1) {
                        itemHolder.meihuaImage.setVisibility(View.GONE);
                        itemHolder.cameraImage.setVisibility(View.VISIBLE);
                        itemHolder.cameraImage.setImageResource(R.drawable.meitu_material_center_meihua);
                    } else if (material.getSupportScope() == 2) {
                        itemHolder.meihuaImage.setVisibility(View.GONE);
                        itemHolder.cameraImage.setVisibility(View.VISIBLE);
                        itemHolder.cameraImage.setImageResource(R.drawable.meitu_material_center_camera);
                    } else if (material.getSupportScope() == 0) {
                        itemHolder.meihuaImage.setVisibility(View.VISIBLE);
                        itemHolder.cameraImage.setVisibility(View.VISIBLE);
                        itemHolder.meihuaImage.setImageResource(R.drawable.meitu_material_center_meihua);
                        itemHolder.cameraImage.setImageResource(R.drawable.meitu_material_center_camera);
                    }
                }

                // Start and end are in seconds and are multiplied by 1000 for Date's milliseconds;
                // the period shows only when both are non-zero, as start-end in yyyy.MM.dd.
                if (material.getStartTime() != 0 && material.getEndTime() != 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                    Date date = new Date();
                    date.setTime(material.getStartTime() * 1000L);
                    String start = dateFormat.format(date);
                    date.setTime(material.getEndTime() * 1000L);
                    String end = dateFormat.format(date);

                    itemHolder.periodUseText.setVisibility(View.VISIBLE);
                    itemHolder.periodText.setVisibility(View.VISIBLE);
                    itemHolder.periodUseText.setText(start + "-" + end);
                } else {
                    itemHolder.periodUseText.setVisibility(View.GONE);
                    itemHolder.periodText.setVisibility(View.GONE);
                }

                String model = material.getModelName();
                if (!TextUtils.isEmpty(model)) {
                    itemHolder.modelText.setVisibility(View.VISIBLE);
                    itemHolder.modelNameText.setVisibility(View.VISIBLE);
                    itemHolder.modelNameText.setText(model);
                } else {
                    itemHolder.modelNameText.setVisibility(View.GONE);
                    itemHolder.modelText.setVisibility(View.GONE);
                }

                String author = material.getCopyright();
                if (!TextUtils.isEmpty(author)) {
                    itemHolder.authorText.setVisibility(View.VISIBLE);
                    itemHolder.authorNameText.setVisibility(View.VISIBLE);
                    itemHolder.authorNameText.setText(author);
                } else {
                    itemHolder.authorNameText.setVisibility(View.GONE);
                    itemHolder.authorText.setVisibility(View.GONE);
                }

                // The row's code name and display name come from the material viewed as a
                // CameraSticker.
                CameraSticker sticker = (CameraSticker)material;
                String markText = sticker.getCodeName();
                String nameText = sticker.getMaterialName();
                if (!TextUtils.isEmpty(markText)) {
                    itemHolder.markText.setVisibility(View.VISIBLE);
                    itemHolder.markText.setText(markText);
                } else {
                    itemHolder.markText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(nameText)) {
                    itemHolder.nameText.setVisibility(View.VISIBLE);
                    itemHolder.nameText.setText(nameText);
                } else {
                    itemHolder.nameText.setVisibility(View.GONE);
                }
                if (subCategory != null) {
                    int textBgColor = subCategory.getTextBackgroundColor();
                    // Keeps the low 24 bits as red, green and blue; Color.rgb makes it opaque.
                    // Example: 0x00FF8800 gives rgb(255, 136, 0).
                    itemHolder.markLayout.setBackgroundColor(Color.rgb((textBgColor & 0x00ff0000) >> 16, (textBgColor & 0x0000ff00) >> 8, (textBgColor & 0x000000ff)));
                }

                // Offline or downloaded materials show the use button. Otherwise status 1 shows
                // the progress bar and any other status, including -1, 0 and 3, shows the download
                // icon.
                if (!material.isOnline() || material.getDownloadStatus() == 2) {
                    itemHolder.downloadImage.setVisibility(View.INVISIBLE);
                    itemHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                    itemHolder.useView.setVisibility(View.VISIBLE);
                } else {
                    switch (material.getDownloadStatus()) {
                        case -1:
                        case 0:
                            itemHolder.useView.setVisibility(View.INVISIBLE);
                            itemHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                            itemHolder.downloadImage.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            itemHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                            itemHolder.downloadImage.setVisibility(View.INVISIBLE);
                            itemHolder.useView.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            itemHolder.useView.setVisibility(View.INVISIBLE);
                            itemHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                            itemHolder.downloadImage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            itemHolder.useView.setVisibility(View.INVISIBLE);
                            itemHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                            itemHolder.downloadImage.setVisibility(View.VISIBLE);
                            break;
                    }
                }
                // These run after the author and model branches above, so both rows end up hidden
                // on every bound item.
                itemHolder.authorNameText.setVisibility(View.GONE);
                itemHolder.authorText.setVisibility(View.GONE);
                itemHolder.modelNameText.setVisibility(View.GONE);
                itemHolder.modelText.setVisibility(View.GONE);

            } else if (holder instanceof HeadViewHolder) {
                // Header data comes from the adapter's sub-category viewed as
                // SubCategoryAdvancedCameraFilter; nothing binds until setSubCategory has supplied
                // one.
                SubCategoryAdvancedCameraFilter category = (SubCategoryAdvancedCameraFilter) subCategory;
                if (category == null) {
                    return;
                }
                HeadViewHolder headHolder = (HeadViewHolder) holder;

                String nameText = category.getName();
                if (!TextUtils.isEmpty(nameText)) {
                    headHolder.nameText.setText(nameText);
                    headHolder.nameText.setTypeface(TypefaceLoader.getTypeface("BoldSystemFontNoSerif",true));
                }

                // Each of the four category ids picks its type icon; any other id leaves the icon
                // as inflated or recycled.
                if (category.getCategoryId() == 2007L) {
                    headHolder.typeImage.setImageResource(R.drawable.meitu_filter_type_m);
                } else if (category.getCategoryId() == 2008L) {
                    headHolder.typeImage.setImageResource(R.drawable.meitu_filter_type_t);
                } else if (category.getCategoryId() == 2009L) {
                    headHolder.typeImage.setImageResource(R.drawable.meitu_filter_type_v);
                } else if (category.getCategoryId() == 2010L) {
                    headHolder.typeImage.setImageResource(R.drawable.meitu_filter_type_s);
                }

                if (category.getStartTime() != 0 && category.getEndTime() != 0) {
                    String format = ActivityCameraFilterDetail.this.getResources().getString(R.string.meitu_filter_center_period_use);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                    Date date = new Date();
                    date.setTime(category.getStartTime() * 1000L);
                    String start = dateFormat.format(date);
                    date.setTime(category.getEndTime() * 1000L);
                    String end = dateFormat.format(date);
                    String periodUse = String.format(format, start + "-" + end);
                    headHolder.periodText.setText(periodUse);
                }

                int textBgColor = category.getTextBackgroundColor();
                headHolder.colorView.setBackgroundColor(Color.rgb((textBgColor & 0x00ff0000) >> 16, (textBgColor & 0x0000ff00) >> 8, (textBgColor & 0x000000ff)));
                headHolder.labelText.setTextColor(Color.rgb((textBgColor & 0x00ff0000) >> 16, (textBgColor & 0x0000ff00) >> 8, (textBgColor & 0x000000ff)));
                // One entry is shown alone, two or more as first-second; null or empty leaves the
                // label unchanged.
                String[] lable = category.getLiteralMaxMinNumberedCodeName();
                if (lable != null) {
                    if (lable.length == 1) {
                        headHolder.labelText.setText(lable[0]);
                    } else if (lable.length > 1) {
                        headHolder.labelText.setText(lable[0] + "-" + lable[1]);
                    }
                }

                if (materials != null) {
                    // The count is of the adapter's filtered list, after setSubCategory dropped
                    // scope 1 and switched-off entries.
                    String numberFilter = String.format(ActivityCameraFilterDetail.this.getResources().getString(R.string.meitu_material_center__filter_material_num), materials.size());
                    headHolder.numberText.setText(numberFilter);
                }

                String desc = category.getDetailDescription();
                if (!TextUtils.isEmpty(desc)) {
                    headHolder.descText.setText(desc);
                }

                // Type 0 shows the hot badge, 1 the new badge only when isNew and otherwise an
                // invisible placeholder, 2 the limit badge, any other type removes the badge.
                int type = category.getType();
                if (type == 0) {
                    headHolder.markImage.setVisibility(View.VISIBLE);
                    headHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_hot);
                } else if (type == 1) {
                    if (category.isNew()) {
                        headHolder.markImage.setVisibility(View.VISIBLE);
                        headHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_new);
                    } else {
                        headHolder.markImage.setVisibility(View.INVISIBLE);
                    }

                } else if (type == 2) {
                    headHolder.markImage.setVisibility(View.VISIBLE);
                    headHolder.markImage.setBackgroundResource(R.drawable.meitu_material_center__filter_limit);
                } else {
                    headHolder.markImage.setVisibility(View.GONE);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types match getItemViewType: 0 header, 2 footer, anything else a material row.
            if (viewType == 0) {
                return new HeadViewHolder(LayoutInflater.from(context).inflate(R.layout.meitu_camera__filter_head_view, parent, false));
            } else if (viewType == 2) {
                return new BottomViewHolder(LayoutInflater.from(context).inflate(R.layout.meitu_camera__filter_bottom_view, parent, false));
            } else {
                return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.meitu_camera__filter_detail_item, parent, false));
            }
        }

        /**
         * Material row holder; the download icon and the use button share one click listener.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView markText;
            TextView authorNameText;
            TextView periodUseText;
            ImageView downloadImage;
            TextView modelNameText;
            ProgressBar downloadProgressBar;
            TextView authorText;
            TextView periodText;
            TextView modelText;
            View useView;
            ImageView meihuaImage;
            ImageView cameraImage;
            TextView nameText;
            View markLayout;

            ItemViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.filter_img);
                markText = itemView.findViewById(R.id.filter_mark_tv);
                authorNameText = itemView.findViewById(R.id.filter_author_name);
                periodUseText = itemView.findViewById(R.id.filter_period_use_tv);
                downloadImage = itemView.findViewById(R.id.download_img);
                modelNameText = itemView.findViewById(R.id.filter_model_name);
                downloadProgressBar = itemView.findViewById(R.id.download_status_bar);
                authorText = itemView.findViewById(R.id.filter_author);
                periodText = itemView.findViewById(R.id.filter_period_use);
                modelText = itemView.findViewById(R.id.filter_model);
                useView = itemView.findViewById(R.id.tv_use);
                downloadImage.setOnClickListener(clickListener);
                useView.setOnClickListener(clickListener);
                meihuaImage = itemView.findViewById(R.id.filter_meihua_img);
                cameraImage = itemView.findViewById(R.id.filter_camera_img);
                nameText = itemView.findViewById(R.id.filter_name_tv);
                markLayout = itemView.findViewById(R.id.ly_mark);
            }

            /**
             * Field initializers run before the constructor body, so this listener exists when the
             * constructor attaches it. Order: downloaded applies; outside the version range shows
             * the update dialog; login needed stores the row index and a single resume; otherwise
             * downloadSingle. Any Throwable is logged instead of escaping the click.
             */
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MaterialEntity material = (MaterialEntity) itemView.getTag(R.id.tag_material_show_material);
                        if (material != null) {
                            if (material.getDownloadStatus() == 2) {
                                onUseMaterial(material);
                            } else if (!UpdateVersionDialogManager.checkVersionRange(material)) {
                                if (downloadPrompt == null) {
                                    downloadPrompt = new UpdateVersionDialogManager(ActivityCameraFilterDetail.this);
                                }
                                downloadPrompt.showDialog();
                            } else {
                                if (needsLogin()) {
                                    pendingSingleDownload = true;
                                    pendingPosition = materials.indexOf(material);
                                    AccountLoginHelper.loginWithTag(ActivityCameraFilterDetail.this, 34, "ActivityCameraFilterDetail", 0);
                                } else {
                                    downloadSingle(material);
                                }
                            }
                        }
                    }catch (Throwable e){
                        PugLog.recordThrowable("ActivityCameraFilterDetail", e);
                    }
                }
            };
        }

        class HeadViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView periodText;
            TextView labelText;
            ImageView colorView;
            TextView numberText;
            TextView descText;
            ImageView markImage;
            ImageView typeImage;

            HeadViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.filter_name);
                periodText = itemView.findViewById(R.id.filter_period_use);
                colorView = itemView.findViewById(R.id.filter_color);
                labelText = itemView.findViewById(R.id.filter_label_tv);
                numberText = itemView.findViewById(R.id.filter_number);
                descText = itemView.findViewById(R.id.filter_desc);
                markImage = itemView.findViewById(R.id.filter_mark_img);
                typeImage = itemView.findViewById(R.id.filter_type_img);
            }
        }

        /**
         * Footer holder with nothing to bind.
         */
        class BottomViewHolder extends RecyclerView.ViewHolder {
            BottomViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * First downloaded material whose min and max versions bracket the app version code.
         * Example with min 100 and max 200: code 150 passes, codes 100 and 200 fail; min and max
         * both 100 with code 100 passes.
         */
        private MaterialEntity findAvailableMaterial() {
            for (MaterialEntity material : materials) {
                if (material.getDownloadStatus() == 2) {
                    int minVersion = material.getMinVersion();
                    int maxVersion = material.getMaxVersion();
                    int versionCode = AppTools.getAppVersionCode(BaseApplication.getApplication());

                    if (versionCode < maxVersion && versionCode > minVersion
                            || (versionCode == minVersion && versionCode == maxVersion)) {
                        return material;
                    }
                }
            }
            return null;
        }

        /**
         * Fresh list of status 2 entries; updateButtons compares its size with the full list.
         */
        private List<MaterialEntity> getDownloadedMaterials() {
            List<MaterialEntity> downloaded = new ArrayList<>();
            for (MaterialEntity material : materials) {
                if (material.getDownloadStatus() == 2) {
                    downloaded.add(material);
                }
            }
            return downloaded;
        }

        /**
         * Returns the live list, not a copy; callers index into it and the activity reads it for
         * counts.
         */
        private List<MaterialEntity> getMaterials() {
            return materials;
        }

        /**
         * Same statuses as isDownloadable, but with the inline version rule of
         * findAvailableMaterial instead of UpdateVersionDialogManager.
         */
        private List<MaterialEntity> getDownloadableMaterials() {
            List<MaterialEntity> downloadable = new ArrayList<>();
            for (MaterialEntity material : materials) {
                if (material.getDownloadStatus() == 0
                        || material.getDownloadStatus() == 3
                        || material.getDownloadStatus() == -1) {

                    int minVersion = material.getMinVersion();
                    int maxVersion = material.getMaxVersion();
                    int versionCode = AppTools.getAppVersionCode(BaseApplication.getApplication());
                    if (versionCode < maxVersion && versionCode > minVersion
                            || (versionCode == minVersion && versionCode == maxVersion)) {
                        downloadable.add(material);
                    }
                }
            }
            return downloadable;
        }

        /**
         * Version rule only, any download status; refreshProgress seeds materialProgress from this
         * list.
         */
        private List<MaterialEntity> getCompatibleMaterials() {
            List<MaterialEntity> compatible = new ArrayList<>();

            for (MaterialEntity material : materials) {
                int minVersion = material.getMinVersion();
                int maxVersion = material.getMaxVersion();
                int versionCode = AppTools.getAppVersionCode(BaseApplication.getApplication());
                if (versionCode < maxVersion && versionCode > minVersion
                        || (versionCode == minVersion && versionCode == maxVersion)) {
                    compatible.add(material);
                }
            }
            return compatible;
        }

        public int getPendingPosition() {
            return pendingPosition;
        }

        /**
         * Replaces every entry with the same id by the given entity and redraws the list for each
         * match.
         */
        public void replaceMaterial(MaterialEntity material) {
            for (MaterialEntity old : materials) {
                if (material.getMaterialId() == old.getMaterialId()) {
                    int i = materials.indexOf(old);
                    materials.set(i, material);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Builds a new list without scope 1 materials, so the sub-category's own list is not
         * changed here, then drops entries in two fixed id ranges while ARFeatureSwitch is off. A
         * null sub-category keeps the current materials and only redraws.
         */
        public void setSubCategory(SubCategoryEntity c) {
            subCategory = c;
            if (subCategory != null) {
                List<MaterialEntity> mm = subCategory.getMaterials();
                List<MaterialEntity> filtered = new ArrayList<>();
                for (int i = 0; i < mm.size(); i++) {
                    MaterialEntity material = mm.get(i);
                    if (material.getSupportScope() == 1) {
                        continue;
                    } else {
                        filtered.add(material);
                    }
                }
                this.materials = filtered;

                for (int i = 0 ; i < this.materials.size(); i++) {
                    MaterialEntity material = this.materials.get(i);
                    if ((material.getMaterialId() >= 20105078002L && material.getMaterialId() <= 20105078004L)
                            || (material.getMaterialId() >= 20106041764L && material.getMaterialId() <= 20106041768L)) {
                        if (!ARFeatureSwitch.isEnabled()) {
                            // After a removal i steps back so the element shifted into slot i is
                            // checked next.
                            this.materials.remove(material);
                            i--;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    private void onLoadFailure() {
        // Failure may be reported off the main thread, so the no-network view is posted to the UI
        // thread.
        securelyRunOnUiThread(this::showNoNetwork);
    }

    /**
     * Only the end of loading dismisses the dialog; a start of loading leaves it as it is.
     */
    private void onDataLoaded(boolean isLoading) {
        if (!isLoading) {
            securelyRunOnUiThread(this::dismissWaiting);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }
}
