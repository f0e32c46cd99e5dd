package bm;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * Hears the material selector's picks: a material selected, applied, or clicked again.
 */
public interface MaterialClickListener {

    /** False while the listener doesn't take picks. */
    boolean isActive();

    void onMaterialSelected(MaterialEntity material);

    void onMaterialApplied(MaterialEntity material);

    /** False while no material may be applied. */
    boolean canApply();

    /** @return true when the material was applied */
    boolean applyMaterial(MaterialEntity material);

    /** A click on a material that can't be applied now. */
    void feedbackMaterial(MaterialEntity material);
}
