package app.peltanix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;

import java.util.List;

import app.jalrotro.fragment.JalroTroMaterialSelectorFragment;
import app.selector.data.SelectableViewHolder;

/**
 * The material grid of one cute-photo face page (skin, eyes, mouth ...): thumbnails of the page's
 * materials, the selected one marked; a tap goes through JalroTroSelectorListener, which tries the
 * material on the face or resets the part.
 */
public class JalroTroSelectorFragment extends GroupedMaterialAdapter<SelectableViewHolder> {
    /** The page that owns this grid and applies what is picked. */
    public final JalroTroMaterialSelectorFragment materialSelector;
    private final JalroTroSelectorListener clickListener;

    public JalroTroSelectorFragment(JalroTroMaterialSelectorFragment materialSelector, List<SubCategoryEntity> subCategories, int previewSize) {
        super(subCategories, previewSize);
        this.materialSelector = materialSelector;
        clickListener = new JalroTroSelectorListener(this, materialSelector);
    }

    public JalroTroSelectorFragment(JalroTroMaterialSelectorFragment materialSelector, SubCategoryEntity subCategory, int previewSize) {
        super(subCategory, previewSize);
        this.materialSelector = materialSelector;
        clickListener = new JalroTroSelectorListener(this, materialSelector);
    }

    public List<MaterialEntity> getMaterials() {
        return getItems();
    }

    public int getHeaderCount() {
        return getMaterialStart();
    }

    /** Marks the given material of the sub-category as the selected one. */
    public void selectMaterial(long subCategoryId, long materialId, boolean notify) {
        List<MaterialEntity> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            MaterialEntity item = items.get(i);
            if (item.getSubCategoryId() == subCategoryId && item.getMaterialId() == materialId) {
                selectPosition(getMaterialStart() + i, notify);
                return;
            }
        }
    }

    /** Marks the sub-category's first material (its default) as the selected one. */
    public void selectSubCategory(long subCategoryId, boolean notify) {
        List<MaterialEntity> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSubCategoryId() == subCategoryId) {
                selectPosition(getMaterialStart() + i, notify);
                return;
            }
        }
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_camera__meng_material_item, parent, false);
        return new SelectableViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int index = position - getMaterialStart();
        List<MaterialEntity> items = getItems();
        if (index < 0 || index >= items.size()) {
            return;
        }
        ImageView thumb = holder.itemView.findViewById(R.id.iv_material_thumb);
        materialSelector.displayThumbnail(thumb, items.get(index), null);
    }
}
