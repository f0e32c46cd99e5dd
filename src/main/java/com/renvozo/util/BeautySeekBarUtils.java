/*
 * Positions a PopupWindow just above a SeekBar's thumb and puts a number in its TextView. Each
 * show method repeats the same steps: work out the horizontal offset from progress over max, show
 * the popup or move it if it is already showing, then set the text. They differ only in which
 * number is shown. The three pixel sizes below are computed from dp once, when the class loads.
 * Any exception in these steps is caught and recorded through PugLog, so a failed placement never
 * reaches the caller.
 */
package com.renvozo.util;

import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.TwoDirSeekBar;
import com.renvozo.pug.core.PugLog;
import display.DensityUtils;
import tools.DimensionUtils;

public class BeautySeekBarUtils {

    /**
     * Half of this width is subtracted from every x offset, which moves the popup left by 17dp
     * from the computed thumb position.
     */
    public static final int thumbWidth = DensityUtils.dpToPx(34F);
    /**
     * showAsDropDown anchors at the bar's bottom edge, so the y offset -(popupOffsetY + bar height
     * + popupGap) lifts the popup above the bar.
     */
    public static final int popupOffsetY = DensityUtils.dpToPx(33F);
    public static final int popupGap = DensityUtils.dpToPx(6F);

    public static void dismissPopup(PopupWindow p) {
        p.dismiss();
    }

    /**
     * 显示弹出框。
     *
     * @param p     弹出框窗口。
     * @param tv    弹出框文本。
     * @param sb    弹出此弹出框的 {@link SeekBar}。
     * @param value 显示值。
     */
    public static void showProgressPopup(PopupWindow p, TextView tv, SeekBar sb, int value) {
        try {
            int progress = sb.getProgress();
            // Track length without padding. Example for a plain SeekBar with width 600, padding 20
            // on each side, progress 50 of 100 and density 2 (thumbWidth 68): xOff = 560 * 0.5 -
            // 34 + 20 = 266.
            int w = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight();
            int xOff;
            // The two-direction bar measures its track from the thumb drawable's intrinsic width
            // and the thumb offset, and shifts by half the drawable width instead of by left
            // padding. With w 560, tw 60, offset 30 and half progress: (560 - 60 + 60) * 0.5 - 34
            // + 30 = 276.
            if (sb instanceof TwoDirSeekBar) {
                int tw = BaseApplication.getApplication().getResources()
                        .getDrawable(R.drawable.beauty_velnedor_seekbar_thumb).getIntrinsicWidth();
                xOff = (int) ((w - tw + (sb.getThumbOffset() * 2)) * (progress / (float) sb.getMax())) -
                        thumbWidth / 2 + tw / 2;
            } else {
                xOff = (int) (w * (progress / (float) sb.getMax())) - thumbWidth / 2 + sb.getPaddingLeft();
            }

            // While dragging, update moves the existing window and keeps its size (-1, -1);
            // showAsDropDown is used only for the first display.
            if (p.isShowing()) {
                p.update(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap), -1, -1);
            } else {
                p.showAsDropDown(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap));
            }
            // A null TextView only skips the text; the popup is still placed.
            if (tv != null) {
                tv.setText(String.valueOf(value));
            }
        } catch (Throwable t) {
            PugLog.recordThrowable("BeautyUtils", t);
        }
    }

    /**
     * 显示弹出框。
     *
     * @param p  弹出框窗口。
     * @param tv 弹出框文本。
     * @param sb 弹出此弹出框的 {@link SeekBar}。
     */
    public static void showProgressPopupValue(PopupWindow p, TextView tv, SeekBar sb) {
        try {
            int progress = sb.getProgress();
            int w = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight();
            int xOff;
            if (sb instanceof TwoDirSeekBar) {
                int tw = BaseApplication.getApplication().getResources()
                        .getDrawable(R.drawable.beauty_velnedor_seekbar_thumb).getIntrinsicWidth();
                xOff = (int) ((w - tw + sb.getThumbOffset() * 2) * (progress / (float) sb.getMax())) -
                        thumbWidth / 2 + tw / 2;
            } else {
                xOff = (int) (w * (progress / (float) sb.getMax())) - thumbWidth / 2 + sb.getPaddingLeft();
            }

            if (p.isShowing()) {
                p.update(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap), -1, -1);
            } else {
                p.showAsDropDown(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap));
            }
            if (tv != null) {
                // Shows the bar's raw progress, not a caller-supplied value.
                tv.setText(String.valueOf(progress));
            }
        } catch (Throwable t) {
            PugLog.recordThrowable("BeautyUtils", t);
        }
    }

    public static void showPopupConverted(PopupWindow p, TextView tv, SeekBar sb, int value, boolean isDpConverted) {
        try {
            int w = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight();
            int xOff;
            if (sb instanceof TwoDirSeekBar) {
                int tw = BaseApplication.getApplication().getResources()
                        .getDrawable(R.drawable.beauty_velnedor_seekbar_thumb).getIntrinsicWidth();
                xOff = (int) ((w - tw + sb.getThumbOffset() * 2) * (sb.getProgress() / (float) sb.getMax())) -
                        thumbWidth / 2 + tw / 2;
            } else {
                xOff = (int) (w * (sb.getProgress() / (float) sb.getMax())) - thumbWidth / 2 + sb.getPaddingLeft();
            }

            if (p.isShowing()) {
                p.update(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap), -1, -1);
            } else {
                p.showAsDropDown(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap));
            }

            // Only the displayed number is converted; the popup position always comes from the
            // bar's progress.
            if (isDpConverted) {
                value = (int) DimensionUtils.toDp(value);
            }

            if (tv != null) {
                tv.setText(String.valueOf(value));
            }
        } catch (Throwable t) {
            PugLog.recordThrowable("BeautyUtils", t);
        }
    }

    public static void showPopupConditionalText(PopupWindow p, TextView tv, SeekBar sb, boolean needUnit) {
        try {
            int progress = sb.getProgress();
            int w = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight();
            int xOff;
            if (sb instanceof TwoDirSeekBar) {
                int tw = BaseApplication.getApplication().getResources()
                        .getDrawable(R.drawable.beauty_velnedor_seekbar_thumb).getIntrinsicWidth();
                xOff = (int) ((w - tw + (sb.getThumbOffset() * 2)) * (progress / (float) sb.getMax())) -
                        thumbWidth / 2 + tw / 2;
            } else {
                xOff = (int) (w * (progress / (float) sb.getMax())) - thumbWidth / 2 + sb.getPaddingLeft();
            }

            if (p.isShowing()) {
                p.update(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap), -1, -1);
            } else {
                p.showAsDropDown(sb, xOff, -(popupOffsetY + sb.getHeight() + popupGap));
            }
            // With needUnit true the text is left untouched, so whatever the caller put there
            // stays.
            if (!needUnit && tv != null) {
                tv.setText(String.valueOf(progress));
            }
        } catch (Throwable t) {
            PugLog.recordThrowable("BeautyUtils", t);
        }
    }

}
