/*
 * Concrete SubCategoryAdapter over a list of subcategories with a default selected position, both
 * handed to the base constructor. Its onCreateViewHolder returns null for every view type, so it
 * never creates rows itself.
 */
package app.material.defaults;

import android.view.ViewGroup;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import app.selector.data.SelectableViewHolder;

import java.util.List;

public class SubCategoryListAdapter extends SubCategoryAdapter<SelectableViewHolder> {
    public SubCategoryListAdapter(List<SubCategoryEntity> subCategories, int defaultSelectedPosition) {
        super(subCategories, defaultSelectedPosition);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }
}
