package app.body;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.modularbeautify.R;

import java.util.List;

import app.selector.data.SelectableViewHolder;
import app.utils.VipChecker;

/**
 * The abdomen screen's material list: a thumbnail and name per material, marked while it still
 * needs downloading for a non-VIP user. Clicks go through MaterialItemListener, which holds such a
 * material back as pending until its download.
 */
class MaterialAdapter extends GroupedMaterialAdapter<MaterialAdapter.ItemHolder> {
    final AbdomenFragment fragment;
    MaterialEntity pendingEntity;
    View pendingView;
    int pendingPosition = -1;
    long selectedMaterialId;
    private final View.OnClickListener itemClickListener;

    MaterialAdapter(AbdomenFragment fragment, List<SubCategoryEntity> subCategories, int defaultMaterialId) {
        super(subCategories, defaultMaterialId);
        this.fragment = fragment;
        itemClickListener = new MaterialItemListener(this, fragment);
    }

    MaterialAdapter(AbdomenFragment fragment, SubCategoryEntity subCategory, int defaultMaterialId) {
        super(subCategory, defaultMaterialId);
        this.fragment = fragment;
        itemClickListener = new MaterialItemListener(this, fragment);
    }

    /** Positions before the first material. */
    int getHeaderCount() {
        return getMaterialStart();
    }

    List<MaterialEntity> getMaterials() {
        return getItems();
    }

    /** Selects the material with the id; an id not in the list (0 for none) clears the selection. */
    void selectMaterial(long materialId) {
        selectedMaterialId = materialId;
        int index = indexOfMaterial(getItems(), materialId, false);
        if (index >= 0) {
            selectPosition(index + getMaterialStart(), true);
        } else {
            clearSelection(true);
        }
    }

    /** After a click went through: nothing is pending any more. */
    void onSelectionChanged() {
        pendingEntity = null;
        pendingView = null;
        pendingPosition = -1;
    }

    /** Redraws the download marks (after the VIP state or a download changed). */
    void refreshLockState() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = View.inflate(parent.getContext(), R.layout.meitu_makeup__material_item, null);
        ItemHolder holder = new ItemHolder(item, itemClickListener);
        holder.thumbView = item.findViewById(R.id.iv_frame_icon);
        holder.nameText = item.findViewById(R.id.view_tv);
        holder.lockMark = item.findViewById(R.id.iv_download_available);
        item.findViewById(R.id.material_none).setVisibility(View.GONE);
        item.findViewById(R.id.download_progress_view).setVisibility(View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int index = position - getMaterialStart();
        if (index < 0 || index >= getItems().size()) {
            return;
        }
        MaterialEntity material = getItems().get(index);
        holder.nameText.setText(material.getMaterialName());
        holder.lockMark.setVisibility(!VipChecker.isVip() && material.isOnline() && material.getDownloadStatus() != 2
                ? View.VISIBLE : View.GONE);
        fragment.displayThumbnail(holder.thumbView, material, null);
    }

    static class ItemHolder extends SelectableViewHolder {
        ImageView thumbView;
        TextView nameText;
        ImageView lockMark;

        ItemHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }
}
