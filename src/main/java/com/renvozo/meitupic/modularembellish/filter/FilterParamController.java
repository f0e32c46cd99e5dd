/*
 * Drives a slider panel that sets the filter or beauty strength of the bound camera sticker, plus
 * a floating value tip, a name label and a press-and-hold contrast button. bindSticker stores the
 * sticker and applies it on the UI thread. That resets the panel and sets the bar from the alpha
 * of the active mode. While the user drags, onProgressChanged writes the progress back into the
 * sticker and the preview panel shows a percent label; on release an analytics event is sent and
 * the preview panel reapplies the sticker. The beautyMode flag is set by the two toggle images and
 * by refreshParams, and every slider callback reads it. setAlphaPanel must run before contrast
 * touches or toggle clicks on a bound sticker, since those use the panel without a null check.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.BeautySeekBarUtils;
import view.anim.SiblingViewAnimator;
import logging.Logger2;

import java.util.HashMap;

/**
 * Serves as its own seek bar listener, so the three slider callbacks share the sticker, mode and
 * tip fields below.
 */
public class FilterParamController<ActivityAsCentralController extends Activity & CentralController>
        extends AbsUIController
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * One bar serves both modes: its progress is copied to or from whichever alpha beautyMode
     * selects.
     */
    private SeekBar beautySeekBar;
    private View contrastButton;

    private AdjustableParamsUi paramsUi;
    private FilterNameUi filterNameUi;

    private PopupWindow tipPopup;
    private TextView tipText;

    /**
     * True when the bar edits the beauty alpha, false when it edits the filter alpha.
     */
    private boolean beautyMode;

    /**
     * Receives the percent label and re-applies the sticker; null until setAlphaPanel is called.
     */
    private FilterPreviewController alphaPanel;
    /**
     * Last non-null sticker passed to bindSticker; onProgressChanged and onStartTrackingTouch do
     * nothing while it is null.
     */
    private CameraSticker sticker;

    /**
     * Reused for every analytics event and cleared first, so keys from an earlier event never
     * carry over.
     */
    private HashMap<String, String> statParams = new HashMap<>();

    public FilterParamController(@NonNull Activity activity,
                                 WrappedUi rootUi) {
        super(activity, rootUi);
        // Views are looked up right after the base constructor, so the wrapped root must already
        // contain the slider, params panel, name label and contrast button ids.
        initViews();
    }

    private void initViews() {
        (paramsUi = new AdjustableParamsUi("FilterParamController")).wrapUi(findViewById(R.id.rl_adjustable_params), true);
        (filterNameUi = new FilterNameUi("FilterParamController")).wrapUi(findViewById(R.id.tv_show_filter_name), false);

        beautySeekBar = (SeekBar) findViewById(R.id.seekbar_beauty);
        beautySeekBar.setOnSeekBarChangeListener(this);

        // The tip popup is built once, sized to the thumb width with the vertical offset the
        // helper defines.
        if (tipPopup == null) {
            View tipView = View.inflate(beautySeekBar.getContext(), R.layout.seekbar_tip_content, null);
            tipText = tipView.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipView, BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }

        // With no sticker this shows the filter image, selects filter mode and hides the params
        // panel without animation.
        refreshParams(false, false);

        contrastButton = findViewById(R.id.btn_contrast);
        // Stays hidden until refreshContrastButton runs, which happens when a sticker is applied.
        contrastButton.setVisibility(View.INVISIBLE);
        contrastButton.setOnTouchListener((v, event) -> onContrastTouch(v, event));
        paramsUi.filterImg.setOnClickListener(this::onFilterClick);
        paramsUi.beautyImg.setOnClickListener(this::onBeautyClick);
    }

    /**
     * Calls onShowBitmap(true) while the finger is down and onShowBitmap(false) on release or
     * cancel; returning false leaves the event unconsumed.
     */
    private boolean onContrastTouch(View v, MotionEvent event) {
        if (v != null) {
            // Reports the touch as a click so accessibility services see the same action as a tap.
            v.performClick();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                alphaPanel.onShowBitmap(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                alphaPanel.onShowBitmap(false);
                break;
        }
        return false;
    }

    /**
     * Example: a filter alpha of 80 builds "80%" plus a newline and the filter text; the span
     * starts at index 3, the length of "80%", so the newline and mode name draw at 0.38 size.
     */
    private void onFilterClick(View v) {
        beautyMode = false;
        if (sticker != null) {
            Context context = getActivity();
            // The mode flag has already changed at this point, so without an activity the bar and
            // label keep showing the previous mode.
            if (context == null) {
                return;
            }
            setSeekProgress(sticker.getSubFilterAlpha());
            paramsUi.filterImg.setAlpha(1.0f);
            paramsUi.beautyImg.setAlpha(0.5f);
            int progress = sticker.getSubFilterAlpha();
            SpannableString showFilterText = new SpannableString(progress + "%\n" + context.getResources().getString(R.string.meitu_camera__mode_filter));
            showFilterText.setSpan(new RelativeSizeSpan(0.38f), (progress + "%").length(), showFilterText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            alphaPanel.setFilterName(showFilterText);
            alphaPanel.showPreviewView(false);
        }
    }

    /**
     * Unlike the filter branch, the bar and image opacities are updated before the activity check,
     * so they change even when no label can be built.
     */
    private void onBeautyClick(View v) {
        beautyMode = true;
        if (sticker != null) {
            setSeekProgress(sticker.getBeautyAlpha());
            paramsUi.filterImg.setAlpha(0.5f);
            paramsUi.beautyImg.setAlpha(1.0f);
            Context context = getActivity();
            if (context == null) {
                return;
            }
            setSeekProgress(sticker.getBeautyAlpha());
            int progress = sticker.getBeautyAlpha();
            SpannableString showBeautyText = new SpannableString(progress + "%\n" + context.getResources().getString(R.string.meitu_camera__mode_selfie));
            showBeautyText.setSpan(new RelativeSizeSpan(0.38f), (progress + "%").length(), showBeautyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            alphaPanel.setFilterName(showBeautyText);
            alphaPanel.showPreviewView(false);
        }
    }

    private void applySticker(CameraSticker sticker) {
        // Runs first because it may force beauty mode for forced-alpha stickers or reset to filter
        // mode, and the branch below reads that flag; for the special material id it returns early
        // and the previous mode is kept.
        refreshParams(true, true);

        if (beautyMode) {
            paramsUi.filterImg.setAlpha(0.5f);
            paramsUi.beautyImg.setAlpha(1.0f);
            Logger2.debug("FilterParamController", "" + sticker.getBeautyAlpha());
            setSeekProgress(sticker.getBeautyAlpha());
        } else {
            paramsUi.filterImg.setAlpha(1.0f);
            paramsUi.beautyImg.setAlpha(0.5f);
            Logger2.debug("FilterParamController", "" + sticker.getSubFilterAlpha());
            setSeekProgress(sticker.getSubFilterAlpha());
        }
        refreshContrastButton();
    }

    /**
     * Out-of-range values, negatives included, are dropped and the bar keeps its old progress;
     * with a max of 100, a value of 120 is ignored.
     */
    private void setSeekProgress(int progress) {
        if (beautySeekBar != null && progress >= 0 && progress <= beautySeekBar.getMax()) {
            beautySeekBar.setProgress(progress);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and stop here, so
        // setSeekProgress never writes back into the sticker.
        if (!fromUser || sticker == null) {
            return;
        }
        // The tip is updated before the activity and panel checks, so it still follows the thumb
        // when no preview panel is set.
        BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
        Context context = getActivity();
        if (context == null || alphaPanel == null) {
            return;
        }
        if (beautyMode) {
            sticker.setBeautyAlpha(progress);
            SpannableString showBeautyText = new SpannableString(progress + "%\n" + context.getResources().getString(R.string.meitu_camera__mode_selfie));
            showBeautyText.setSpan(new RelativeSizeSpan(0.38f), (progress + "%").length(), showBeautyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            alphaPanel.setFilterName(showBeautyText);
            alphaPanel.showView();
        } else {
            sticker.setFilterAlpha(progress);
            SpannableString showFilterText = new SpannableString(progress + "%\n" + context.getResources().getString(R.string.meitu_camera__mode_filter));
            showFilterText.setSpan(new RelativeSizeSpan(0.38f), (progress + "%").length(), showFilterText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            alphaPanel.setFilterName(showFilterText);
            alphaPanel.showView();
        }
        // Shows the alpha container without animation on every drag step; onStartTrackingTouch has
        // already shown it with animation.
        filterNameUi.showView(filterNameUi.alphaContainer, false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (tipText != null && sticker != null) {
            // Seeds the tip with the stored alpha of the active mode before any movement is
            // reported.
            tipText.setText(beautyMode ? String.valueOf(sticker.getBeautyAlpha()) : String.valueOf(sticker.getSubFilterAlpha()));
            filterNameUi.showView(filterNameUi.alphaContainer, true);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ends a drag: dismisses the tip and logs an event whose adjustment value depends on the
        // mode. It also shows the name label and passes 1000 to hideAll, where refreshParams
        // passes 0.
        tipPopup.dismiss();
        statParams.clear();
        if (beautyMode) {
            statParams.put("调整", "美颜滑竿");
            statParams.put("滤镜ID", sticker.getMaterialId() + "");
            EventReporter.onEvent("mh_effectsadjust", statParams);
        } else {
            statParams.put("调整", "滤镜滑竿");
            statParams.put("滤镜ID", sticker.getMaterialId() + "");
            EventReporter.onEvent("mh_effectsadjust", statParams);
        }
        filterNameUi.showView(filterNameUi.alphaContainer, true);
        filterNameUi.hideAll(1000, true);

        // A release while the preview is busy keeps the new alpha in the sticker but skips
        // re-application here.
        if (alphaPanel != null && !alphaPanel.isProcessing()) {
            alphaPanel.applyFilterWithPreview(sticker);
            alphaPanel.hideView();
        }
    }

    /**
     * A null sticker is ignored and the previous one kept; without an activity nothing is stored.
     * Applying is posted with runOnUiThread, so callers may be on any thread.
     */
    public void bindSticker(CameraSticker sticker) {
        Activity activity = getSecureContextForUI();
        if (activity == null) {
            return;
        }
        if (sticker != null) {
            this.sticker = sticker;
            activity.runOnUiThread(() -> applySticker(sticker));
        }
    }

    /**
     * Enabled and visible when no sticker is bound or for any material id except 2007601000;
     * visibility follows the enabled state just set.
     */
    public void refreshContrastButton() {
        if (contrastButton != null) {
            boolean enable = true;
            if (sticker != null) {
                long materialId = sticker.getMaterialId();
                enable = materialId != 2007601000L;
            }
            contrastButton.setEnabled(enable);
            contrastButton.setVisibility(contrastButton.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setAlphaPanel(FilterPreviewController alphaPanel) {
        this.alphaPanel = alphaPanel;
    }

    /**
     * The special material id hides the panel and returns before the mode is touched. Forced-alpha
     * stickers hide the filter image and lock the bar to beauty mode; other stickers restore the
     * image and filter mode. The panel shows only when show is true and a sticker is bound.
     */
    public void refreshParams(boolean show, boolean animate) {
        if (sticker != null && sticker.getMaterialId() == 2007601000L) {
            paramsUi.hideAll(0, animate);
            return;
        }

        if (sticker != null && sticker.isForceAlpha()) {
            paramsUi.filterImg.setVisibility(View.GONE);
            setSeekProgress(sticker.getBeautyAlpha());
            beautyMode = true;
        } else {
            paramsUi.filterImg.setVisibility(View.VISIBLE);
            beautyMode = false;
        }

        if (show && sticker != null) {
            paramsUi.showView(paramsUi.paramsRoot, animate);
        } else {
            paramsUi.hideAll(0, animate);
        }
    }

    /**
     * Both directions go through refreshParams, so each toggle also resets beautyMode from the
     * sticker.
     */
    public void toggleParams() {
        if (paramsUi != null && paramsUi.paramsRoot.getVisibility() == View.VISIBLE) {
            refreshParams(false, true);
        } else {
            refreshParams(true, true);
        }
    }

    /**
     * Ignores the requested duration and always plays the quick fade-in and fade-out animations.
     */
    private class AdjustableParamsUi extends SiblingViewAnimator {
        private ViewGroup paramsRoot;
        private ImageView beautyImg;
        private ImageView filterImg;

        public AdjustableParamsUi(String tag) {
            super(tag);
        }

        @Override
        protected long playShowAnimation(View view, int duration, long delay) {
            return super.playShowAnimation(view, R.anim.uxkit_anim__fade_in_quick, delay);
        }

        @Override
        protected long playHideAnimation(View view, int duration, long delay) {
            return super.playHideAnimation(view, R.anim.uxkit_anim__fade_out_quick, delay);
        }

        @Override
        public WrappedUi wrapUi(int animatedViewId, View wrappedView, boolean initAsShow) {
            super.wrapUi(animatedViewId, wrappedView, initAsShow);
            if (paramsRoot == null) {
                paramsRoot = (ViewGroup) findViewById(R.id.rl_adjustable_params);
                // Making the panel clickable lets it consume taps, so they do not reach the views
                // beneath it.
                paramsRoot.setClickable(true);
                filterImg = paramsRoot.findViewById(R.id.filter_img);
                beautyImg = paramsRoot.findViewById(R.id.beauty_img);
            }
            return this;
        }
    }

    /**
     * Animates only the alpha container; any other view switches visibility at once and reports a
     * duration of 0.
     */
    private class FilterNameUi extends SiblingViewAnimator {
        private ViewGroup alphaContainer;

        public FilterNameUi(String tag) {
            super(tag);
        }

        @Override
        protected long playShowAnimation(View view, int duration, long delay) {
            if (view == alphaContainer) {
                return super.playShowAnimation(view, R.anim.meitu_filters__anim_fade_in_short_time, delay);
            } else {
                view.clearAnimation();
                view.setVisibility(View.VISIBLE);
            }
            return 0;
        }

        @Override
        protected long playHideAnimation(View view, int duration, long delay) {
            if (view == alphaContainer) {
                return super.playHideAnimation(view, R.anim.meitu_filters__anim_fade_out_medium_time, delay);
            } else {
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }
            return 0;
        }

        @Override
        public WrappedUi wrapUi(int animatedViewId, View wrappedView, boolean initAsShow) {
            super.wrapUi(animatedViewId, wrappedView, initAsShow);
            if (alphaContainer == null) {
                alphaContainer = (ViewGroup) findViewById(R.id.ll_show_filter_alpha);
            }
            if (alphaContainer != null) {
                alphaContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            return this;
        }
    }
}
