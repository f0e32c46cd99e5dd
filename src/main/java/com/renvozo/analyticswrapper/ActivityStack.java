package com.renvozo.analyticswrapper;

import android.app.Activity;

import com.renvozo.library.analytics.sdk.observer.param.EventParam;

import java.util.ArrayList;

import logging.Logger2;

public class ActivityStack {
	private static final class FinishingState {
		private boolean finishing;
		private int recordId;
		private String pageName;

		public FinishingState() {
			reset();
		}

		public boolean isFinishing() {
			return finishing;
		}

		public void reset() {
			this.pageName = null;
			this.recordId = 0;
			this.finishing = false;
		}

		@Override
		public int hashCode() {
			return recordId;
		}
	}

	private PageTracker tracker;
	private FinishingState defaultState;
	private FinishingState finishingState;
	private ArrayList<ActivityRecord> records;

	public ActivityStack(PageTracker tracker) {
		this.records = new ArrayList<>();
		this.defaultState = new FinishingState();
		this.finishingState = new FinishingState();
		this.tracker = tracker;
	}

	/**
	 * A null activity, or one whose hash matches no record id, resolves to the top record, so
	 * callers without an activity act on the stack top.
	 */
	private ActivityRecord findRecord(Activity activity) {
		if (activity == null) {
			return topRecord();
		}

		int id = activity.hashCode();
		for (int i = records.size() - 1; i > -1; i--) {
			ActivityRecord record = records.get(i);
			if (record.hashCode() == id) {
				return record;
			}
		}

		return topRecord();
	}

	private ActivityRecord topRecord() {
		int n = records.size();
		return (n == 0) ? null : records.get(n - 1);
	}

	public String[] buildSpms(ActivityRecord stop, int offset) {
		boolean tracked = false;
		String[] spms = { "0.0.0.0", "0.0.0.0", "0.0.0.0" };
		for (int i = records.size() - 1; i > -1; i--) {
			ActivityRecord record = records.get(i);
			if (!tracked && record == stop) {
				tracked = true;
			}
			if (tracked) {
				offset += record.fillSpms(spms, offset);
				if (offset >= 3) {
					break;
				}
			}
		}
		return spms;
	}

	public String getCurSpm(String spmPage, String spmPosition) {
		ActivityRecord record = topRecord();
		if (record == null) {
			Logger2.error("ActivityStack", "====== getCurSPM, record not found ======");
			return "0.0.0.0";
		}
		PageRecord page = record.topPage();
		if (page == null) {
			return "0.0.0.0";
		}
		return page.getSpm(spmPage, spmPosition);
	}

	public boolean processOnEvent(String spmPage, String spmPosition, ArrayList<EventParam.Param> params) {
		if (spmPage == null) {
			spmPage = "0";
		}
		if (spmPosition == null) {
			spmPosition = "0";
		}
		ActivityRecord record = topRecord();
		if (record == null) {
			Logger2.error("ActivityStack", "====== processOnEvent, record not found ======");
			return false;
		}
		PageRecord page = record.topPage();
		if (page == null) {
			String[] spms = buildSpms(record, 1);
			params.add(new EventParam.Param("cur_spm", spms[0]));
			params.add(new EventParam.Param("pre_spm", spms[1]));
			params.add(new EventParam.Param("dpre_spm", spms[2]));
		} else {
			params.add(new EventParam.Param("cur_spm", page.getSpm(spmPage, spmPosition)));
			params.add(new EventParam.Param("pre_spm", page.getPreSpm()));
			params.add(new EventParam.Param("dpre_spm", page.getDpreSpm()));
		}
		return true;
	}

	public boolean processOnStart(Activity activity, int flags, String pageName, String pageCategory, ArrayList<EventParam.Param> params) {
		ActivityRecord record = findRecord(activity);
		if (record == null) {
			Logger2.error("ActivityStack", "====== processOnStart, record for " + activity + " not found, virtual page name is: " + pageName + " ======");
			return false;
		}

		// A start on the record marked as finishing is refused.
		if (finishingState.isFinishing() && finishingState.hashCode() == record.hashCode()) {
			Logger2.error("ActivityStack", "====== processOnStart error starting " + pageName + " on the finishing activity " + activity + " ======");
			return false;
		}

		ActivityRecord topRecord = topRecord();
		// Tracking goes on only when the record is the top one and has both clear-top flag bits
		// set. Otherwise false is returned, and the top record's 0x20 state bit only picks which
		// message is logged.
		if (topRecord != record || !record.isClearTop()) {
			if ((topRecord.getStateFlags() & 0x20) != 0x20) {
				Logger2.error("ActivityStack", "====== a clear-top activity cannot be tracked when it is not resumed ======");
				return false;
			}
			Logger2.info("ActivityStack", "====== suppressed track starting " + pageName + " on activity " + activity + " since it's not top ======");
			return false;
		}

		// The tracker's app tag is passed as the module, so it becomes the first SPM segment of a
		// new page.
		PageRecord page = record.enterPage(flags, pageName, tracker.getAppTag(), pageCategory);
		String enterType = record.getEnterType();
		String[] spms;
		// For enter types "1" and "2", the page's stored pre SPMs are kept. Otherwise the chain is
		// rebuilt from the stack, starting at this record, and saved on the page, so later stops
		// report the same chain.
		if (enterType == "2") {
			spms = new String[] { page.getBaseSpm(), page.getPreSpm(), page.getDpreSpm() };
		} else if (enterType == "1") {
			spms = new String[] { page.getBaseSpm(), page.getPreSpm(), page.getDpreSpm() };
		} else {
			spms = buildSpms(record, 0);
			page.setPreSpms(spms[1], spms[2]);
		}

		page.setEnterType(enterType);
		params.add(new EventParam.Param("enter_type", enterType));
		params.add(new EventParam.Param("cur_spm", spms[0]));
		params.add(new EventParam.Param("pre_spm", spms[1]));
		params.add(new EventParam.Param("dpre_spm", spms[2]));

		return true;
	}

	public ArrayList<EventParam.Param> processOnStop(Activity activity, String pageName, ArrayList<EventParam.Param> params) {
		ActivityRecord record = findRecord(activity);
		if (record == null) {
			Logger2.error("ActivityStack", "====== processOnStop, record for " + activity + " not found, virtual page name is: " + pageName + " ======");
			return null;
		}

		// Lookup is by name from the newest page down, and the page stays in the record after the
		// stop.
		PageRecord page = record.findPage(pageName);
		if (page == null) {
			Logger2.error("ActivityStack", "====== processOnStop unable to find virtual page " + pageName + " in activity " + activity);
			return null;
		}

		params.add(new EventParam.Param("enter_type", page.getEnterType()));
		params.add(new EventParam.Param("cur_spm", page.getBaseSpm()));
		params.add(new EventParam.Param("pre_spm", page.getPreSpm()));
		params.add(new EventParam.Param("dpre_spm", page.getDpreSpm()));

		return params;
	}

	public void setOutSegmentsOnStackTop(String spmPage, String spmPosition) {
		ActivityRecord record = topRecord();
		if (record == null) {
			Logger2.error("ActivityStack", "====== setOutSegmentsOnStackTop, record not found ======");
			return;
		}
		record.setOutSegments(spmPage, spmPosition);
	}
}
