package lifecycle;

/**
 * The detection result of one camera frame: what the processing nodes found (data) and the
 * frame's rotation.
 */
public class TimeLineValue {
    public Object data;
    public int rotation;
}
