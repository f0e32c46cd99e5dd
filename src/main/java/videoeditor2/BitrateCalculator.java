package videoeditor2;

import com.renvozo.pushagent.bean.ModelAdaptStrategy;

public class BitrateCalculator {

    //默认码率 单位bit 换算为Mbps为单位
    private static final int DEFAULT_BITRATE = 5 * 1000 * 1000;

    private static final BitrateCalculator INSTANCE = new BitrateCalculator();

    private BitrateCalculator() {
    }

    public static BitrateCalculator getInstance() {
        return INSTANCE;
    }

    /**
     * 根据分辨率和帧率计算推荐码率
     *
     * @param width     the requested video width
     * @param height    the requested video height
     * @param frameRate the requested video frame rate
     * @return the recommended bit rate in bits/second.
     */
    public int calcVideoBitrate(int width, int height, float frameRate) {
        // Using the short and long sides makes portrait and landscape give the same result.
        int shortSize = Math.min(width, height);
        int longSize = Math.max(width, height);
        // Exactly 30 fps counts as the lower rate.
        boolean is30Fps = frameRate <= 30f;
        // Example: 1280x720 at 30 fps reaches the long-side check and gets 6,000,000. Short sides
        // 540–719 get 5 Mbps at any rate, and a long side of 1920 or more with a short side of
        // 720–1079 gets 8 Mbps at any rate.
        if (shortSize >= 1080) {
            return is30Fps ? 8 * 1000 * 1000 : 12 * 1000 * 1000;
        } else if (shortSize < 720) {
            return shortSize < 540 ? (is30Fps ? 3 * 1000 * 1000 : 4 * 1000 * 1000) : DEFAULT_BITRATE;
        } else if (longSize < 1920) {
            return is30Fps ? 6 * 1000 * 1000 : 7500 * 1000;
        }
        return 8 * 1000 * 1000;
    }

    public boolean isNotAdaptable() {
        return !ModelAdaptStrategy.applicableToStrategy(2);
    }

    public int getDefaultBitrate() {
        return DEFAULT_BITRATE;
    }
}
