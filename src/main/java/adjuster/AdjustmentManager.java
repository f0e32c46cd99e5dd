package adjuster;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.business.ads.core.bean.ClipAreaBean;

/**
 * The ways an ad's content (key 2 of the views handed in) is fitted into its padding frame (key 1):
 * 1 to the frame's width, 2 to its height, 4 inside it, 5 over all of it, 6 and 7 (a lone video)
 * to its width with the clipped top cut off.
 */
public final class AdjustmentManager {
    private static final AdjustmentManager INSTANCE = new AdjustmentManager();

    /** Fits the content of one ad into its frame. */
    public interface Adjustment {
        void adjust(int uiType, String adPositionId, SparseArray<View> views, ClipAreaBean clipArea);
    }

    private AdjustmentManager() {
    }

    public static AdjustmentManager getInstance() {
        return INSTANCE;
    }

    public Adjustment getAdjustment(final int style) {
        return (uiType, adPositionId, views, clipArea) -> {
            View content = views.get(2);
            View frame = views.get(1);
            if (content == null || !(frame instanceof ViewGroup)) {
                return;
            }
            if (content.getParent() == null) {
                ((ViewGroup) frame).addView(content);
            }
            int contentWidth = content.getLayoutParams() != null ? content.getLayoutParams().width : 0;
            int contentHeight = content.getLayoutParams() != null ? content.getLayoutParams().height : 0;
            int frameWidth = frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight();
            int frameHeight = frame.getHeight() - frame.getPaddingTop() - frame.getPaddingBottom();
            if (contentWidth <= 0 || contentHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) {
                return;
            }
            float scaleX = (float) frameWidth / contentWidth;
            float scaleY = (float) frameHeight / contentHeight;
            float scale;
            switch (style) {
                case 2:
                    scale = scaleY;
                    break;
                case 4:
                    scale = Math.min(scaleX, scaleY);
                    break;
                case 5:
                    scale = Math.max(scaleX, scaleY);
                    break;
                default:
                    scale = scaleX;
                    break;
            }
            content.setPivotX(0);
            content.setPivotY(0);
            content.setScaleX(scale);
            content.setScaleY(scale);
            if ((style == 6 || style == 7) && clipArea != null) {
                content.setTranslationY(-clipArea.top * scale);
            }
        };
    }
}
