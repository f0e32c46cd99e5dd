/*
 * Builds a Button from an element. Validation rejects the element when its configured background
 * image is not in the image cache. initData then applies text, size, colors and either a flat or a
 * pill-shaped background, and finally loads the background image into the button. Image load
 * errors are reported through the base reporting method, and touch actions come from the base
 * class.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.utils.ImageLoader;

import disk.cache.ImageLoadCallback;
import com.renvozo.util.ActivityUtils;
import logging.Logger2;

/**
 * Button View 构建类
 */
public class ButtonBuilder extends BaseBuilder<Button> {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    protected boolean validateArgs(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ButtonBuilder", "validateArgs() called with: args = [" + args + "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        // Starts true so an element without bg_img passes; only a configured image is checked
        // against the cache under the args' LRU type.
        boolean bgImgExist = true;
        if (!TextUtils.isEmpty(elementsBean.bg_img)) {
            bgImgExist = ImageLoader.isCached(elementsBean.bg_img,
                    args.getLruType());
        }
        // Reporting before returning false means build() stops with no view created or added, yet
        // the failure is still logged.
        if (!bgImgExist) {
            reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
            if (DEBUG) {
                Logger2.d("ButtonBuilder", "setRenderIsFailed resource :" + elementsBean.bg_img);
            }
            return false;
        }
        return true;
    }

    @Override
    protected Button createView(BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ButtonBuilder", "createView() called with: args = [" + args + "]");
        }
        return new Button(args.getContainer()
                .getContext());
    }

    @Override
    protected void initData(final Button button, final BuilderArgs args) {
        if (DEBUG) {
            Logger2.d("ButtonBuilder", "initData() called with: button = [" + button + "], args = [" + args +
                    "]");
        }
        AdDataBean.ElementsBean elementsBean = args.getElement();
        String text = elementsBean.text;
        final int fontSize = elementsBean.font_size;
        final String bgImg = elementsBean.bg_img;
        // button_type acts as a shape flag here: 1 gives rounded ends, any other value a plain
        // background color.
        final int radius = elementsBean.button_type;
        final int textColor = ActivityUtils.parseColor(elementsBean.text_color);
        final int backgroundColor = ActivityUtils.parseColor(elementsBean.background_color);
        button.setPadding(0, 0, 0, 0);
        button.setText(text);
        button.setTextSize(fontSize);
        button.setGravity(Gravity.CENTER);
        // -4352 表示未配置颜色
        if (textColor != -4352) {
            button.setTextColor(textColor);
        }
        if (backgroundColor != -4352) {
            // 如果 button 的 height 发生了变化需要重新设置圆角背景
            if (radius == 1) {
                // The height is unknown until layout, so the listener stays registered and runs
                // before every draw. It rebuilds the background when the current one is not a
                // GradientDrawable, when no radius is tagged, or when half the current height
                // differs from the tagged radius. Example: height 80 tags 40; after a resize to
                // 100, 50 differs from 40, so a new drawable with radius 50 is set.
                button.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (DEBUG) {
                            Logger2.d("ButtonBuilder", "onPreDraw() called");
                        }
                        Drawable drawable = button.getBackground();
                        if (!(drawable instanceof GradientDrawable)) {
                            setButtonBackground();
                        } else {
                            Integer buttonHeight = (Integer) button.getTag();
                            if (buttonHeight != null) {
                                if (button.getHeight() / 2 != buttonHeight) {
                                    setButtonBackground();
                                }
                            } else {
                                setButtonBackground();
                            }
                        }
                        // Returning true lets the pending draw go ahead after the background
                        // check.
                        return true;
                    }

                    private void setButtonBackground() {
                        if (DEBUG) {
                            Logger2.d("ButtonBuilder", "setButtonBackground() called");
                        }
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        // 绘制圆角背景
                        gradientDrawable.setColor(backgroundColor);
                        // A radius of half the height (integer division) makes both short ends
                        // semicircles.
                        gradientDrawable.setCornerRadius(button.getHeight() / 2);
                        // The tag records the radius in use so onPreDraw can tell whether the
                        // height changed; this listener relies on owning the button's tag.
                        button.setTag(Integer.valueOf(button.getHeight() / 2));
                        button.setBackgroundDrawable(gradientDrawable);
                    }
                });
            } else {
                button.setBackgroundColor(backgroundColor);
            }
        }
        // Runs after the color setup; a failed load is reported, but the button stays in the
        // container.
        ImageLoader.displayImage(button, bgImg, args.getLruType(),
                false, true, new ImageLoadCallback() {
                    @Override
                    public void onError(Throwable throwable, String resurl) {
                        reportBrokenResources(args.getKitRequest(), args.getAdData(), args.getLoadParams());
                    }
                });
    }

}
