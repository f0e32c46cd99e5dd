package navigation;

/**
 * Where a material screen is sent: a category and, optionally, materials in it to select.
 */
public class MaterialNavigation {
    public long categoryId;
    public long[] materialIds;
}
