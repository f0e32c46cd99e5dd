package app.material.defaults;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import bm.MaterialClickListener;

/**
 * Clicks are always enabled and every material can be applied. Selecting, applying and feedback do
 * nothing unless a subclass overrides them.
 */
public abstract class DefaultMaterialFilter implements MaterialClickListener {
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean canApply() {
        return true;
    }

    @Override
    public boolean applyMaterial(MaterialEntity material) {
        return true;
    }

    @Override
    public void onMaterialSelected(MaterialEntity material) {
    }

    @Override
    public void onMaterialApplied(MaterialEntity material) {
    }

    @Override
    public void feedbackMaterial(MaterialEntity material) {
    }
}
