/*
 * Adds a small ad badge to beauty-editing screens and drives it from the activity lifecycle.
 * attach registers a new helper as a lifecycle observer. On ON_CREATE, showAd wraps an
 * MtbBaseLayout and a click overlay in a FrameLayout shifted down by 48dp, then appends it to the
 * content root's first child. The ad position id comes from the activity's concrete class. Later
 * lifecycle events start, refresh, pause, stop or destroy the layout, each behind a null check
 * because showAd may add nothing.
 */
package com.mt.mtxx.mtxx.beauty;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.meitupic.modularbeautify.ActivitySkinColorAdjust;
import com.renvozo.meitupic.modularbeautify.QuDouQuBanActivity;
import com.renvozo.meitupic.modularbeautify.RemoveBlackEyesActivity;
import com.renvozo.meitupic.modularbeautify.RemoveWrinkleActivity;
import com.renvozo.meitupic.modularbeautify.SmartBeautifyActivity;
import com.renvozo.meitupic.modularbeautify.ZoomEyesActivity;
import com.renvozo.meitupic.modularbeautify.buffing.ActivityBuffing;
import com.renvozo.util.ViewAnimUtils;

import display.DensityUtils;

import logging.Logger2;

public class BeautyModularAdHelper implements LifecycleObserver {
	/**
	 * Both values are 48dp converted to pixels once, at class load. adSize is used as the width
	 * and height of both the ad layout and its overlay.
	 */
	private static final int adSize = DensityUtils.dip2px(48.0F);
	private static final int adTranslationY = DensityUtils.dip2px(48.0F);
	private AppCompatActivity activity;
	@Nullable
	private MtbBaseLayout adLayout;

	private BeautyModularAdHelper(AppCompatActivity activity) {
		this.activity = activity;
		activity.getLifecycle().addObserver(this);
	}

	/**
	 * Returns null for a finishing or destroyed activity and registers no observer in that case,
	 * so callers must check the result.
	 */
	public static BeautyModularAdHelper attach(@NonNull AppCompatActivity activity) {
		if (activity.isDestroyed() || activity.isFinishing()) {
			Logger2.error("BeautyModularAdHelper", "attach error");
			return null;
		}
		return new BeautyModularAdHelper(activity);
	}

	/**
	 * Tests the activity against each known beauty screen in turn and returns the first match's
	 * id; any other class gets the empty string.
	 */
	private String getAdPosition(AppCompatActivity activity) {
		String adPosition = "";
		if (activity instanceof ZoomEyesActivity) {
			adPosition = "portrait_beauty_eye";
		} else if (activity instanceof RemoveWrinkleActivity) {
			adPosition = "portrait_beauty_wrinkle";
		} else if (activity instanceof RemoveBlackEyesActivity) {
			adPosition = "portrait_beauty_black_rim";
		} else if (activity instanceof SmartBeautifyActivity) {
			adPosition = "portrait_beauty_beauty";
		} else if (activity instanceof ActivitySkinColorAdjust) { //美白
			adPosition = "portrait_beauty_skin_white";
		} else if (activity instanceof QuDouQuBanActivity) { // 祛痘
			adPosition = "portrait_beauty_acne";
		} else if (activity instanceof ActivityBuffing) {
			adPosition = "portrait_beauty_grind";
		}
		return adPosition;
	}

	private void showAd() {
		// The ad is added only when the content view's first child is itself a ViewGroup;
		// otherwise adLayout is never created.
		View content = activity.findViewById(android.R.id.content);
		ViewGroup adContainer = null;
		if (content instanceof ViewGroup) {
			ViewGroup contentView = (ViewGroup) content;
			if (contentView.getChildCount() > 0 && contentView.getChildAt(0) instanceof ViewGroup) {
				adContainer = (ViewGroup) contentView.getChildAt(0);
			}
		}
		if (adContainer != null) {
			FrameLayout adContainerContainer = new FrameLayout(activity);
			adContainerContainer.setTranslationY(adTranslationY);
			adLayout = new MtbBaseLayout(activity);
			// These ConstraintLayout params are replaced by the FrameLayout params passed to
			// addView below.
			adLayout.setLayoutParams(new ConstraintLayout.LayoutParams(adSize, adSize));
			adLayout.setAdConfigId(getAdPosition(activity));
			// The callback only toggles the wrapper's visibility from isDefault; the other
			// reported values are passed on but not read.
			adLayout.setDefaultCallback((adPositionId, isDefault, advertisingType, subType, csjAdWidth, csjAdHeight) -> {
				updateVisibility(adContainerContainer, adPositionId, isDefault,
						advertisingType, subType, csjAdWidth, csjAdHeight);
			});
			adContainerContainer.addView(adLayout, new FrameLayout.LayoutParams(adSize, adSize));
			// This plain View is added after adLayout at the same size, so it sits on top and
			// catches taps. Each tap is replayed as a simulated touch at adLayout's centre.
			View clickArea = new View(activity);
			adContainerContainer.addView(clickArea, new FrameLayout.LayoutParams(adSize, adSize));
			clickArea.setOnClickListener(this::onAdClick);
			adContainer.addView(adContainerContainer);
		}
	}

	private static void updateVisibility(FrameLayout adContainerContainer, String adPositionId, boolean isDefault,
	                                     String advertisingType, String subType, int csjAdWidth, int csjAdHeight) {
		if (isDefault) {
			adContainerContainer.setVisibility(View.GONE);
		} else {
			adContainerContainer.setVisibility(View.VISIBLE);
		}
	}

	private void onAdClick(View view) {
		ViewAnimUtils.simulateTouchAtCenter(adLayout);
	}

	/**
	 * Public so a screen can force a refresh outside ON_RESUME; it does nothing until showAd has
	 * created the layout.
	 */
	public void resumeAd() {
		if (adLayout != null) {
			adLayout.refresh();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
	private void onCreate() {
		showAd();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	private void onStart() {
		if (adLayout != null) {
			adLayout.start(activity);
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	private void onResume() {
		resumeAd();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	private void onPause() {
		if (adLayout != null) {
			adLayout.pause();
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	private void onStop() {
		// Skips stopping the presenter when a hot startup caused this stop, matched by the
		// activity's simple class name.
		if (activity != null && !MtbDataManager.HotStartupState.isHotStartupCausedStop(activity.getClass().getSimpleName())) {
			if (adLayout != null) {
				adLayout.stopPresenter();
			}
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	private void onDestroy() {
		if (adLayout != null) {
			adLayout.destroy();
		}
	}

	/**
	 * Hides the wrapper FrameLayout, so the click overlay disappears along with the ad.
	 */
	public void hideAd() {
		if (adLayout != null) {
			((View) adLayout.getParent()).setVisibility(View.GONE);
		}
	}

}
