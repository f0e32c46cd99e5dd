/*
 * Concrete GroupedMaterialAdapter that hands either one subcategory or a list of them, together
 * with a default selected position, to the base constructor. Its onCreateViewHolder returns null
 * for every view type, so it never supplies row views of its own.
 */
package app.material.defaults;

import android.view.ViewGroup;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import app.selector.data.SelectableViewHolder;

import java.util.List;

public class EmptyGroupedMaterialAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {
    public EmptyGroupedMaterialAdapter(SubCategoryEntity subCategory, int defaultSelectedPosition) {
        super(subCategory, defaultSelectedPosition);
    }

    public EmptyGroupedMaterialAdapter(List<SubCategoryEntity> subCategories, int defaultSelectedPosition) {
        super(subCategories, defaultSelectedPosition);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }
}
