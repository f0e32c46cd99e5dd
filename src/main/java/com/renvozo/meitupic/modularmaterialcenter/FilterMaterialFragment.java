/*
 * Shows the filter sub-categories of a loaded catalog as a one-column card list, and opens a
 * sub-category's material page when its card is tapped. showCategories walks the catalog down to
 * the filter sub-module and category, marks sub-categories that hold new materials, copies them
 * into subCategories, and attaches a new FilterAdapter that reads that same list. A successful
 * download event from EventBus marks the materials of the matching sub-category as downloaded and
 * redraws its card. When enterFrom is 1, the list's scroll state is saved to ViewStateCache when
 * the view is destroyed and restored when it is created again.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryFilter;
import com.renvozo.meitupic.meltenor.selector.ViewStateCache;
import com.renvozo.mtxx.global.config.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import display.DensityUtils;
import event.DownloadStatusEvent;
import frame.GlideRequestsFactory;
import logging.Logger2;

public class FilterMaterialFragment extends Fragment {
    /**
     * One 150 ms cross-fade, shared by every cover image load in the adapter.
     */
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);
    private RecyclerView recyclerView;
    private View unnetworkView;
    private FilterAdapter adapter;
    /**
     * The adapter reads this list for its row count and bindings, and the download event handler
     * reads it too; showCategories changes its contents but never replaces the list object.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();
    /**
     * Copied from the arguments in onCreate, and 0 when absent. It decides whether scroll state is
     * saved and restored, and which extras the click listener puts on the intent.
     */
    private int enterFrom;

    /**
     * Stores enterFrom under the same key that onCreate reads, so the value survives when the
     * system re-creates the fragment.
     */
    public static FilterMaterialFragment newInstance(int enterFrom) {
        FilterMaterialFragment instance = new FilterMaterialFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ENTER_FROM_VALUE_FOR_SHOW", enterFrom);
        instance.setArguments(bundle);
        return instance;
    }

    private void setupViews(View view) {
        recyclerView = view.findViewById(R.id.filter_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new MaterialLayoutHelper.FilterItemDecoration());
        // enterFrom 为 1 时恢复列表滑动位置
        if (enterFrom == 1) {
            SparseArray<Parcelable> parcelableSparseArray = ViewStateCache.states.get("FilterMaterial");
            if (parcelableSparseArray != null) {
                // The restore is posted instead of run inline, so it happens on a later
                // main-thread turn, after onCreateView has returned the root view.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreFilterState(parcelableSparseArray);
                    }
                });
            }
        }
        unnetworkView = view.findViewById(R.id.unnetwork);
    }

    private void restoreFilterState(SparseArray<Parcelable> parcelableSparseArray) {
        // A failed restore is logged instead of thrown, so bad cached state only loses the scroll
        // position.
        try {
            recyclerView.restoreHierarchyState(parcelableSparseArray);
        } catch (Throwable throwable) {
            Logger2.log("MelteNor", throwable);
        }
    }

    /**
     * Builds a new adapter on every call. When the view has not been created yet, recyclerView is
     * null and adapter stays null.
     */
    private void setupAdapter() {
        if (null != recyclerView) {
            adapter = new FilterAdapter(getActivity());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Sets the sub-category's new flag to true as soon as one non-null material is new. A null or
     * empty material list gives false.
     */
    private void markNewMaterials(SubCategoryEntity entity) {
        Boolean result = false;
        List<MaterialEntity> materials = entity.getMaterials();
        if (materials != null) {
            for (int i = 0; i < materials.size(); i++) {
                MaterialEntity material = materials.get(i);
                if (null == material) {
                    continue;
                }
                if (material.isMelteNorNew()) {
                    result = true;
                    break;
                }
            }
        }
        entity.setHasNewMaterial(result);
    }

    /**
     * Returns the sub-categories of the filter category inside the filter sub-module, or null when
     * the catalog lacks either one. The inner break only ends the scan of one module entry, so if
     * several entries hold the filter sub-module, the last one found is used.
     */
    private List<SubCategoryEntity> findFilterSubCategories(ModuleCatalog moduleCatalog) {
        List<ModuleEntry> moduleEntities = moduleCatalog.getModuleEntities();
        SubModuleEntity subModule = null;
        if (moduleEntities != null) {
            for (ModuleEntry moduleEntry : moduleEntities) {
                List<SubModuleEntity> subModules = moduleEntry.getSubModules();
                if (subModules != null) {
                    for (SubModuleEntity subModuleEntity : subModules) {
                        if (subModuleEntity.getSubModuleId() == SubModule.FILTER.getSubModuleId()) {
                            subModule = subModuleEntity;
                            break;
                        }
                    }
                }
            }
        }

        List<CategoryEntity> categories = subModule == null ? null : subModule.getCategories();
        if (null == categories) {
            return null;
        }
        CategoryEntity filterCategory = null;
        for (CategoryEntity category : categories) {
            if (category.getCategoryId() == Category.FILTER.getCategoryId()) {
                filterCategory = category;
                break;
            }
        }
        if (filterCategory == null) {
            return null;
        }
        return filterCategory.getAllCategoryMaterials();
    }

    /**
     * A null catalog is treated as a network failure: the list is hidden and the no-network view
     * is shown. A catalog with no filter sub-categories returns early and leaves the views and the
     * current list unchanged.
     */
    public void showCategories(final ModuleCatalog moduleCatalog) {
        if (null == moduleCatalog) {
            //发生了网络异常
            if (null != recyclerView) {
                recyclerView.setVisibility(View.GONE);
            }
            if (null != unnetworkView) {
                unnetworkView.setVisibility(View.VISIBLE);
            }
            return;
        }

        final List<SubCategoryEntity> entities = findFilterSubCategories(moduleCatalog);
        if (entities == null || entities.size() <= 0) {
            return;
        }
        for (SubCategoryEntity entity : entities) {
            markNewMaterials(entity);
        }
        // Entries replace whatever the list held before, so each call shows only this catalog.
        subCategories.clear();
        subCategories.addAll(entities);

        if (null != recyclerView) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (null != unnetworkView) {
            unnetworkView.setVisibility(View.GONE);
        }
        setupAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && null != data && resultCode == Activity.RESULT_OK) {
            //返回到编辑的入口Activity中
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            enterFrom = bundle.getInt("ENTER_FROM_VALUE_FOR_SHOW", 0);
        }
        // Registration is paired with unregister in onDestroy, so download events keep arriving
        // from onCreate until onDestroy, even while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_material_center__fragment_material_category, container, false);
        // Removes the inflated background so whatever is behind the fragment shows through.
        root.setBackgroundDrawable(null);
        setupViews(root);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // State is saved only when enterFrom is 1, the same case in which setupViews restores it.
        if (recyclerView != null && enterFrom == 1) {
            SparseArray<Parcelable> parcelableSparseArray = new SparseArray<>();
            recyclerView.saveHierarchyState(parcelableSparseArray);
            ViewStateCache.states.put("FilterMaterial", parcelableSparseArray);
        }
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadStatusEvent event) {
        long subCategoryId = event.getSubCategoryId();
        if (event.isSuccess() && subCategories != null) {
            for (int i = 0; i < subCategories.size(); i++) {
                SubCategoryEntity entity = subCategories.get(i);
                if (entity.getSubCategoryId() == subCategoryId) {
                    List<MaterialEntity> materials = entity.getMaterials();
                    if (materials != null) {
                        for (MaterialEntity material : materials) {
                            material.setDownloadStatus(2);
                        }
                    }
                    if(adapter != null) {
                        adapter.notifyItemChanged(i);
                    }
                    break;
                }
            }
            return;
        }
    }

    public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private RoundedCorners corners;
        private int itemHeight;
        private boolean miniProgramEnabled;

        /**
         * Item height keeps a 367:180 width-to-height ratio over the screen width minus the
         * padding on both sides. With a 1080 px screen and 30 px padding, (1080 - 60) / 367 * 180
         * = 500.27, which the cast makes 500. The mini program row is decided once, here, and is
         * on only for a Chinese locale with isWeixinInstalled true.
         */
        public FilterAdapter(Activity mActivity) {
            context = mActivity;
            int padding = BaseApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.meitu_material_center__filter_material_padding);
            itemHeight = (int) ((float) (DensityUtils.getScreenWidth() - padding * 2) / 367f * 180f);
            // A rounded-corner transform with an 8 px radius, applied to every cover image.
            corners = new RoundedCorners(8);
            miniProgramEnabled = LocaleUtils.isChinese() && ShareHelper.isWeixinInstalled(mActivity);
        }

        /**
         * True when every non-null material has status 2. Null entries are skipped, and a null or
         * empty list counts as all downloaded.
         */
        private Boolean isAllDownloaded(SubCategoryEntity entity) {
            Boolean result = true;
            List<MaterialEntity> materials = entity.getMaterials();
            if (materials != null) {
                for (int i = 0; i < materials.size(); i++) {
                    MaterialEntity materialEntity = materials.get(i);
                    if (materialEntity != null && materialEntity.getDownloadStatus() != 2) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        private void setItemHeight(FilterViewHolder holder) {
            // Only existing layout params are resized; a view without them keeps its inflated
            // height.
            if (holder.itemView.getLayoutParams() != null) {
                holder.itemView.getLayoutParams().height = itemHeight;
                holder.itemView.invalidate();
            }
        }

        @Override
        public int getItemCount() {
            //启用时在末尾显示小程序入口
            if (miniProgramEnabled) {
                // The extra row is added only when at least one sub-category exists: 4
                // sub-categories give 5 rows, and 0 give 0.
                return subCategories.size() > 0 ? subCategories.size() + 1 : 0;
            } else {
                return subCategories.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (miniProgramEnabled) {
                // The extra row sits at position subCategories.size() and gets type 3001. Every
                // other row uses the default type, which onCreateViewHolder turns into a filter
                // card.
                return position == subCategories.size() ? 3001 : super.getItemViewType(position);
            }
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The mini program row has nothing to bind. Returning here also stops
            // subCategories.get from being called with a position one past the end.
            if (!(holder instanceof FilterViewHolder)) {
                return;
            }
            FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
            setItemHeight(filterViewHolder);

            SubCategoryEntity subCategoryEntity = subCategories.get(position);
            filterViewHolder.entity = subCategoryEntity;
            GlideRequestsFactory.with(context)
                    .load(subCategoryEntity.getListImageUrl())
                    .placeholder(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                    .error(R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column)
                    .transform(corners)
                    .transition(transitionOptions)
                    .into(filterViewHolder.coverImage);

            // The name and divider show only for simplified or traditional Chinese. Other locales
            // clear the text, which matters because holders are reused across positions.
            Locale locale = LocaleUtils.getLocale();
            if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.TRADITIONAL_CHINESE)) {
                filterViewHolder.nameText.setText(subCategoryEntity.getName());
                filterViewHolder.divider.setVisibility(View.VISIBLE);
            } else {
                filterViewHolder.nameText.setText(null);
                filterViewHolder.divider.setVisibility(View.GONE);
            }

            if (isAllDownloaded(subCategoryEntity)) {
                filterViewHolder.downloadedTip.setVisibility(View.VISIBLE);
            } else {
                filterViewHolder.downloadedTip.setVisibility(View.GONE);
            }
            // Each sub-category is read as a SubCategoryFilter to get its type. Types 2 and 0 show
            // their fixed tags; any other type shows NEW only when markNewMaterials set the new
            // flag. Every branch sets visibility, so a reused holder never keeps an old tag.
            SubCategoryFilter filter = (SubCategoryFilter) subCategoryEntity;
            switch (filter.getType()) {
                case 2:
                    filterViewHolder.tagText.setText(getString(R.string.meitu_material_center__filter_material_time_limited));
                    filterViewHolder.tagText.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    filterViewHolder.tagText.setText(getString(R.string.meitu_material_center__filter_material_recommended));
                    filterViewHolder.tagText.setVisibility(View.VISIBLE);
                    break;
                default:
                    if (subCategoryEntity.hasNewMaterial()) {
                        filterViewHolder.tagText.setText("NEW");
                        filterViewHolder.tagText.setVisibility(View.VISIBLE);
                    } else {
                        filterViewHolder.tagText.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 3001 comes only from the extra row in getItemViewType.
            if (3001 == viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__filter_mini_program_layout, parent, false);
                return new MiniProgramViewHolder(view);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__filter_sub_category_item_layout, parent, false);
            return new FilterViewHolder(view);
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            public ImageView coverImage;
            public TextView nameText;
            public TextView tagText;
            public TextView downloadedTip;
            public View divider;
            /**
             * Set on each bind, so the click listener acts on the sub-category this holder
             * currently shows.
             */
            public SubCategoryEntity entity;

            public FilterViewHolder(View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.filter_cover);
                nameText = itemView.findViewById(R.id.filter_name_cn_tw);
                divider = itemView.findViewById(R.id.divider);
                downloadedTip = itemView.findViewById(R.id.downloaded_tip);
                tagText = itemView.findViewById(R.id.filter_tig);
                itemView.setOnClickListener(new FilterItemClickListener());
            }

            private class FilterItemClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    // A holder clicked before its first bind has no entity and does nothing.
                    if (null == entity) {
                        return;
                    }
                    if (entity.hasNewMaterial()) {
                        //进入子类目时清除新素材标记
                        entity.setHasNewMaterial(false);
                        // Only a NEW tag is hidden; a time-limited or recommended tag stays,
                        // because those tags do not depend on the new flag.
                        if (null != tagText && tagText.getText().equals("NEW")) {
                            tagText.setVisibility(View.GONE);
                        }
                    }
                    Intent intent = new Intent(context, ActivityMaterialsView.class);
                    intent.putExtra("extra_title", entity.getName());
                    intent.putExtra("intent_extra_sub_module_id", SubModule.FILTER.getSubModuleId());
                    intent.putExtra("intent_extra_sub_category_id", entity.getSubCategoryId());
                    // enterFrom 0 sends show type 0 and statistics value 65536; any other value
                    // sends 1 and 65537.
                    if (enterFrom == 0) {
                        intent.putExtra("key_enter_from_value_for_show_type", 0);
                        intent.putExtra("key_enter_from_value_for_statistics", 65536);
                    } else {
                        intent.putExtra("key_enter_from_value_for_show_type", 1);
                        intent.putExtra("key_enter_from_value_for_statistics", 65537);
                    }
                    // Started with request code 123 so that onActivityResult can recognize the
                    // result.
                    startActivityForResult(intent, 123);
                }
            }
        }

        class MiniProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            MiniProgramViewHolder(View itemView) {
                super(itemView);
                // The tip text is parsed as HTML only when the inflated root is itself a TextView.
                if (itemView instanceof TextView) {
                    String text = itemView.getContext().getString(R.string.meitu_material_center__mini_program_tips);
                    ((TextView) itemView).setText(Html.fromHtml(text));
                }
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                ShareHelper.openWeixinOfficialAccount(getActivity());
            }
        }
    }
}
