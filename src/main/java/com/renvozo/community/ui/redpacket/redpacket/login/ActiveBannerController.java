/*
 * Wraps the CommonActiveHelper singleton for an activity promotion. The static checks test whether
 * a bean has a popup image or float info, and createDialog passes straight to the helper's dialog
 * builder. attach and detach manage one floating layout that the helper builds inside a container.
 * The view's dismiss callback calls detach, which removes the view from its parent and clears the
 * field.
 */
package com.renvozo.community.ui.redpacket.redpacket.login;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function1;

import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean;

import kotlin.Unit;

public class ActiveBannerController {

    private ConstraintLayout activeView;

    public static boolean isBeanValid(ActiveCommonBean bean) {
        return CommonActiveHelper.INSTANCE.hasPopupImage(bean);
    }

    public static boolean isBeanAvailable(ActiveCommonBean bean) {
        return CommonActiveHelper.INSTANCE.hasFloatInfo(bean);
    }

    /**
     * Only the side effect matters here; returning null is enough to satisfy the Kotlin function
     * type the helper expects.
     */
    private Unit dismissCallback() {
        detach();
        return null;
    }

    public static DialogFragment createDialog(FragmentActivity activity, ActiveCommonBean bean,
                                              int from, long threadId, @Nullable Function1<Boolean, Unit> result) {
        return CommonActiveHelper.INSTANCE.showActiveDialog(activity, bean, from, threadId, result);
    }

    public void attach(FragmentActivity activity, ConstraintLayout container, ActiveCommonBean bean) {
        activeView = CommonActiveHelper.INSTANCE.buildActiveLayout(activity, container, bean, this::dismissCallback);
    }

    public void detach() {
        if (isAttached()) {
            ((ConstraintLayout) activeView.getParent()).removeView(activeView);
        }
        // Cleared even when the view had no parent, so isAttached stays false until attach runs
        // again.
        activeView = null;
    }

    public boolean isAttached() {
        return activeView != null && activeView.getParent() != null;
    }
}
