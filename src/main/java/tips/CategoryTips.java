/*
 * Tip keyed by the current bean's category id (0 without a bean), anchored at the target's
 * horizontal centre and 40% of the way down. It starts suppressed and always enables the overlay.
 * Because it is persistent, a matching target change always dismisses it. shouldShow becomes false
 * for category ids 2002, 2007, 2008, 2009 and 2010.
 */
package tips;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.tips.entity.MTTipsTable;

import stats.StatsCollector;

public class CategoryTips extends BaseTips {

    public CategoryTips(@NonNull ViewGroup container, MTTipsTable[] tables) {
        super(container, tables, true);
    }

    @Override
    protected float[] getAnchorRatio() {
        return new float[]{0.5f, 0.4f};
    }

    @Override
    public long getModuleId() {
        return StatsCollector.getTipsBean() != null ? StatsCollector.getTipsBean().getCategoryId() : 0L;
    }

    @Override
    protected boolean isOverlayEnabled() {
        return true;
    }

    @Override
    protected boolean isAlignedLeft() {
        return false;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    @Override
    protected boolean shouldShow() {
        boolean isNewhand = getModuleId() == 2002 || getModuleId() == 2007 || getModuleId() == 2010 || getModuleId() == 2008 || getModuleId() == 2009;
        return !isNewhand && super.shouldShow();
    }
}
