package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;

/**
 * Every callback does nothing, so selection and category events from the selector are dropped.
 */
public class EmptyMaterialCallback implements BaseMaterialFragment.MaterialActionListener {
    @Override
    public void onMaterialSelected(MaterialEntity material) {

    }

    @Override
    public void onCategoryOpened(Category category) {

    }

    @Override
    public void onCategoryClosed(Category category) {

    }

    @Override
    public void onCategoryChanged(Category category) {

    }
}
