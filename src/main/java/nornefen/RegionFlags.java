package nornefen;

/**
 * flags used to indicate touching details
 *
 */
public class RegionFlags {
    /**
     * One flag per edge; all start as false.
     */
    public boolean touchedTop;
    public boolean touchedBottom;
    public boolean touchedLeft;
    public boolean touchedRight;
}
