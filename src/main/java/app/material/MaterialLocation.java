package app.material;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * Where a material stands in a category: the position of its sub category (-1 until known), its
 * position in that sub category's list, and the material found there.
 */
public class MaterialLocation {

    public int subCategoryPosition;
    public int materialPosition;
    public MaterialEntity material;

    public MaterialLocation(int subCategoryPosition, int materialPosition, MaterialEntity material) {
        this.subCategoryPosition = subCategoryPosition;
        this.materialPosition = materialPosition;
        this.material = material;
    }
}
