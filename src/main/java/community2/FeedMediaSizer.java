/*
 * Sizes feed media for display: widths scale with the media ratio, and heights can be reset behind
 * a flag.
 */
package community2;

import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.FeedMedia;

import display.DensityUtils;

/**
 * @decs: 宽高修改
 *
 */
public class FeedMediaSizer {
    public static int maxImageWidth = DensityUtils.getDisplayWidth();
    private static boolean heightResetEnabled = false;

    public static int getMediaDisplayWidth(FeedMedia media) {
        if (media == null) {
            return maxImageWidth;
        }
        float ratio = media.getRatio();
        // The ratio is clamped to between 0.75 and 1.333. With a width of 1080, ratio 2 gives
        // 1440, 0.5 gives 810 and 1 gives 1080; null media get the full width.
        int displayW = (int) (ratio > 4f / 3 ? 4f / 3 * maxImageWidth : (ratio < 3f / 4 ? 3f / 4 * maxImageWidth : ratio * maxImageWidth));
        return displayW;
    }

    public static void resetMediaHeights(FeedBean feedBean){
        if (heightResetEnabled) {
            for (FeedMedia media : feedBean.getMedias()) {
                media.resetImageDisplayHeight();
            }
        }
    }
}
