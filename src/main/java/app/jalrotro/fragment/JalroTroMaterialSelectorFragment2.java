/*
 * Runs one category page of a camera sticker feature as a four-column grid of materials. When the
 * user picks a material, it updates the adapter's per-subcategory selection and reports an
 * analytics event. For the suit category it also expands the suit into selections for each part
 * and posts the parsed bean on EventBus. It then resolves the body position and sends reload and
 * figure commands to the host ActivityCamera. Picking an album image leads to cropping and then a
 * background restore, and EventBus events from elsewhere trigger adapter redraws. Position
 * settings and the current suit are kept in static JalroTroConstant state that this class reads
 * and writes.
 */
package app.jalrotro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.peltanix.JalroTroMaterialAdapter;
import app.peltanix.MaterialEntityProvider;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.prefs.PreferenceUtils;

import com.renvozo.account.AccountEvent;
import com.renvozo.album2.ui.AlbumActivity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroPictureProcess;
import com.renvozo.app.meitucamera.mengqiqi.activity.JalroTroImageCropActivity;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroExtraInfoBean;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.share.JalroTroMaterialAdapterNotifyEvent;

import bm.MaterialClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger2;

import display.DensityUtils;
import util.MaterialItemDecoration;
import util.MaterialSorter;

import util.UriPathResolver;

/**
 * 萌照贴- 素材Fragment
 */
public class JalroTroMaterialSelectorFragment2 extends BaseMaterialFragment implements RefreshTimer {

    /**
     * Log tag used by the debug and error logging in this class.
     */
    public static String TAG = "FragmentJalroTroMaterialSelector";
    /**
     * Material id that refreshSuitMaterials places as the selection in each position's
     * subcategory.
     */
    public static long DEFAULT_MATERIAL_ID = 88888l;
    /**
     * String form of DEFAULT_MATERIAL_ID, computed once when the class loads.
     */
    public static String DEFAULT_MATERIAL_ID_STRING = String.valueOf(DEFAULT_MATERIAL_ID);
    public static long SPECIAL_MATERIAL_ID = 99999L;

    /**
     * Set only through setCallback and null until then; refreshPosition and onNewCountChanged skip
     * their calls while it is null.
     */
    JalroTroMaterialFragment callback;//回调接口
    /**
     * Reassigned by both instantiateMaterialAdapter and createMaterialAdapter, so the most
     * recently created adapter is the one the selection methods update.
     */
    JalroTroMaterialAdapter materialAdapter; //素材适配器
    /**
     * Time in milliseconds of the last click isClickAllowed accepted; starts at 0, so the first
     * check passes.
     */
    private long lastClickTime;//时间戳
    /**
     * True when the category argument read in onCreate equals the background category.
     */
    private boolean isBackgroundCategory = false;
    /**
     * Assigned in onAttach only when the host context is an ActivityCamera; otherwise it stays
     * null and every camera notification below does nothing.
     */
    private ActivityCamera activityCamera;
    /**
     * Read from the "param1" argument in onCreate; onCategoryDataChanged compares incoming
     * category ids against it to ignore data for other pages.
     */
    public long categoryId = 0;
    /**
     * Latches to true the first time the page becomes visible and is never reset.
     */
    private boolean hasBeenVisible = false;
    /**
     * Replaced as a whole under its own lock in onCategoryDataChanged; read by
     * getDefaultSubCategoryId and handed to onSubCategoriesPrepared.
     */
    private final List<SubCategoryEntity> subCategories = new ArrayList<>();

    /**
     * Set from outside through setInitialized; onDetach combines it with hasBeenVisible.
     */
    private boolean isInitialized = false;


    /**
     * 判断点击是否大于300ms
     */
    private boolean isClickAllowed() {
        // Throttles to one accepted call per 300 ms: with lastClickTime 1000 and now 1250 it
        // rejects and keeps 1000; at 1300 it accepts and stores 1300.
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 300) {
            return false;
        }
        // The timestamp is updated only on accepted calls, so rejected calls do not extend the
        // wait.
        lastClickTime = curTime;
        return true;
    }

    private void openCropActivity(String filePath) {
        // Without a host activity the crop screen cannot be started, so the picked image is
        // dropped.
        if (getHostActivity() == null) {
            return;
        }
        // Request code 256 is the one onActivityResult answers with restoreBackground.
        JalroTroImageCropActivity.startCropForResult(this, filePath, 256);
    }

    /**
     * 设置素材的GridView属性及适配器
     *
     * @param rootView
     */
    private void initRecyclerView(View rootView) {
        RecyclerView rv = rootView.findViewById(R.id.material_meng_suit);
        FragmentActivity activity = requireActivity();
        // Four columns; MaterialItemDecoration is given the same column count so spacing lines up
        // with the grid.
        rv.setLayoutManager(new MTGridLayoutManager(activity, 4));//网格布局
        // A 6 dp gap converted to pixels for the current screen density.
        int spaceSize = DensityUtils.dpToPx(Objects.requireNonNull(requireActivity()), 6.0f);
        rv.addItemDecoration(new MaterialItemDecoration(spaceSize, 4, 10, false));
        // Stored on panelAnimator so scrollToSelectedMaterial and the base class can scroll this
        // list.
        panelAnimator.materialRecycler = rv;
        // The shared scroll listener is told which tab it serves in onCreate and receives material
        // lists in onCategoryDataChanged.
        rv.addOnScrollListener(this.scrollListener);
    }


    /**
     * 根据分类ID创建实例
     *
     * @param categoryId
     */
    public static JalroTroMaterialSelectorFragment2 newInstance(long categoryId) {
        JalroTroMaterialSelectorFragment2 fragment = new JalroTroMaterialSelectorFragment2();
        Bundle args = new Bundle();
        // The category id goes under "param1", which onCreate and getCurrentTime read back; it is
        // also passed as the initially selected subcategory id.
        args.putLong("param1", categoryId);
        args.putLong("long_arg_key_involved_sub_module", SubModule.MQQ_MATERIAL.getSubModuleId());
        args.putLong("arg_key_initial_selected_subcategory_id",
                categoryId);
        // Hides the subcategory list UI and shows only the material grid for this page.
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putBoolean("boolean_arg_key_has_material_list_ui", true);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("arg_key_select_nothing_on_init", false);
        Category.getCategory(categoryId);
        args.putBoolean("arg_key_subcategory_materials_use_single_list", false);
        // Store case id taken from a static field of ActivityJalroTroPictureProcess at the moment
        // the fragment is built.
        args.putString("string_arg_key_material_store_case_id", ActivityJalroTroPictureProcess.materialModuleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 通知调整部位
     *
     * @param position
     * @param filePath
     */
    private void notifyCameraPosition(JalroTroHelper.JalroTroPosition position, String filePath) {
        if (activityCamera != null) {
            // Builds a path-reload command for one position; the camera receives it with a null
            // action.
            String parameter = JalroTroHelper.buildReloadPathCommand(position, filePath);
            activityCamera.setJalroTroParameter(null, position, parameter);
        }
    }

    private void notifyCameraAction(JalroTroHelper.JalroTroAction action, JalroTroHelper.JalroTroPosition position, float p) {
        if (activityCamera != null) {
            // Builds one numeric action command, such as a move or scale value, for the given
            // position.
            String parameter = JalroTroHelper.buildActionCommand(action, position, p);
            activityCamera.setJalroTroParameter(action, position, parameter);
        }
    }

    /*** 创建素材适配器*/
    @Nullable
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> subCategoryEntities, int initialSelectedMaterialIndexOfFirstSubCategory) {
        // The adapter needs this fragment to call back into, plus the subcategories and the
        // initial index.
        materialAdapter = new JalroTroMaterialAdapter(this, subCategoryEntities, initialSelectedMaterialIndexOfFirstSubCategory);
        materialAdapter.initialize();
        // Runs after initialize so every position of the current category starts with
        // DEFAULT_MATERIAL_ID selected.
        refreshSuitMaterials();
        return materialAdapter;
    }

    public void loadFigureConfig(long suitId, String suitFilePath) {
        // Neutral figure placement; these values are sent unchanged whenever no configuration file
        // is read.
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float moveX = 0.0f;
        float moveY = 0.0f;

        /*** 指定范围内的素材需要读取全身位置配置*/
        if ((suitId >= 21050900 && suitId <= 21050999) || (suitId >= 21010000 && suitId <= 21010999) ||
                (suitId >= 21031000 && suitId <= 21031999)) {
            String plistFile = suitFilePath + "/adjustFigureConfiguration.plist";
            if (new File(plistFile).exists() && plistFile != null) {
                try {
                    // Reads the first top-level object of the plist as a dictionary of floats; any
                    // parse or cast failure is logged and leaves the neutral values.
                    MteDict dict = (MteDict) new MtePlistParser().parse(plistFile, BaseApplication.getApplication().getAssets()).objectForIndex(0);
                    scaleX = dict.floatValueForKey("SCALE_X");
                    scaleY = dict.floatValueForKey("SCALE_Y");
                    moveX = dict.floatValueForKey("MOVE_X");
                    moveY = dict.floatValueForKey("MOVE_Y");
                } catch (Exception e) {
                    Logger2.error(TAG, e);
                }
            }
        }

        // 有缩小时通知相机
        boolean easyMode = scaleX < 1 || scaleY < 1;
        if (activityCamera != null) {
            activityCamera.setFlashMode(easyMode);
        }

        /*** 设置全身位置*/
        notifyCameraAction(JalroTroHelper.JalroTroAction.MOVE_X, JalroTroHelper.JalroTroPosition.FIGURE, moveX);
        notifyCameraAction(JalroTroHelper.JalroTroAction.MOVE_Y, JalroTroHelper.JalroTroPosition.FIGURE, moveY);
        notifyCameraAction(JalroTroHelper.JalroTroAction.SCALE_X, JalroTroHelper.JalroTroPosition.FIGURE, scaleX);
        notifyCameraAction(JalroTroHelper.JalroTroAction.SCALE_Y, JalroTroHelper.JalroTroPosition.FIGURE, scaleY);
    }


    /**
     * Passes a null active-position material, so applyMaterial uses this material's own id.
     */
    public void onMaterialSelected(MaterialEntity materialEntity, long initialSelectedMaterialIdOfThisSubCategory) {
        applyMaterial(materialEntity, null, initialSelectedMaterialIdOfThisSubCategory);
    }

    public void applyMaterial(MaterialEntity materialEntity, MaterialEntity activePosMat, long fromSubCategoryId) {
        // When an active-position material is given, its id is the one selected and reported
        // instead of the tapped material's id.
        long matId = activePosMat != null ? activePosMat.getMaterialId() : materialEntity.getMaterialId();
        materialAdapter.updateMaterial(fromSubCategoryId, matId, true);

        // 统计素材
        if (materialAdapter != null) {
            // Analytics payload with a single entry: the subcategory id with trailing zeros
            // trimmed as the key and the chosen material id as the value.
            HashMap<String, String> args = new HashMap<>(1);
            if (activePosMat != null) {
                String subCategoryTypeId = JalroTroConstant.trimTrailingZeros(String.valueOf(activePosMat.getSubCategoryId()));
                args.put(subCategoryTypeId, "" + matId);
            } else {
                String subCategoryTypeId = JalroTroConstant.trimTrailingZeros(String.valueOf(materialEntity.getSubCategoryId()));
                args.put(subCategoryTypeId, "" + matId);
            }
            EventReporter.onEvent("zaldemex_animesc_try", args);
        }

        /************ 3. 如果是套组 Category， 则特殊处理 ***************/
        if (getCurrentTime() == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
            CameraJalroTroMaterialEntity cameraJalroTroMaterialEntity = (CameraJalroTroMaterialEntity) materialEntity;
            JalroTroConstant.currentMaterialEntity = cameraJalroTroMaterialEntity;
            try {
                // The suit's extra info JSON lists the part materials; each one is selected in the
                // subcategory derived from its own id.
                JalroTroExtraInfoBean bean = GsonHolder.get().fromJson(cameraJalroTroMaterialEntity.getExtraInfo(), JalroTroExtraInfoBean.class);
                for (Long id : bean.getSuit_material_ids()) {
                    String sub_mat_id_str = String.valueOf(id.toString());
                    long sub_mat_id = 0;
                    // Ids of up to eight digits use their first four digits plus "000": 2101001
                    // gives subcategory 2101000. Longer ids use their first seven digits:
                    // 210509012 gives 2105090.
                    if (id.toString().length() <= 8) {
                        String sub_category_id_str = sub_mat_id_str.substring(0, 4) + "000";
                        sub_mat_id = Long.parseLong(sub_category_id_str);
                        materialAdapter.updateMaterial(sub_mat_id, id, false);
                    } else {
                        String sub_category_id_str = sub_mat_id_str.substring(0, 7);
                        sub_mat_id = Long.parseLong(sub_category_id_str);
                        materialAdapter.updateMaterial(sub_mat_id, id, false);
                    }
                }
                // Posted after all the sub-category selections are updated, so the subscriber at
                // the JalroTroExtraInfoBean handler redraws with the final state.
                EventBus.getDefault().post(bean);
            } catch (Exception e) {

            }
        }

        /************ 4. 将 materialEntity 转换成 filePath 及 位置标识 ***************/
        String filePath = materialEntity.getContentDir();
        // The body position is derived from this page's category and the subcategory the selection
        // came from.
        JalroTroHelper.JalroTroPosition position = JalroTroConstant.getPositionForMaterial(categoryId, fromSubCategoryId);
        // With retryLimit 11, choosing a mouth or suit refreshes the mouth, an eye refreshes the
        // eye, and clothes or a suit reload the figure configuration. Any other value reloads the
        // figure only for background or suit.
        if (AppConfig.retryLimit == 11) {
            /*** 重置嘴巴和眼睛部位*/
            JalroTroHelper.JalroTroPosition resetPosition = JalroTroHelper.JalroTroPosition.MOUTH;
            if (position == resetPosition || position == JalroTroHelper.JalroTroPosition.SUIT) {
                refreshPosition(resetPosition);
            }

            resetPosition = JalroTroHelper.JalroTroPosition.EYE;
            if (position == resetPosition) {
                refreshPosition(resetPosition);
            }

            /*** 刷新全身的位置*/
            if (position == JalroTroHelper.JalroTroPosition.CLOTHES || position == JalroTroHelper.JalroTroPosition.SUIT) {
                loadFigureConfig(materialEntity.getMaterialId(), filePath);
            }
        } else {
            /*** 刷新全身的位置*/
            if (position == JalroTroHelper.JalroTroPosition.BG || position == JalroTroHelper.JalroTroPosition.SUIT) {
                loadFigureConfig(materialEntity.getMaterialId(), filePath);
            }
        }
        /*** 将位置和素材路径传给相机*/
        notifyCameraPosition(position, filePath);
    }


    /*** @param ver 需要调整的真实的部位类型*/
    public void refreshPosition(JalroTroHelper.JalroTroPosition ver) {
        // Delegates to the host callback, which applies the part; nothing happens before
        // setCallback.
        if (callback != null) {
            callback.applyRaceSkin(ver);
        }
    }

    /**
     * 获取当前所使用的素材实体
     */
    public MaterialEntity getSelectedMaterial() {
        // panelAnimator.materialAdapter is null until the parent creates an adapter, and then no material
        // is returned.
        MaterialEntityProvider adapter = (MaterialEntityProvider) panelAnimator.materialAdapter;
        if (adapter == null) {
            return null;
        }
        return adapter.getMaterialEntity();
    }

    /**
     * 获取素材的scheme
     *
     * @return 返回scheme路径字符串列表
     */
    public ArrayList<String> getTopicSchemes() {
        // The result holds at most one scheme and is empty when nothing is selected or the scheme
        // text is empty.
        ArrayList<String> result = new ArrayList<>();
        MaterialEntity material = getSelectedMaterial();
        if (material != null) {
            String schemeData = material.getTopicScheme();
            if (!TextUtils.isEmpty(schemeData)) {
                result.add(schemeData);
            }
        }
        return result;
    }

    /**
     * 打开相册
     */
    public void openAlbum() {
        Activity hostActivity = getHostActivity();
        if (hostActivity == null) {
            return;
        }

        Intent intent = new Intent(hostActivity, AlbumActivity.class);
        // Request code 14 is sent both as the "FromTo" extra and as the result code, and
        // onActivityResult uses it to route the result to cropping.
        intent.putExtra("FromTo", 14);
        intent.putExtra("enable_cancel_button", false);

        intent.putExtra("IS_NEED_SHOW_GIF", false);
        // Single-picture pick with GIFs hidden.
        intent.putExtra("isMultipleSelected", false);
        intent.putExtra("PICTURE_LIMIT", true);

        String defaultBucket = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication());
        // The default bucket extra is added only when the app's save directory is non-empty.
        if (!TextUtils.isEmpty(defaultBucket)) {
            intent.putExtra("DefaultBucketPath", defaultBucket);
        }
        startActivityForResult(intent, 14);
    }

    /*************** 按部位处理 ***************/

    /**
     * 按部位重置
     *
     * @param ver 需要调整的真实的部位类型
     */
    public void resetPosition(JalroTroHelper.JalroTroPosition ver) {
        if (activityCamera != null) {
            // Sends a restore command for the position, then drops its stored setting below.
            String parameter = JalroTroHelper.buildRestoreCommand(ver);
            activityCamera.setPositionParameter(ver, parameter);
        }

        // Settings are keyed by the string form of the material id mapped from the position's type
        // id.
        JalroTroConstant.removePositionSetting("" + JalroTroConstant.getMaterialIdForPosition(ver.getTypeId()));
    }

    public void restoreBackground() {
        // With retryLimit 10 the figure is reset first; id 0 lies outside every configured range,
        // so neutral scale and move values are sent.
        if (AppConfig.retryLimit == 10) {
            loadFigureConfig(0, null);
        }
        // The background position is pointed at the cache directory where the cropped custom image
        // is kept.
        notifyCameraPosition(JalroTroHelper.JalroTroPosition.BG, MaterialCacheUtils.ensureMagicCacheDir());
        // Marks the current custom background id as selected in subcategory 2105000.
        materialAdapter.updateMaterial(2105000, CameraJalroTroMaterialEntity.getCurrentBGCustomId(), true);
    }

    /**
     * 将当前分类下各部位的选中项设为默认素材
     */
    public void refreshSuitMaterials() {
        // Each position of the current category maps to a subcategory id, and that subcategory
        // gets DEFAULT_MATERIAL_ID as its selection; an empty position list changes nothing.
        ArrayList<Integer> positions = JalroTroConstant.getPositionsForCategory(getCurrentTime());
        for (int i = 0; i < positions.size(); i++) {
            long subCategoryId = JalroTroConstant.getMaterialIdForPosition(positions.get(i));
            materialAdapter.updateMaterial(subCategoryId, DEFAULT_MATERIAL_ID, false);
        }
    }


    /*************** 按部位处理 ***************/

    /*******移除指定部位***/
    public void onPositionRemoved(JalroTroHelper.JalroTroPosition position) {
        if (activityCamera != null) {
            // Tells the camera to reload the removed position before the selections are changed.
            String parameter = JalroTroHelper.buildReloadCommand(position);
            activityCamera.setPositionParameter(position, parameter);
        }

        if (position == JalroTroHelper.JalroTroPosition.SUIT) {
            /*** 移除套装时恢复默认的部位设置*/
            JalroTroConstant.clearPositionSettings(true);
            JalroTroConstant.putDefaultPositionSettings();

            JalroTroExtraInfoBean bean = new JalroTroExtraInfoBean();
            bean.notSelected = false;
            EventBus.getDefault().post(bean);
        } else if (position == JalroTroHelper.JalroTroPosition.NOSES) { // 鼻子部位只移除该部位的选中
            // For noses only that position's subcategory selection is removed; other positions
            // keep theirs.
            long tar_mat_id = JalroTroConstant.getMaterialIdForPosition(position.getTypeId());
            materialAdapter.removeMaterial(tar_mat_id, false);

        } else {
            // 其他部位则刷新各部位的选中状态
            refreshSuitMaterials();
        }

        // Uses the same retryLimit split as applyMaterial, except that here removing a suit also
        // refreshes the eye position.
        if (AppConfig.retryLimit == 11) {
            JalroTroHelper.JalroTroPosition resetPosition = JalroTroHelper.JalroTroPosition.MOUTH;
            if (position == resetPosition || position == JalroTroHelper.JalroTroPosition.SUIT) {
                refreshPosition(resetPosition);
            }

            resetPosition = JalroTroHelper.JalroTroPosition.EYE;
            if (position == resetPosition || position == JalroTroHelper.JalroTroPosition.SUIT) {
                refreshPosition(resetPosition);
            }

            if (position == JalroTroHelper.JalroTroPosition.CLOTHES || position == JalroTroHelper.JalroTroPosition.SUIT) {
                loadFigureConfig(0, null);
            }

        } else {
            if (position == JalroTroHelper.JalroTroPosition.BG || position == JalroTroHelper.JalroTroPosition.SUIT) {
                loadFigureConfig(0, null);
            }
        }


    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity entity, int previewSize) {
        // Unlike instantiateMaterialAdapter, this factory does not reset the positions to default
        // materials.
        materialAdapter = new JalroTroMaterialAdapter(this, entity, previewSize);
        materialAdapter.initialize();
        return materialAdapter;
    }

    public void scrollToSelectedMaterial() {
        // Scrolls to the first item whose id is among the stored position settings; with no match
        // the list stays where it is.
        List<MaterialEntity> materialEntities = materialAdapter.getItems();
        for (int i = 0; i < materialEntities.size(); i++) {
            MaterialEntity entity = materialEntities.get(i);
            if (JalroTroConstant.getPositionSettings().containsValue("" + entity.getMaterialId())) {
                // 滚动到当前素材位置或者它下面一个位置
                int dstPos = i < materialEntities.size() - 1 ? i + 1 : i;
                panelAnimator.materialRecycler.scrollToPosition(dstPos);
                break;
            }
        }

    }


    /*****************  回调处理 ***************/
    public void setCallback(JalroTroMaterialFragment callback) {
        this.callback = callback;
    }

    /**
     * Together with hasBeenVisible, decides the syncOnDetach value set in onDetach.
     */
    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {

        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                // While the page is hidden, taps are reported as handled without applying
                // anything.
                if (!getUserVisibleHint()) {
                    return true;
                }
                long subCategoryId = materialEntity.getSubCategoryId();
                // Reports the material's own subcategory as the source, which applyMaterial uses
                // to resolve the body position.
                JalroTroMaterialSelectorFragment2.this.onMaterialSelected(materialEntity, subCategoryId);
                return true;
            }

            @Override
            public void onMaterialSelected(MaterialEntity entity) {
                if (entity != null) {

                    // Only suit materials are cast and removed from JalroTroConstant.
                    if (entity.getCategoryId() == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
                        //只对套装处理
                        JalroTroConstant.removeMaterialEntity((CameraJalroTroMaterialEntity) entity);
                    }

                    // Clears the adapter selection for this id only while the page is visible and
                    // the adapter exists.
                    if (getUserVisibleHint() && materialAdapter != null) {
                        long removedMatId = entity.getMaterialId();
                        materialAdapter.clearSelectionFor(removedMatId);
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Logger2.debug(TAG, "onActivityResult: requestCode: " + requestCode + "resultCode: " + resultCode);
        if (intent != null) {
            Logger2.debug(TAG, intent.toString());
        }

        // Cancelled results are ignored for both the album and the crop requests.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 14) {
                if (intent != null) {
                    Uri uri = intent.getData();
                    String filePath;
                    if (uri != null) {
                        // A content Uri is resolved to a file path; without one, the path of a
                        // photo taken from the album screen is read from the extras.
                        filePath = UriPathResolver.resolvePath(BaseApplication.getApplication(), uri);
                    } else {
                        filePath = intent.getStringExtra("key_take_photo_in_album_result_path");
                    }

                    Logger2.debug(TAG, "pick image from album: filePath: " + filePath);
                    openCropActivity(filePath);
                }
            } else if (requestCode == 256) {
                // A finished crop applies the new background.
                restoreBackground();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activityCamera null.
        if (context instanceof ActivityCamera) {
            this.activityCamera = (ActivityCamera) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getLong("param1");
            // The shared scroll listener is tied to this page's category id before any material
            // lists are handed to it.
            scrollListener.setCurrentTab(categoryId);
            isBackgroundCategory = categoryId == Category.JALROTRO_MATERIAL_BACKGROUND.getCategoryId();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.meitu_camera__fragment_meng_suit_page_selector, container, false);

        initRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Assigned before super.onDetach() runs, so it already holds its value while the base
        // class detaches.
        syncOnDetach = isInitialized && hasBeenVisible;
        super.onDetach();
    }

    @Override
    public long refresh() {
        // Always returns 0; it scrolls only when an adapter already exists.
        if (materialAdapter != null) {
            scrollToSelectedMaterial();
        }

        return 0;
    }

    /** 分类页的适配器*/
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryEntities, int defaultSelectedPosition) {
        return new SubCategoryListAdapter(subCategoryEntities, defaultSelectedPosition);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Once visible, it stays true even after later calls with false.
        hasBeenVisible = hasBeenVisible || isVisibleToUser;
    }

    /**
     * 从参数中取分类ID
     */
    @Override
    public long getCurrentTime() {
        // Returns the category id stored under "param1", or 0 when there are no arguments.
        return getArguments() != null ? getArguments().getLong("param1") : 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEventMainThread(AccountEvent event) {
        // Status 0 or 4 redraws the grid. On the suit page it also reports an unlock event for the
        // current material, if there is one.
        if (null == event || materialAdapter == null) {
            return;
        }
        if (event.getStatus() == 0
                || event.getStatus() == 4) {
            materialAdapter.notifyDataSetChanged();

            if (getCurrentTime() == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
                MaterialEntity unlockMaterial = materialAdapter.getCurrentMaterial();
                if (unlockMaterial != null) {
                    HashMap<String, String> map = new HashMap<>(2);
                    map.put("来源", "注册登录");
                    map.put("素材ID", String.valueOf(unlockMaterial.getMaterialId()));
                    EventReporter.onEvent("zaldemex_dmhs_unlock", map);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(JalroTroMaterialAdapterNotifyEvent event) {

        if (materialAdapter != null) {
            // A forced notify redraws only the suit page. Otherwise a selected material with
            // threshold 2 that has not passed is marked as passed and the grid is redrawn.
            if (event.forceNotify) {
                if (categoryId == Category.JALROTRO_MATERIAL_SUIT.getCategoryId()) {
                    materialAdapter.notifyDataSetChanged();
                }
            } else {
                MaterialEntity entity = getSelector().getSelectedMaterial();
                if (entity != null && entity.getThreshold() == 2 && !entity.getThresholdPass()) {
                    entity.setThresholdPass(Boolean.TRUE);//完成解锁
                    materialAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(JalroTroExtraInfoBean bean) {
        // Serialises the bean only for the debug log before redrawing.
        Logger2.debug(JalroTroConstant.TAG, "onEventMainThread , extroinfo = " + GsonHolder.get().toJson(bean));
        if (materialAdapter == null) {
            return;
        }
        materialAdapter.notifyDataSetChanged();
    }

    /** Fragment的回调*/
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(JalroTroMaterialSelectorFragment2.this) {
            @Override
            public long findSubCategoryIdFor(long materialId) {
                // Returns -1 for every material id.
                return -1;
            }

            @Override
            public long getDefaultSubCategoryId() {
                long defaultId = Category.JALROTRO_MATERIAL_SUIT.getDefaultSubCategoryId();

                // The first stored subcategory overrides the suit category's default once data has
                // arrived.
                if (subCategories.size() > 0) {
                    defaultId = subCategories.get(0).getSubCategoryId();
                }
                return defaultId;
            }

            /*** 是否需要重新选中当前的素材*/
            @Override
            public boolean shouldReselect() {
                return false;
            }

            @Override
            public int getVisibleItemCount() {
                // Fixed at eight visible items.
                return 8;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean deselectNothingIfNotCurrentCategory) {
                return super.switchCategory(category, deselectNothingIfNotCurrentCategory);
            }

            @Override
            public boolean shouldScrollOnSelect() {
                return false;
            }

            /**
             * 当类别发生了数据的改变，需要重新刷新相对应的view
             */
            @Override
            public boolean onCategoryDataChanged(boolean isSearchMode, long categoryId, List<SubCategoryEntity> newSubCategories) {
                if (newSubCategories == null) return false;
                List<SubCategoryEntity> temp = new ArrayList<>(newSubCategories);
                for (SubCategoryEntity entity : temp) {

                    try {
                        // Sorts each subcategory's materials by materialSort, highest first: sort
                        // values 3, 1, 2 become 3, 2, 1. A failure leaves that list in its current
                        // order.
                        Collections.sort(entity.getMaterials(), new Comparator<MaterialEntity>() {
                            @Override
                            public int compare(MaterialEntity mat1, MaterialEntity mat2) {
                                return mat2.getMaterialSort().compareTo(mat1.getMaterialSort());
                            }
                        });
                    } catch (Exception e) {
                    }

                    //——————————————————————————————————特殊逻辑区————————————————————————————————————
                    if (categoryId == Category.JALROTRO_FEATURE_SKIN.getCategoryId()) {
                        JalroTroConstant.cacheSubCategoryMaterials(entity.getMaterials());
                    }
                }

                // Only data for this page's category replaces subCategories; data for any other
                // category returns false.
                if (categoryId == JalroTroMaterialSelectorFragment2.this.categoryId) {
                    synchronized (subCategories) {
                        subCategories.clear();
                        ArrayList<SubCategoryEntity> temp2 = new ArrayList<>(temp);
                        // MaterialSorter orders a copy before it is stored, so subCategories is
                        // never seen partly sorted under the lock.
                        MaterialSorter.sort(temp2);
                        subCategories.addAll(temp2);
                    }
                    // The base class receives the stored sorted list, not the incoming one.
                    boolean result = super.onCategoryDataChanged(isSearchMode, categoryId, subCategories);
                    if (panelAnimator.materialAdapter != null) {
                        List<MaterialEntity> items = panelAnimator.materialAdapter.getItems();
                        if (items != null) {
                            // After the base has rebuilt the adapter, its items go to the scroll
                            // listener under this page's category.
                            scrollListener.putMaterials(JalroTroMaterialSelectorFragment2.this.categoryId, items);
                        }
                    }
                    return result;
                }
                return false;
            }

            @Override
            public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int position, SubCategoryEntity subCategoryEntity) {
                super.onSubCategoryNewStateChanged(categoryId, subCategoryId, position, subCategoryEntity);
            }

            @Override
            public void onDataLoaded(boolean isSearchMode) {
                super.onDataLoaded(isSearchMode);
            }

            /**
             * 有新组件，就会回调这里
             */
            @Override
            public void onNewCountChanged(Category category, int newCount) {
                super.onNewCountChanged(category, newCount);
                // 素材管理中心-有新消息 “小红点提示”
                PreferenceUtils.putBoolean3(JalroTroMaterialSelectorFragment2.this.requireActivity(), "KEY_MATERIAL_HASNEW", true);
                if (callback != null) {
                    callback.getCallback().checkRedPointDelayed();
                }

            }

            @Override
            public void onMaterialInserted(long categoryId, int subCategoryId, int index, @NonNull MaterialEntity materialEntity) {
                // Forwards with subcategory 0 instead of the given id; the removal and refresh
                // overrides below do the same.
                super.onMaterialInserted(categoryId, 0, index, materialEntity);
            }

            @Override
            public void onMaterialRemoved(long categoryId, int subCategoryId, int index, @NonNull MaterialEntity materialEntity) {
                super.onMaterialRemoved(categoryId, 0, index, materialEntity);
            }

            @Override
            public void onMaterialDownloaded(long category, MaterialEntity material) {
                super.onMaterialDownloaded(category, material);
            }

            @Override
            public void onSingleMaterialRefreshed(long categoryId, int subCategoryId, int index, @NonNull MaterialEntity materialEntity) {
                super.onSingleMaterialRefreshed(categoryId, 0, index, materialEntity);
                // Runs only for suit materials whose download status is 1, and at most once per
                // 300 ms through isClickAllowed.
                if (categoryId == Category.JALROTRO_MATERIAL_SUIT.getCategoryId() && materialEntity.getDownloadStatus() == 1) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    CameraJalroTroMaterialEntity suitEntity = (CameraJalroTroMaterialEntity) materialEntity;
                    // Indexes the suit's part materials, then marks its extra info as not
                    // selected.
                    JalroTroConstant.indexSuitMaterials(suitEntity);
                    suitEntity.getJalroTroExtraInfoBean().notSelected = true;
                    JalroTroMaterialAdapter adapter = materialAdapter;
                }
            }

            @Override
            public void onSubCategoriesPrepared(List<SubCategoryEntity> preparedSubCategories) {
                // Hands the base class the stored sorted subCategories instead of the prepared
                // list.
                super.onSubCategoriesPrepared(subCategories);
            }

            /**
             * 是否可选中素材
             */
            @Override
            public boolean isMaterialSelectable(@Nullable MaterialEntity material) {
                return super.isMaterialSelectable(material);
            }

        };
    }

}
