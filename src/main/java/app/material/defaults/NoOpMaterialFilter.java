package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

/**
 * Answers false for every category and account, so editing, moving and deleting are never allowed.
 */
public class NoOpMaterialFilter implements BaseMaterialFragment.CategoryActionListener {
    @Override
    public boolean canEditCategory(Category category, long accountId) {
        return false;
    }

    @Override
    public boolean canMoveCategory(Category category, long accountId) {
        return false;
    }

    @Override
    public boolean canDeleteCategories(long accountId, Category... categories) {
        return false;
    }
}
