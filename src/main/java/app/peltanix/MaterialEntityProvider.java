package app.peltanix;

import android.annotation.SuppressLint;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * Interface for components that supply a material.
 */
@SuppressLint("AbstractClassName")
public interface MaterialEntityProvider {
    /**
     * Get the material of the provider.
     * @return The material of the provider.
     */
    MaterialEntity getMaterialEntity();
}
