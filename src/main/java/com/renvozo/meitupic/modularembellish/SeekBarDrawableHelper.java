/*
 * Replaces a SeekBar's progress drawable with a track image chosen from a color type and an
 * adjustment id. With a color type, ids 19, 18 and 20 each select one of seven per-color tracks.
 * Without a color type, ids 5 and 15 select fixed tracks. Every other combination falls back to
 * the normal enhance track, and the old drawable's bounds are copied to the new one.
 */
package com.renvozo.meitupic.modularembellish;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

import com.renvozo.library.application.BaseApplication;

class SeekBarDrawableHelper {

    static void applySeekBarStyle(SeekBar seekBar, ColorType colorType, int id) {
        // A null bar returns before any resource lookup or drawable change.
        if (seekBar == null) {
            return;
        }
        // Zero means no match so far; it is tested below to choose the fallback. For example, RED
        // with id 7 and a null color with id 19 both end on the normal track.
        int drawableRes = 0;
        if (colorType != null) {
            // The color type matters only for ids 19, 18 and 20. For example, BLUE with id 18
            // selects the blue hue track.
            if (id == 19) {
                switch (colorType) {
                    case RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_red;
                        break;
                    case ORANGE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_orange;
                        break;
                    case YELLOW:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_yellow;
                        break;
                    case GREEN:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_green;
                        break;
                    case BLUE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_blue;
                        break;
                    case PURPLE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_purple;
                        break;
                    case DULL_RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_sta_fuchsine;
                        break;
                    default:
                        break;
                }
            } else if (id == 18) {
                switch (colorType) {
                    case RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_red;
                        break;
                    case ORANGE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_orange;
                        break;
                    case YELLOW:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_yellow;
                        break;
                    case GREEN:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_green;
                        break;
                    case BLUE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_blue;
                        break;
                    case PURPLE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_purple;
                        break;
                    case DULL_RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_hue_fuchsine;
                        break;
                    default:
                        break;
                }
            } else if (id == 20) {
                switch (colorType) {
                    case RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_red;
                        break;
                    case ORANGE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_orange;
                        break;
                    case YELLOW:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_yellow;
                        break;
                    case GREEN:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_green;
                        break;
                    case BLUE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_blue;
                        break;
                    case PURPLE:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_purple;
                        break;
                    case DULL_RED:
                        drawableRes = R.drawable.meitu_hsl__seekbar_bg_light_fuchsine;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Without a color type, only ids 5 and 15 have their own tracks; any other id keeps
            // zero here.
            if (id == 5) {
                drawableRes = R.drawable.meit_emblish__hue_seekbar_bg;
            } else if (id == 15) {
                drawableRes = R.drawable.meit_emblish__tinge_seekbar_bg;
            }
        }
        if (drawableRes == 0) {
            drawableRes = R.drawable.meitu_velnedor__enhance_seekbar_bg_normal;
        }

        // The drawable is loaded through the application's resources, so it does not depend on the
        // SeekBar's own context.
        Drawable drawable = BaseApplication.getApplication().getResources().getDrawable(drawableRes);

        //设置滑动条背景
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        // The bounds are read before the swap and copied onto the new drawable, so the track keeps
        // the old drawable's size and position.
        seekBar.setProgressDrawable(drawable);
        seekBar.getProgressDrawable().setBounds(bounds);
    }
}
