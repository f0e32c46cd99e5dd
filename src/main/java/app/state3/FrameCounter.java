package app.state3;

/**
 * There is one count for the whole process, because the field is static.
 */
public class FrameCounter {
    /** 帧数 */
    private static int count;

    /**
     * 获取帧数
     * @return 帧数
     */
    public static int getCount() {
        return count;
    }

}
