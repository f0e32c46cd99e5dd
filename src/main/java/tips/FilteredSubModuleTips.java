/*
 * Submodule tip whose shouldShow excludes one submodule id, chosen by AdConfig's mode: 606 for
 * mode 1, 605 for mode 2, 6090 for mode 3 and 604 for any other mode. Every branch also requires
 * the base shouldShow.
 */
package tips;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.tips.entity.MTTipsTable;

import app.abtest.AdConfig;

public class FilteredSubModuleTips extends SubModuleTips {
    public FilteredSubModuleTips(@NonNull ViewGroup container, MTTipsTable[] tables) {
        super(container, tables);
    }

    @Override
    protected boolean shouldShow() {
        // 按配置模式屏蔽对应模块的Tips
        switch (AdConfig.config.getMode()) {
            case 1:
                return getModuleId() != 606 && super.shouldShow();
            case 2:
                return getModuleId() != 605 && super.shouldShow();
            case 3:
                return getModuleId() != 6090 && super.shouldShow();
            default:
                return getModuleId() != 604 && super.shouldShow();

        }
    }
}
