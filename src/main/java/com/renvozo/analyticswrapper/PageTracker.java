/*
 * Process-wide front end over one ActivityStack, marked for main-thread use. Page start and stop
 * calls go to the stack, which fills enter_type and SPM parameters. The event methods append the
 * cur, pre and dpre SPMs to a parameter list, and setOutSegments marks the top page with the
 * clicked segments. The app tag set at construction becomes the module segment of every page
 * created.
 */
package com.renvozo.analyticswrapper;

import android.app.Activity;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;

import logging.Logger2;

public class PageTracker {
	private String appTag;
	private ActivityStack stack;
	/**
	 * volatile so that the double-checked creation in getInstance hands other threads a fully
	 * built tracker.
	 */
	private static volatile PageTracker instance;

	private PageTracker(String appTag) {
		this.stack = new ActivityStack(this);
		this.appTag = appTag;
	}

	@MainThread
	public static PageTracker getInstance() {
		if (instance == null) {
			synchronized (PageTracker.class) {
				if (instance == null) {
					instance = new PageTracker("xiuxiu");
				}
			}
		}
		return instance;
	}

	@MainThread
	public String getCurrentSpm() {
		return stack.getCurSpm("0", "0");
	}

	@MainThread
	public String getSpm(String spmPage, String spmPosition) {
		return stack.getCurSpm(spmPage, spmPosition);
	}

	public String getAppTag() {
		return appTag;
	}

	@MainThread
	public ArrayList<EventParam.Param> pageStart(@Nullable Activity activity, int enterFlags, String virtualPageKey, String pageCategory, ArrayList<EventParam.Param> params) {
		if (params == null) {
			params = new ArrayList<>();
		}

		// A rejected start yields null instead of the list.
		return (stack.processOnStart(activity, enterFlags, virtualPageKey, pageCategory, params)) ? params : null;
	}

	@MainThread
	public ArrayList<EventParam.Param> pageStop(@Nullable Activity activity, String virtualPageKey, ArrayList<EventParam.Param> params) {
		if (params == null) {
			params = new ArrayList<>();
		}

		// Null is also returned when no activity record or no page under that key is found.
		return stack.processOnStop(activity, virtualPageKey, params);
	}

	@MainThread
	public void setOutSegments(String spmPage, String spmPosition) {
		PugLog.printLevel1("SPM", "setOutSegmentsOnStackTop  " + spmPage + "  " + spmPosition);
		stack.setOutSegmentsOnStackTop(spmPage, spmPosition);
	}

	@MainThread
	public void trackEventWithId(int eventId, int mtEventId, String eventKey, long duration, int keyDeviceId, ArrayList<EventParam.Param> params) {
		trackEventFull(eventKey, "0", "0", eventId, mtEventId, duration, keyDeviceId, params);
	}

	@MainThread
	public void trackNamedEvent(String eventKey, long duration, int mtEventId, ArrayList<EventParam.Param> params) {
		trackEventWithSpms(eventKey, "0", "0", duration, mtEventId, params);
	}

	@MainThread
	public void trackEventFull(String eventKey, String spmPage, String spmPosition, int eventId, int mtEventId, long duration, int keyDeviceId, ArrayList<EventParam.Param> params) {
		trackEventInternal(eventKey, spmPage, spmPosition, eventId, mtEventId, duration, keyDeviceId, params, false);
	}

	@MainThread
	public void trackEventInternal(String eventKey, String spmPage, String spmPosition, int eventId, int mtEventId, long duration, int keyDeviceId, ArrayList<EventParam.Param> params, boolean doNotAppendSpm) {
		if (params == null) {
			params = new ArrayList<>();
		}
		if (!doNotAppendSpm) {
			stack.processOnEvent(spmPage, spmPosition, params);
		}
	}

	@MainThread
	public void trackEventWithSpms(String eventKey, String spmPage, String spmPosition, long duration, int mtEventId, ArrayList<EventParam.Param> params) {
		if (params == null) {
			params = new ArrayList<>();
		}
		stack.processOnEvent(spmPage, spmPosition, params);
	}

	@MainThread
	public void recordEvent(String eventKey, String spmPage, String spmPosition, ArrayList<EventParam.Param> params) {
		if (params == null) {
			params = new ArrayList<>();
		}
		stack.processOnEvent(spmPage, spmPosition, params);
	}

	@MainThread
	public void recordSimpleEvent(String eventKey, ArrayList<EventParam.Param> params) {
		recordEvent(eventKey, "0", "0", params);
	}

	@MainThread
	public void startPageTrack(@Nullable Activity activity, int enterFlags, String pageKey, String pageRef, ArrayList<EventParam.Param> params) {
		PugLog.printLevel1("PAGE", "trackPageStart " + pageKey);
		// pageRef is passed in the category slot, so it becomes the page's category segment.
		pageStart(activity, enterFlags, pageKey, pageRef, params);
	}

	@MainThread
	public void stopPageTrack(@Nullable Activity activity, String pageKey, ArrayList<EventParam.Param> params) {
		Logger2.debug("PAGE", "trackPageStop " + pageKey);
		pageStop(activity, pageKey, params);
	}

}
