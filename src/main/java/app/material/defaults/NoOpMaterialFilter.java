package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

/**
 * Answers false for every header, footer and more click, so the selector handles none of them itself.
 */
public class NoOpMaterialFilter implements BaseMaterialFragment.CategoryActionListener {
    @Override
    public boolean onFooterClick(Category category, long selectedSubCategoryId) {
        return false;
    }

    @Override
    public boolean onMoreClick(Category category, long selectedSubCategoryId) {
        return false;
    }

    @Override
    public boolean onHeaderClick(long selectedSubCategoryId, Category... categories) {
        return false;
    }
}
