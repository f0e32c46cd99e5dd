package am;

/**
 * A screen part that can take materials that a redirect asks for.
 */
public interface MaterialSelectionCallback {

    /**
     * @param subCategoryId a sub category (or module) to open, 0 or less for none
     * @param materialIds   the materials to select, or null
     * @return true when it took them
     */
    boolean canHandleMaterials(long subCategoryId, long[] materialIds);
}
