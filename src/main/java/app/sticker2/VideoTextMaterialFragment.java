/*
 * Shows text-template materials in a three-column grid with no sub-category list, on top of
 * BaseMaterialFragment's loading and selection. newInstance packs the options into arguments, and
 * onCreate reads the initial sub-category id back into a field that is sent with every selection
 * to the TextEntityCallback. Selections reach the callback through ItemListener and through the
 * applyMaterial filter. The filter skips an entity that is already the callback's current one, and
 * it calls markUsed, which clears the new flag and records the use on a background thread. A
 * main-thread event handler keeps the grid's selection in step with the sticker being edited.
 */
package app.sticker2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.async.BackgroundExecutor;
import org.greenrobot.eventbus.Subscribe;
import app.material.defaults.DefaultMaterialFilter;
import app.material.login.MaterialLoginDialog;
import app.material.MaterialDataControl;
import app.material2.VideoStickerHolder;
import utils.NetworkUtils;
import bm.MaterialClickListener;
import app.selector.data.SelectableAdapter;
import display.DensityUtils;
import com.renvozo.account.AccountEvent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.bean.VideoSticker;
import com.renvozo.videoedit.edit.widget.SpaceItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class VideoTextMaterialFragment extends BaseMaterialFragment {

    /**
     * Assigned in initViews; made visible only by showNetworkError.
     */
    private View networkErrorView;

    /**
     * Package-private so ItemListener can read it; while null, no selection is reported.
     */
    TextEntityCallback callback;

    /**
     * One instance is shared by the adapter from createMaterialAdapter and by account-event
     * selection refreshes.
     */
    private ClickListener itemListener = new ItemListener(this);

    /**
     * Stays 0 when the fragment has no arguments.
     */
    long initialSubCategoryId;


    private void initViews(View mScrollView) {
        networkErrorView = mScrollView.findViewById(R.id.fl_network_error);

        RecyclerView recyclerWatermark = mScrollView.findViewById(R.id.recycler_effect);
        // ItemListener.isClickEnabled reads this recycler to turn a tapped view into an adapter
        // position.
        panelAnimator.materialRecycler = recyclerWatermark;

        recyclerWatermark.setLayoutManager(new GridLayoutManager(getHostActivity(), 3));
        // The 12dp gap is converted to pixels for the current screen density.
        recyclerWatermark.addItemDecoration(new SpaceItemDecoration(DensityUtils.dp2px(12f)));
    }

    private void showNetworkError() {
        ViewAnimUtils.setVisible(networkErrorView);
    }

    /**
     * Static and touches only persistent material data by id, so it can run on BackgroundExecutor
     * without the fragment.
     */
    private static void reportMaterialUsed(final TextEntity textEntity) {
        MaterialDataControl.markMaterialsNotNew(textEntity.getMaterialId());
        MaterialDataControl.markMaterialUsed(textEntity.getMaterialId());
    }

    /**
     * 构造一个简单的文字模板素材 Fragment
     *
     * @param category        所属类别
     * @param selectedId      选中的素材id
     */
    public static VideoTextMaterialFragment newInstance(Category category, Long selectedId) {
        //Fragment创建以及传参
        VideoTextMaterialFragment mMaterialFragment = new VideoTextMaterialFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_key_animate_materials_prepared", false);
        //设置子模块id
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.VIDEO_EDIT_TEXT.getSubModuleId());
        // 不显示左侧分类
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        //初始化传参文字模板默认子分类ID
        bundle.putLong("arg_key_initial_selected_subcategory_id", category.getDefaultSubCategoryId());
        // 非WiFi下不需要自动下载
        bundle.putBoolean("arg_key_download_on_non_wifi", false);
        //选中的素材id
        if (selectedId != null) {
            // Put only when selectedId is non-null, because auto-unboxing a null Long here would
            // throw a NullPointerException.
            bundle.putLong("arg_key_initial_selected_material_id", selectedId);
        }

        mMaterialFragment.setArguments(bundle);
        return mMaterialFragment;
    }

    /**
     * Acts only on material types 0, 1 and 2, and only while the entity is flagged new. The
     * in-memory flags flip first, on the caller's thread, so a repeated call returns early and the
     * report is queued only once. For example, a new type-1 entity is flipped and reported, while
     * a type-3 entity is left untouched.
     */
    final void markUsed(final TextEntity textEntity) {

        if ((textEntity.getMaterialType() == 2
                || textEntity.getMaterialType() == 0
                || textEntity.getMaterialType() == 1)
                && textEntity.isMelteNorNew()) {
            textEntity.setMelteNorNew(false);
            textEntity.setHasUsed(true);
            //异步线程标记已使用
            BackgroundExecutor.execute(() -> reportMaterialUsed(textEntity));
        }
    }


    @Override
    protected void onAccountEvent(MaterialEntity material, AccountEvent event) {
        // The base handling runs before the selection refresh.
        super.onAccountEvent(material,event);
        if (event == null) {
            return;
        }
        if (event.getType() == 0
                ||event.getType() == 4) {     //刷新素材被选中状态
            GroupedMaterialAdapter adapter = panelAnimator.materialAdapter;
            if (adapter != null) {
                // Passes the same listener that the adapter was built with.
                MaterialLoginDialog.refreshSelection(adapter, event, itemListener);
            }
        }
    }

    @Override
    public void onLoadError(int error) {
        super.onLoadError(error);
        // Only error code 4 with no network shows the error view; any other error gets only the
        // base handling.
        if (error == 4
                && !NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            // The visibility change is posted to the UI thread.
            runOnUiThread(this::showNetworkError);
        }
    }

    @Override
    public boolean onCategoryDataChanged(boolean repositionTabAtLast, long lastPositionMaterialId, List<SubCategoryEntity> subCategoryEntities) {
        return super.onCategoryDataChanged(repositionTabAtLast, lastPositionMaterialId, subCategoryEntities);
    }

    public void setCallback(TextEntityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDataLoaded(boolean isFirstRun) {
        super.onDataLoaded(isFirstRun);
        PugLog.recordLevel1("VideoTextMaterialFragment", "isFirstRun:" + isFirstRun);
    }

    //用于显示主体内容的 GroupedMaterialAdapter, 派生类可以重写之, 以提供客制需求
    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory,
                                                @SuppressWarnings("SameParameterValue") int spanCount) {
        // Built with itemListener, so taps on grid items go to ItemListener.
        return new StickerMaterialAdapter(subCategory, spanCount, getHostActivity(), itemListener);
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {

            @Override
            public boolean applyMaterial(MaterialEntity entity) {
                // Returns true in every case. If the callback's current entity has material id 5
                // and the tapped entity also has id 5, nothing is reported or marked; if the
                // tapped entity has id 7, the callback is told (when arguments exist) and markUsed
                // runs.
                if (callback != null && entity != null) {
                    if (callback.getCurrentTextEntity() == null || callback.getCurrentTextEntity().getMaterialId() != entity.getMaterialId()) {
                        if (getArguments() != null) {
                            callback.onTextEntitySelected(initialSubCategoryId, (TextEntity) entity);
                        }

                        markUsed((TextEntity) entity);
                    }
                }
                return true;
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //给Fragment中初始化传入参数
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when the key is absent.
            initialSubCategoryId = args.getLong("arg_key_initial_selected_subcategory_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container.
        View view = inflater.inflate(R.layout.meitu_word__videoedit, container, false);
        initViews(view);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoStickerHolder eventParam) {
        VideoSticker videoSticker = eventParam.getSticker();
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        // A null sticker means none is being edited, so any highlighted item is cleared.
        if (videoSticker == null) {

            if (adapter == null) {
                return;
            }
            adapter.clearSelection(true);

        } else {
            MaterialEntity entity = videoSticker.getTextEntity();
            if (entity == null) {
                return;
            }
            if (adapter == null) {
                return;
            }
            // The index is looked up by material id, so another entity instance with the same id
            // still matches.
            int position = GroupedMaterialAdapter.indexOfMaterial(adapter.getItems(), entity.getMaterialId(), false);
            // A result of -37 clears the selection instead of selecting a position.
            if (position != -37) {
                adapter.selectPosition(position, true
                );
            } else {
                adapter.clearSelection(true);
            }
        }
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> data, int activatedTabIndex) {
        // No sub-category adapter, which agrees with newInstance turning the sub-category list UI
        // off.
        return null;
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The default sub-category is always VIDEO_TEXT_NORMAL and selecting never scrolls.
        // findSubCategoryIdFor returns -1 for every material id.
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                return Category.VIDEO_TEXT_NORMAL.getCategoryId();
            }

            @Override
            public boolean shouldScrollOnSelect() {
                return false;
            }

            @Override
            public long findSubCategoryIdFor(long material_id) {
                return -1;
            }
        };
    }
}
