package bm;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;

import java.util.List;

/**
 * Makes the adapters of the material selector: the sub category list, the materials of all
 * visible sub categories, and those of one sub category. A null adapter leaves the default.
 */
public interface MaterialEventCallback {

    SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int start);

    GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> subCategories, int start);

    GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int start);
}
