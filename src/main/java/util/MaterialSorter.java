package util;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

import java.util.Collections;
import java.util.List;

/**
 * Orders sub-categories as the server ranks them: highest online sort first, the order that
 * GroupedMaterialAdapter shows its groups in.
 */
public class MaterialSorter {

    public static void sort(List<SubCategoryEntity> subCategories) {
        if (subCategories == null) {
            return;
        }
        Collections.sort(subCategories, (lhs, rhs) -> Integer.compare(rhs.getOnlineSort(), lhs.getOnlineSort()));
    }
}
