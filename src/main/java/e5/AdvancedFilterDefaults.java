package e5;

import androidx.annotation.Nullable;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

import app.camera.settings.CameraSettings;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;

/**
 * The advanced filter that the camera starts with: the one stored in the camera's advanced filter
 * setting, looked up among the materials.
 */
public class AdvancedFilterDefaults {

    /** Null when the stored filter is not among the materials (or is not a camera filter). */
    @Nullable
    public static CameraSticker getCameraInitialAdvancedFilter() {
        AddressableMaterial stored = CameraSettings.meihuaFilter.getValue();
        if (stored == null) {
            return null;
        }
        MaterialEntity entity = MaterialDataControl.queryMaterialEntity(Category.getCategory(stored.pageAddress), stored.dataAddress);
        return entity instanceof CameraSticker ? (CameraSticker) entity : null;
    }
}
