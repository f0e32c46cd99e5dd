package stats;

import android.content.Intent;

import com.renvozo.tips.entity.MTTipsBean;

import app.router.model.RedirectInfo;

/**
 * Holds the tips that the app shows now (shared by every tips view) until they are dismissed or
 * the push data is cleared.
 */
public class StatsCollector {
    private static volatile MTTipsBean tipsBean;

    public static MTTipsBean getTipsBean() {
        return tipsBean;
    }

    public static boolean hasTips() {
        return tipsBean != null;
    }

    public static void dismissTips() {
        tipsBean = null;
    }

    /** Drops everything held, as clearing the push data asks. */
    public static void clear() {
        tipsBean = null;
    }

    /** Whether the tips held now are those of the module (19: the video editor). */
    public static boolean isSwitchOn(long modularId) {
        MTTipsBean bean = tipsBean;
        return bean != null && bean.getModularId() == modularId;
    }

    /** Whether the tips held now lead to a function (a template the editor opens by mode). */
    public static boolean isTemplateMode() {
        return getRecord() != null;
    }

    /** The redirect that the tips held now carry, or null. */
    public static RedirectInfo getRecord() {
        MTTipsBean bean = tipsBean;
        return bean != null ? bean.getRedirectInfo() : null;
    }

    /**
     * Puts a redirect's type and materials into a result under the keys the redirect screens read;
     * a type of -1 and no materials are left out.
     */
    public static void attachToIntent(Intent data, int typeId, long[] materialIds) {
        if (typeId != -1) {
            data.putExtra("extra_function_on_type_id", typeId);
        }
        if (materialIds != null && materialIds.length > 0) {
            data.putExtra("extra_function_material_ids", materialIds);
        }
    }
}
