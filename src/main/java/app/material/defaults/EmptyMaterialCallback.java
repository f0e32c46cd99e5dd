/*
 * Implements MaterialActionListener with empty bodies, so applying a material and header, footer
 * or more events for a category are all accepted and ignored wherever a listener is required.
 */
package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

public class EmptyMaterialCallback implements BaseMaterialFragment.MaterialActionListener {
    @Override
    public void onMaterialApply(MaterialEntity material) {

    }

    @Override
    public void onCategoryHeader(Category category) {

    }

    @Override
    public void onCategoryFooter(Category category) {

    }

    @Override
    public void onCategoryMore(Category category) {

    }
}
