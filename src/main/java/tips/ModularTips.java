/*
 * Tip keyed by the bean's modular id (0 without a bean), which starts suppressed and is not
 * persistent. Id 15 gets its own anchor ratio and skips location updates, because isOverlayEnabled
 * is false for it. Id 12 aligns the overlay to the left.
 */
package tips;

import android.view.ViewGroup;

import com.renvozo.tips.entity.MTTipsTable;

import stats.StatsCollector;

public class ModularTips extends BaseTips {
    public ModularTips(ViewGroup container, MTTipsTable[] tables) {
        super(container, tables, true);
    }

    @Override
    protected float[] getAnchorRatio() {
        long moduleId = getModuleId();
        if (moduleId == 15) {
            return new float[]{0.5f, 0.23f};
        }

        return new float[]{0.66f, 0.16f};
    }

    @Override
    protected long getModuleId() {
        return StatsCollector.getTipsBean() != null ? StatsCollector.getTipsBean().getModularId() : 0L;
    }

    @Override
    protected boolean isOverlayEnabled() {
        return StatsCollector.getTipsBean().getModularId() != 15;
    }

    @Override
    protected boolean isAlignedLeft() {
        return getModuleId() == 12;
    }

    @Override
    protected boolean isPersistent() {
        return false;
    }
}
