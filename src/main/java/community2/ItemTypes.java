package community2;

/**
 * @decs: 常量
 */
public class ItemTypes {

    /**
     * Item type constants; each value must stay distinct for comparisons.
     */
    public static final int none = 0;

    public static final int four = 4;

    public static final int nine = 9;
    public static final int ten = 10;

    /**
     * The bindable properties of the publish bindings; ids follow the properties' alphabetical
     * order, after none (every property).
     */
    public static final int pageViewModel = four;
    public static final int publishViewModel = nine;
    public static final int topicViewModel = ten;
}
