package app.peltanix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;

import java.util.List;
import java.util.Map;

import app.jalrotro.fragment.JalroTroMaterialSelectorFragment2;
import app.selector.data.SelectableViewHolder;

/**
 * The material grid of a cute-photo dress-up page (suits, hair, clothes, accessories, background).
 * A suit dresses several parts at once, so the adapter keeps one picked material per part
 * (sub-category) and marks every picked one; taps go through JalroTroMenuListener.
 */
public class JalroTroMaterialAdapter extends GroupedMaterialAdapter<SelectableViewHolder> implements MaterialEntityProvider {
    public final JalroTroMaterialSelectorFragment2 selectorFragment;
    final Context context;
    /** A login-only material tapped while logged out; kept until the login dialog ends. */
    MaterialEntity pendingEntity;
    View pendingView;
    int pendingPosition = -1;
    CommonAlertDialog loginDialog;

    private final LongSparseArray<Long> pickedBySubCategory = new LongSparseArray<>();
    private final JalroTroMenuListener clickListener;
    private MaterialEntity currentMaterial;

    public JalroTroMaterialAdapter(JalroTroMaterialSelectorFragment2 selectorFragment, List<SubCategoryEntity> subCategories, int previewSize) {
        super(subCategories, previewSize);
        this.selectorFragment = selectorFragment;
        this.context = selectorFragment.requireActivity();
        clickListener = new JalroTroMenuListener(this, selectorFragment);
    }

    public JalroTroMaterialAdapter(JalroTroMaterialSelectorFragment2 selectorFragment, SubCategoryEntity subCategory, int previewSize) {
        super(subCategory, previewSize);
        this.selectorFragment = selectorFragment;
        this.context = selectorFragment.requireActivity();
        clickListener = new JalroTroMenuListener(this, selectorFragment);
    }

    /** Takes over the parts already dressed (the stored position settings: part -> material). */
    public void initialize() {
        pickedBySubCategory.clear();
        for (Map.Entry<String, String> setting : JalroTroConstant.getPositionSettings().entrySet()) {
            try {
                pickedBySubCategory.put(Long.parseLong(setting.getKey()), Long.parseLong(setting.getValue()));
            } catch (NumberFormatException ignored) {
                // settings that are not part -> material pairs are not selections
            }
        }
    }

    public List<MaterialEntity> getMaterials() {
        return getItems();
    }

    public int getHeaderCount() {
        return getMaterialStart();
    }

    public int getHeaderOffset() {
        return getMaterialStart();
    }

    /** Records the material picked for a part; the last one picked is the current material. */
    public void updateMaterial(long subCategoryId, long materialId, boolean notify) {
        pickedBySubCategory.put(subCategoryId, materialId);
        MaterialEntity material = findMaterial(materialId);
        if (material != null) {
            currentMaterial = material;
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void selectMaterial(long subCategoryId, long materialId, boolean notify) {
        updateMaterial(subCategoryId, materialId, notify);
    }

    /** The part goes back to its default: nothing is picked for it. */
    public void selectSubCategory(long subCategoryId, boolean notify) {
        removeMaterial(subCategoryId, notify);
    }

    /** Drops the pick of a part (sub-category). */
    public void removeMaterial(long subCategoryId, boolean notify) {
        Long materialId = pickedBySubCategory.get(subCategoryId);
        pickedBySubCategory.remove(subCategoryId);
        if (materialId != null && currentMaterial != null && currentMaterial.getMaterialId() == materialId) {
            currentMaterial = null;
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /** Drops every pick of this material, whatever part it was picked for. */
    public void clearSelectionFor(long materialId) {
        for (int i = pickedBySubCategory.size() - 1; i >= 0; i--) {
            if (pickedBySubCategory.valueAt(i) == materialId) {
                pickedBySubCategory.removeAt(i);
            }
        }
        if (currentMaterial != null && currentMaterial.getMaterialId() == materialId) {
            currentMaterial = null;
        }
        notifyDataSetChanged();
    }

    public MaterialEntity getCurrentMaterial() {
        return currentMaterial;
    }

    @Override
    public MaterialEntity getMaterialEntity() {
        return currentMaterial;
    }

    /** The login dialog was cancelled: the tapped login-only material is forgotten. */
    public void handleLoginCancel() {
        pendingEntity = null;
        pendingView = null;
        pendingPosition = -1;
    }

    private boolean isPicked(MaterialEntity material) {
        Long picked = pickedBySubCategory.get(material.getSubCategoryId());
        return picked != null && picked == material.getMaterialId();
    }

    private MaterialEntity findMaterial(long materialId) {
        for (MaterialEntity item : getItems()) {
            if (item.getMaterialId() == materialId) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_camera__meng_material_item, parent, false);
        return new SelectableViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        int index = position - getMaterialStart();
        List<MaterialEntity> items = getItems();
        if (index < 0 || index >= items.size()) {
            return;
        }
        MaterialEntity material = items.get(index);
        ImageView thumb = holder.itemView.findViewById(R.id.iv_material_thumb);
        selectorFragment.displayThumbnail(thumb, material, null);
        holder.itemView.setSelected(isPicked(material));
    }
}
