/*
 * Default tip keyed by the bean's submodule id. It starts unsuppressed, is persistent, and is
 * anchored at the target's horizontal centre, 30% of the way down. It also lets a click handler
 * add the bean's category id to an Intent when the clicked view is this tip's target.
 */
package tips;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.renvozo.tips.entity.MTTipsBean;
import com.renvozo.tips.entity.MTTipsTable;

import stats.StatsCollector;

public class SubModuleTips extends BaseTips {
    public SubModuleTips(@NonNull ViewGroup container, MTTipsTable[] tables) {
        super(container, tables);
    }

    @Override
    protected float[] getAnchorRatio() {
        return new float[]{0.5f, 0.3f};
    }

    @Override
    protected long getModuleId() {
        return StatsCollector.getTipsBean() != null ? StatsCollector.getTipsBean().getSubModuleId() : 0L;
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

    public MTTipsBean getTipsBean() {
        return StatsCollector.getTipsBean();
    }

    /**
     * 点击Tips所依赖的控件时，把二级功能ID放入Intent
     */
    public void attachCategoryExtra(@IdRes int viewId, @NonNull Intent intent) {
        if (tables == null) {
            return;
        }

        // The id is read from the bean at call time, so it follows whichever tip is current.
        long moduleId = getModuleId();

        int tipsViewId = 0;

        // As in findViews, the last matching table wins; with no match, tipsViewId stays 0.
        for (MTTipsTable mtTipsTable : tables) {
            if (mtTipsTable.getId() == moduleId) {
                tipsViewId = mtTipsTable.getViewId();
            }
        }

        // 1.存在Tips展示, 2.点击tips所依赖的控件, 3.二级功能不为空
        if (StatsCollector.hasTips() && viewId == tipsViewId
                && StatsCollector.getTipsBean() != null
                && StatsCollector.getTipsBean().getCategoryId() != 0) {
            intent.putExtra("extra_function_on_category_id", StatsCollector.getTipsBean().getCategoryId());
        }
    }
}
