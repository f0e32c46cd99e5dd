/*
 * Shows one sub-category's materials in a four-column grid. newInstance puts the entity in a field
 * and its ids in the arguments. Only the arguments survive re-creation: materials() then gives an
 * empty list, while getSelectedSubCategoryId falls back to the stored id. The selection is held as
 * one material id. Selection and page calls rebind the whole grid. Scrolling to a pick happens
 * only while the page is marked as shown. The static recorder stores a last-used time through
 * MaterialDataControl.
 */
package app.materials.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.material.MaterialDataControl;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.util.Collections;
import java.util.List;

/**
 * The page of one sub-category in the sticker pager (SubCategoryPager): shows the sub-category's
 * materials, keeps the selected one and records the stickers used from it.
 */
public class FragmentStickerPager extends Fragment {

    private static final String ARG_SUB_CATEGORY_ID = "arg_key_sub_category_id";
    private static final String ARG_CATEGORY_ID = "arg_key_category_id";

    private SubCategoryEntity subCategory;
    /**
     * -1 means no selection. Binding compares each material id with this value.
     */
    private long selectedMaterialId = -1;
    /**
     * Set by onPageShown and onPageHidden; it decides only whether selectMaterial scrolls.
     */
    private boolean shown;
    /**
     * Null until onCreateView runs, which is why scrollToMaterial checks it.
     */
    private RecyclerView recyclerView;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                    };
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    // The list is read through materials() on each bind, so the rows follow the
                    // entity's current list after a notify.
                    MaterialEntity material = materials().get(position);
                    holder.itemView.setSelected(material.getMaterialId() == selectedMaterialId);
                    ((TextView) holder.itemView).setText(String.valueOf(material.getMaterialId()));
                }

                @Override
                public int getItemCount() {
                    // The count is 0 when there is no sub-category or it has no list.
                    return materials().size();
                }
            };

    public static FragmentStickerPager newInstance(SubCategoryEntity entity, long categoryId) {
        FragmentStickerPager fragment = new FragmentStickerPager();
        // Held only in the field and not in the bundle.
        fragment.subCategory = entity;
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_SUB_CATEGORY_ID, entity.getSubCategoryId());
        bundle.putLong(ARG_CATEGORY_ID, categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private List<MaterialEntity> materials() {
        if (subCategory == null || subCategory.getMaterials() == null) return Collections.emptyList();
        return subCategory.getMaterials();
    }

    public void onPageShown() {
        shown = true;
        // Rebinds the rows when the page becomes visible.
        adapter.notifyDataSetChanged();
    }

    public void onPageHidden() {
        // Does not rebind the rows; it only stops later selections from scrolling.
        shown = false;
    }

    public void resetSelection() {
        selectedMaterialId = -1;
        adapter.notifyDataSetChanged();
    }

    /** The sub-category of this page, or -1 before it has one. */
    public long getSelectedSubCategoryId() {
        if (subCategory != null) return subCategory.getSubCategoryId();
        // Falls back to the argument, or to -1 when there are no arguments or the key is absent.
        return getArguments() == null ? -1 : getArguments().getLong(ARG_SUB_CATEGORY_ID, -1);
    }

    public void scrollToMaterial(long materialId) {
        List<MaterialEntity> list = materials();
        // Scrolls to the first matching position; an id that is not found leaves the scroll
        // unchanged.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMaterialId() == materialId) {
                if (recyclerView != null) recyclerView.scrollToPosition(i);
                return;
            }
        }
    }

    /** A material of the page was unlocked or locked: rebind the items. */
    public void onUnlockStateChanged() {
        adapter.notifyDataSetChanged();
    }

    /** Selects the last of materialIds when they belong to this page, else clears the selection. */
    public void onSelectionChanged(long subCategoryId, long[] materialIds) {
        // With this page's id and ids {5, 9}, material 9 is selected. Another sub-category, null
        // or an empty array clears the selection.
        if (subCategoryId == getSelectedSubCategoryId() && materialIds != null && materialIds.length > 0) {
            selectMaterial(materialIds[materialIds.length - 1]);
        } else {
            resetSelection();
        }
    }

    public void selectMaterial(long materialId) {
        selectedMaterialId = materialId;
        adapter.notifyDataSetChanged();
        // While hidden, the id is still stored and rows rebound, but no scroll is made.
        if (shown) scrollToMaterial(materialId);
    }

    /** Stores the time the sticker was used, so the recent list orders it first. */
    public static void recordTextEntityUsed(TextEntity entity) {
        // The time is the wall clock in milliseconds.
        MaterialDataControl.updateLastUsedTime(entity.getMaterialId(), System.currentTimeMillis());
    }

    public void addTextEntityToHistory(TextEntity entity) {
        recordTextEntityUsed(entity);
    }
}
