/*
 * Moves the OK, Cancel, Help and Undo buttons and widens the control bar margin, by changing
 * RelativeLayout parameters in place. The two public entry points first check Build.DEVICE and do
 * nothing on any other device; the adjust methods themselves check no device and can be called
 * directly. Each button is looked up by id under the given root and skipped if it is absent or its
 * parent is not a RelativeLayout, so a layout that lacks some buttons is only partly changed. The
 * changes are relative to the current params, so they assume the layout's original rules and are
 * meant to run once per inflated view.
 */
package com.renvozo.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renvozo.framework.R;

import display.DensityUtils;

/**
 * 按钮布局助手 - 处理 mx2 设备上的按钮布局调整
 */
public class ButtonLayoutHelper {

    /**
     * 在 mx2 设备上调整 OK/Cancel 按钮的布局
     *
     * @param rootView 根布局视图
     */
    public static void applyDeviceLayout(View rootView) {
        // Only OK and Cancel move here; Help and Undo keep their layout unless applyFullLayout is
        // used.
        if (isMx2Device()) {
            adjustOkCancelLayout(rootView);
        }
    }

    /**
     * 在 mx2 设备上调整 OK/Cancel 和 Help/Undo 按钮的布局
     *
     * @param rootView 根布局视图
     */
    public static void applyFullLayout(View rootView) {
        if (isMx2Device()) {
            adjustOkCancelLayout(rootView);
            adjustHelpUndoLayout(rootView);
        }
    }

    /**
     * 检查是否为 mx2 设备
     *
     * @return true 如果当前设备是 mx2
     */
    public static boolean isMx2Device() {
        // Exact, case-sensitive match on the device code name, so any other spelling counts as a
        // different device.
        return Build.DEVICE.equals("mx2");
    }

    /**
     * 调整 OK 和 Cancel 按钮的布局
     *
     * @param rootView 根布局视图
     */
    public static void adjustOkCancelLayout(View rootView) {
        if (rootView == null) {
            return;
        }

        // 调整 OK 按钮位置：取消右对齐，改用左边距
        View btnOk = rootView.findViewById(R.id.btn_ok);
        if (btnOk != null) {
            ViewGroup.LayoutParams params = btnOk.getLayoutParams();
            // Params of any other layout type are left untouched, since the rule and margin fields
            // used below exist only on RelativeLayout.LayoutParams.
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                // Passing 0 as the anchor clears the right-align rule; while that rule is set the
                // left margin would not place the button, so it must go first.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                layoutParams.leftMargin = DensityUtils.dpToPx(355f);
                // The params object was changed in place, so a new layout pass has to be requested
                // for the change to show.
                btnOk.requestLayout();
            }
        }

        // 调整 Cancel 按钮位置：取消左对齐，改用左边距
        View btnCancel = rootView.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            ViewGroup.LayoutParams params = btnCancel.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.leftMargin = DensityUtils.dpToPx(15f);
                btnCancel.requestLayout();
            }
        }
    }

    /**
     * 调整 Help 和 Undo 按钮的布局
     *
     * @param rootView 根布局视图
     */
    public static void adjustHelpUndoLayout(View rootView) {
        if (rootView == null) {
            return;
        }

        // 调整 Help 按钮位置
        View btnHelp = rootView.findViewById(R.id.btn_help);
        if (btnHelp != null) {
            ViewGroup.LayoutParams params = btnHelp.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                // 移除右对齐规则
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                // 设置左边距
                layoutParams.leftMargin = DensityUtils.dpToPx(355f);
                btnHelp.requestLayout();
            }
        }

        // 调整 Undo 按钮位置
        View btnUndo = rootView.findViewById(R.id.btn_undo);
        if (btnUndo != null) {
            ViewGroup.LayoutParams params = btnUndo.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                // 移除 LEFT_OF 规则
                layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                // 移除右边距
                layoutParams.rightMargin = 0;
                // 设置左边距
                layoutParams.leftMargin = DensityUtils.dpToPx(315f);
                btnUndo.requestLayout();
            }
        }
    }

    /**
     * 将控制栏的右边距加倍
     *
     * @param view 根布局视图
     */
    public static void doubleControlBarMargin(View view) {
        if (view == null) {
            return;
        }

        View controlBar = view.findViewById(R.id.control_bar_all);
        if (controlBar != null) {
            ViewGroup.LayoutParams params = controlBar.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                // Doubles whatever margin is set now, so for example 12 px becomes 24 px, and a
                // second call on the same view makes it 48 px.
                layoutParams.rightMargin *= 2;
                controlBar.requestLayout();
            }
        }
    }

}
