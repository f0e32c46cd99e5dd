/*
 * Submodule tip that places the overlay relative to the container rather than the window, and
 * turns shouldShow off for submodule id 118.
 */
package tips;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.tips.entity.MTTipsLocation;
import com.renvozo.tips.entity.MTTipsTable;

public class ContainerOffsetTips extends SubModuleTips {

    public ContainerOffsetTips(@NonNull ViewGroup container, MTTipsTable[] tables) {
        super(container, tables);
    }

    @Override
    protected boolean shouldShow() {
        boolean isSnakePuzzle = (getModuleId() == 118);
        return !isSnakePuzzle && super.shouldShow();
    }

    @Override
    protected MTTipsLocation computeLocation(View view) {
        if (view == null) {
            return null;
        }

        int[] locationInViewTree = new int[2];
        view.getLocationInWindow(locationInViewTree);

        // 计算蒙层箭头在View上的位置
        locationInViewTree[0] += view.getWidth() * getAnchorRatio()[0];
        // 加上用户外部设置的偏移量
        locationInViewTree[1] += view.getHeight() * getAnchorRatio()[1] + verticalOffset;

        // Stays (0, 0) when container is null, which leaves window coordinates. Example: an anchor
        // at window position (140, 222) with the container at (0, 100) gives (140, 122).
        int[] locationInOverlay = new int[2];
        if (container != null) {
            container.getLocationInWindow(locationInOverlay);
        }

        return new MTTipsLocation(locationInViewTree[0] - locationInOverlay[0],
                locationInViewTree[1] - locationInOverlay[1]);
    }
}
