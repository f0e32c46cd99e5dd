/*
 * Shows the materials of one category in a four-column grid and turns a chosen material into
 * commands for the hosting camera activity. newInstance packs the category id and selector options
 * into the arguments, onCreate reads the id back, and onCreateView builds the grid. The anonymous
 * selector keeps category data only for this fragment's id and stores a sorted copy in
 * subCategories, which also supplies the default subcategory. A material applied while the
 * fragment is user-visible goes through onMaterialTried, which logs an event, resolves a
 * JalroTroPosition and sends a reload command; commands reach the activity only when onAttach
 * received an ActivityCamera.
 */
package app.jalrotro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroPictureProcess;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.mtxx.global.config.AppConfig;

import app.peltanix.JalroTroSelectorFragment;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.prefs.PreferenceUtils;
import bm.MaterialClickListener;

import display.DensityUtils;
import util.MaterialItemDecoration;
import util.MaterialSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class JalroTroMaterialSelectorFragment extends BaseMaterialFragment implements RefreshTimer {

    public static String FRAGMENT_TAG = "FragmentJalroTroMaterialSelector";
    /**
     * Receives position and category notifications through setCallback; it may be null, and each
     * use checks for that first.
     */
    JalroTroMaterialFragment callback;
    /**
     * Set only in onAttach, and only when the host is an ActivityCamera; while it is null, the
     * apply and clear methods send nothing.
     */
    private ActivityCamera cameraActivity;
    /**
     * Starts at 0 and is replaced in onCreate by the "param1" argument; onCategoryDataChanged
     * keeps data only for this id.
     */
    public long categoryId = 0;
    /**
     * Sorted copy of this category's subcategories; it is rewritten in updateSubCategories and
     * read for the default subcategory and the prepared list.
     */
    private final List<SubCategoryEntity> subCategories = new ArrayList();
    /**
     * Holds whichever adapter the two factory methods built most recently.
     */
    JalroTroSelectorFragment materialSelector;

    /**
     * Sets up four columns, with a decoration whose spacing is 6 dp converted to pixels.
     * requireNonNull throws if there is no host activity, so this must run while attached. The
     * finished view is handed to panelAnimator.
     */
    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.material_meng_suit);
        recyclerView.setLayoutManager(
                new MTGridLayoutManager(this.getHostActivity(),4));
        recyclerView.addItemDecoration(new MaterialItemDecoration(
                DensityUtils.dpToPx(Objects.requireNonNull(getHostActivity()), 6), 4, 10, false));
        panelAnimator.materialRecycler = recyclerView;
    }

    /**
     * The category id is stored twice: under "param1" for onCreate, and as the initially selected
     * subcategory id. The flags turn off the subcategory list UI, keep the material list UI, and
     * put all subcategory materials in one list.
     */
    public static JalroTroMaterialSelectorFragment newInstance(long categoryId) {
        JalroTroMaterialSelectorFragment fragment = new JalroTroMaterialSelectorFragment();
        Bundle args = new Bundle();
        args.putLong("param1", categoryId);
        args.putLong("long_arg_key_involved_sub_module", SubModule.MQQ_MATERIAL.getSubModuleId());
        args.putLong("arg_key_initial_selected_subcategory_id", categoryId);
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putBoolean("boolean_arg_key_has_material_list_ui", true);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("arg_key_select_nothing_on_init", false);
        args.putBoolean("arg_key_subcategory_materials_use_single_list", true);
        args.putString("string_arg_key_material_store_case_id", ActivityJalroTroPictureProcess.materialModuleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public @Nullable
    GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> data, int visibleItemCount) {
        materialSelector = new JalroTroSelectorFragment(this, data, visibleItemCount);
        return materialSelector;
    }

    /**
     * The event carries one entry: the key is the material's category id passed through
     * trimTrailingZeros, and the value is the material id, both as text. The position comes from
     * this fragment's categoryId together with the given subcategory. For MOUTH, and only while
     * AppConfig.retryLimit is 11, the callback is told about MOUTH before the path is applied.
     */
    public void onMaterialTried(MaterialEntity entity, long subCategoryId) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put(JalroTroConstant.trimTrailingZeros("" + entity.getCategoryId()),
                entity.getMaterialId() + "");
        EventReporter.onEvent("zaldemex_animesc_try", params);
        String path = entity.getContentDir();
        JalroTroHelper.JalroTroPosition position = JalroTroConstant.getPositionForMaterial(categoryId, subCategoryId);
        if (position == JalroTroHelper.JalroTroPosition.MOUTH && AppConfig.retryLimit == 11) {
            notifyJalroTroPosition(JalroTroHelper.JalroTroPosition.MOUTH);
        }
        applyMaterialPath(position, path);
    }

    /**
     * Forwarded to the callback's applyRaceSkin; nothing happens without a callback.
     */
    public void notifyJalroTroPosition(JalroTroHelper.JalroTroPosition position) {
        if (callback != null) {
            callback.applyRaceSkin(position);
        }
    }


    /**
     * Sends a reload command for the position to the camera activity. It then removes the stored
     * setting keyed by the material id mapped from the position's type id; the removal runs even
     * when no activity is attached.
     */
    public void applyJalroTroPosition(JalroTroHelper.JalroTroPosition position) {
        if (cameraActivity != null) {
            String command = JalroTroHelper.buildReloadCommand(position);
            cameraActivity.applyJalroTroPosition(position, command);
        }
        JalroTroConstant.removePositionSetting(JalroTroConstant.getMaterialIdForPosition(position.getTypeId()) + "");
    }

    /**
     * Builds a command from the position and the material's content directory and sends it through
     * applyJalroTroAction with a null first argument.
     */
    public void applyMaterialPath(JalroTroHelper.JalroTroPosition position, String path) {
        if (cameraActivity != null) {
            String command = JalroTroHelper.buildReloadPathCommand(position, path);
            cameraActivity.applyJalroTroAction(null, position, command);
        }
    }
    /**
     * Takes the same route as applyJalroTroPosition, but with a restore command and without
     * removing any stored setting.
     */
    public void clearJalroTroPosition(JalroTroHelper.JalroTroPosition position) {
        if (cameraActivity != null) {
            String command = JalroTroHelper.buildRestoreCommand(position);
            cameraActivity.applyJalroTroPosition(position, command);
        }
    }

    public void setCallback(JalroTroMaterialFragment list) {
        this.callback = list;
    }

    /**
     * Tells the callback which category this page shows, using the id read in onCreate.
     */
    public void notifyCategorySelected() {
        if (callback != null) {
            callback.notifyCategoryChanged(categoryId);
        }
    }

    @Override
    public @Nullable
    GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity data, int visibleItemCount) {
        materialSelector = new JalroTroSelectorFragment(this, data, visibleItemCount);
        return materialSelector;
    }

    /**
     * A material is tried only while the fragment is user-visible, using the material's own
     * subcategory id; applyMaterial returns true in both cases. Selection is left as a no-op.
     */
    @Override
    public @NonNull MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                if (getUserVisibleHint()) {
                    long subCategoryId = material.getSubCategoryId();
                    onMaterialTried(material, subCategoryId);
                }
                return true;
            }
            @Override
            public void onMaterialSelected(MaterialEntity material) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves cameraActivity null, so the material commands do nothing.
        if (context instanceof ActivityCamera) {
            cameraActivity = (ActivityCamera) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getLong("param1");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_camera__fragment_meng_face_page_selector, container, false);
        setupRecyclerView(view);
        return view;
    }

    /**
     * Sets up the selector for one flat list. The refresh, remove and insert callbacks pass
     * position 0 to the base whatever position arrives, subcategory data is narrowed and sorted
     * here, and the lookup of a material's subcategory returns -1.
     */
    @Override
    public @NonNull
    MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {
            @Override
            public boolean isMaterialSelectable(@Nullable MaterialEntity material) {
                return super.isMaterialSelectable(material);
            }

            @Override
            public void onSingleMaterialRefreshed(long categoryId, int position, int dataCount, @NonNull MaterialEntity material) {
                super.onSingleMaterialRefreshed(categoryId, 0, dataCount, material);
            }

            // After the base handles the count, a stored flag records that new material exists.
            // When both the callback and its own callback are present, a delayed red-point check
            // is requested.
            @Override
            public void onNewCountChanged(Category category, int newCount) {
                super.onNewCountChanged(category, newCount);
                PreferenceUtils.putBoolean3(JalroTroMaterialSelectorFragment.this.getHostActivity(), "KEY_MATERIAL_HASNEW", true);
                if (callback != null && callback.getCallback() != null)
                    callback.getCallback().checkRedPointDelayed();
            }

            @Override
            public void onMaterialRemoved(long categoryId, int position, int dataCount, @NonNull MaterialEntity entity) {
                super.onMaterialRemoved(categoryId, 0, dataCount, entity);
            }

            @Override
            public void onDataLoaded(boolean self) {

            }

            // A null list is rejected with false. When the incoming category is the skin feature
            // category, every subcategory's materials are cached in JalroTroConstant. Only data
            // for this fragment's categoryId is kept: it is sorted into subCategories, and that
            // shared list, not the input, goes to the base; any other category returns false.
            @Override
            public boolean onCategoryDataChanged(boolean self, long categoryId, List<SubCategoryEntity> List) {
                if (List == null) {
                    return false;
                }
                // The copy keeps iteration and sorting away from the caller's list.
                List<SubCategoryEntity> categories = new ArrayList<SubCategoryEntity>(List);
                for (SubCategoryEntity category : categories) {
                    if (categoryId == Category.JALROTRO_FEATURE_SKIN.getCategoryId()) {
                        JalroTroConstant.cacheSubCategoryMaterials(category.getMaterials());
                    }
                }
                if (categoryId == JalroTroMaterialSelectorFragment.this.categoryId) {
                    updateSubCategories(categories);
                    return super.onCategoryDataChanged(self, categoryId, subCategories);
                } else {
                    return false;
                }
            }

            // Clearing and refilling happen inside one synchronized block on subCategories. The
            // sort runs on a separate copy, so the input keeps its order.
            private void updateSubCategories(List<SubCategoryEntity> input) {
                synchronized (subCategories) {
                    JalroTroMaterialSelectorFragment.this.subCategories.clear();
                    List<SubCategoryEntity> propertyList = new ArrayList<>(input);
                    MaterialSorter.sort(propertyList);
                    JalroTroMaterialSelectorFragment.this.subCategories.addAll(propertyList);
                }
            }

            @Override
            public void onMaterialDownloaded(long materialId, MaterialEntity materialEntity) {
                super.onMaterialDownloaded(materialId, materialEntity);
            }

            // Ignores the given data and passes on the sorted list kept by onCategoryDataChanged.
            @Override
            public void onSubCategoriesPrepared(List<SubCategoryEntity> data) {
                super.onSubCategoriesPrepared(JalroTroMaterialSelectorFragment.this.subCategories);
            }

            // Returns the first entry of the sorted list; when the list is empty, the suit
            // category's default subcategory id is used instead.
            @Override
            public long getDefaultSubCategoryId() {
                if (JalroTroMaterialSelectorFragment.this.subCategories.size() > 0) {
                    return JalroTroMaterialSelectorFragment.this.subCategories.get(0).getSubCategoryId();
                }
                return Category.JALROTRO_MATERIAL_SUIT.getDefaultSubCategoryId();
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean switchFromInitSelection) {
                return super.switchCategory(category, switchFromInitSelection);
            }

            @Override
            public void onMaterialInserted(long categoryId, int position, int dataCount, MaterialEntity entity) {
                super.onMaterialInserted(categoryId, 0, dataCount, entity);
            }

            @Override
            public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int state, SubCategoryEntity newSubCategory) {
                super.onSubCategoryNewStateChanged(categoryId, subCategoryId, state, newSubCategory);
            }

            // Returns -1 for every material id.
            @Override
            public long findSubCategoryIdFor(long materialId) {
                return -1;
            }

            // Neither reselecting nor scrolling happens on select.
            @Override
            public boolean shouldReselect() {
                return false;
            }

            @Override
            public boolean shouldScrollOnSelect() {
                return false;
            }

            @Override
            public int getVisibleItemCount() {
                return 8;
            }
        };
    }

    @Override
    public @Nullable
    SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> data, int visibleItemCount) {
        return new SubCategoryListAdapter(data, visibleItemCount);
    }

    /**
     * Returns the "param1" argument, which newInstance sets to the category id.
     */
    @Override
    public long getCurrentTime() {
        return getArguments().getLong("param1");
    }

    /**
     * Always returns 0.
     */
    @Override
    public long refresh() {
        return 0;
    }
}
