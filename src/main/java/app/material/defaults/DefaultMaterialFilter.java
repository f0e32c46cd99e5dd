package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import materialclick.MaterialClickListener;

/**
 * Clicks are always enabled and every material is selectable. The click itself does nothing unless
 * a subclass overrides it.
 */
public abstract class DefaultMaterialFilter implements MaterialClickListener {
    @Override
    public boolean isClickEnabled() {
        return true;
    }

    @Override
    public boolean canSelect(MaterialEntity material) {
        return true;
    }

    @Override
    public void onMaterialClicked(MaterialEntity material) {
    }
}
