/*
 * Binds page tracking to a lifecycle: each resume starts a page under pageKey on PageTracker and
 * sends a "community/active" event, and each pause stops that page. The static helpers also let
 * callers start and stop pages by hand, each time with a fresh parameter list.
 */
package com.renvozo.analyticswrapper;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import analytics.report.StatisticsManager;

public class PageStatisticsObserver implements LifecycleObserver {

	public interface ActivityProvider {
		Activity getActivity();
	}

	private String pageKey;
	private String pageRef;
	private boolean hasActivity;
	private ActivityProvider activityProvider;

	private PageStatisticsObserver(String pageKey, String pageRef, boolean hasActivity, ActivityProvider activityProvider) {
		this.pageKey = pageKey;
		this.pageRef = pageRef;
		this.hasActivity = hasActivity;
		this.activityProvider = activityProvider;
	}

	/**
	 * Without a provider, page tracking is off and resume only sends the active event; with one,
	 * the page key also serves as the page ref.
	 */
	public static void observe(@NonNull Lifecycle lifecycle, @NonNull String pageKey, ActivityProvider activityProvider) {
		lifecycle.addObserver(new PageStatisticsObserver(
			pageKey,
			(activityProvider != null) ? pageKey : null,
			(activityProvider != null),
			activityProvider));
	}

	/**
	 * Tracking is on here even with a null provider; the null activity then resolves to the top
	 * activity record.
	 */
	public static void observeWithRef(@NonNull Lifecycle lifecycle, @NonNull String pageKey, @NonNull String pageRef, ActivityProvider activityProvider) {
		lifecycle.addObserver(new PageStatisticsObserver(pageKey, pageRef, true, activityProvider));
	}

	public static void startTrackingPage(Activity activity, String pageKey, int enterFlags) {
		startTrackingPageRef(activity, pageKey, enterFlags, pageKey);
	}

	public static void startTrackingPageRef(Activity activity, String pageKey, int enterFlags, String pageRef) {
		PageTracker.getInstance().startPageTrack(activity, enterFlags, pageKey, pageRef, new ArrayList<>());
	}

	public static void stopTrackingPage(Activity activity, String pageKey) {
		PageTracker.getInstance().stopPageTrack(activity, pageKey, new ArrayList<>());
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void onPause() {
		if (hasActivity) {
			stopTrackingPage(activityProvider == null ? null : activityProvider.getActivity(), pageKey);
		}
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onResume() {
		if (hasActivity) {
			// Flags of 0 leave bit 4 clear, so a page already in the record under this key is
			// reused and moved to the top instead of being added again.
			startTrackingPageRef(activityProvider == null ? null : activityProvider.getActivity(), pageKey, 0, pageRef);
		}

		JsonObject params = new JsonObject();
		params.addProperty("page_key", pageKey);
		StatisticsManager.getInstance().onEvent("community/active", params);
	}
}
