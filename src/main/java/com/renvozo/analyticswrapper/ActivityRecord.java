/*
 * Holds one activity's stack of virtual page records, newest at the end, and keeps that order as
 * pages are entered. ActivityStack finds a record by comparing its hashCode, the activity id, with
 * an activity's own hash. It then calls enterPage on a page start, findPage on a stop and fillSpms
 * when building SPM chains, and setOutSegments tags the top page with the segments of what was
 * clicked.
 */
package com.renvozo.analyticswrapper;

import java.util.ArrayList;

import logging.Logger2;

class ActivityRecord {
	private int activityId;
	private int launchFlags;
	private int stateFlags;
	private String enterType;
	private ArrayList<PageRecord> pageRecords;

	public PageRecord findPage(String pageName) {
		for (int i = pageRecords.size() - 1; i > -1; i--) {
			PageRecord page = pageRecords.get(i);
			if (page.getPageName().equals(pageName)) {
				return pageRecords.get(i);
			}
		}
		return null;
	}

	/**
	 * Copies the SPMs of pages that have a module, newest first, into spms from offset, and
	 * returns how many it wrote; offset must be below spms.length. E.g. offset 1, length 3, pages
	 * [a, b without module, c]: c fills slot 1, b is skipped, a fills slot 2, the loop stops at 3
	 * and 2 is returned.
	 */
	public int fillSpms(String[] spms, int offset) {
		int count = 0;
		for (int i = pageRecords.size() - 1; i > -1; i--) {
			PageRecord page = pageRecords.get(i);
			if (page.hasModule()) {
				spms[offset + count++] = page.getSpmWithSegments();
				if (offset + count >= spms.length) {
					break;
				}
			}
		}
		return count;
	}

	public String getEnterType() {
		return enterType;
	}

	public int getStateFlags() {
		return stateFlags;
	}

	public PageRecord topPage() {
		return (pageRecords.size() == 0) ? null : pageRecords.get(pageRecords.size() - 1);
	}

	// true only when both flag bits 0x01 and 0x10 are set
	public boolean isClearTop() {
		return (launchFlags & 0x11) == 17;
	}

	public PageRecord enterPage(int flags, String pageName, String pageRef, String pageCategory) {
		PageRecord target = null;
		int topIdx = pageRecords.size() - 1;
		int idx;
		// without flag 4 a matching page anywhere in the stack is reused, with it only the top page
		if ((flags & 4) != 4) {
			for (idx = topIdx; idx > -1; --idx) {
				if (pageRecords.get(idx).getPageName().equals(pageName)) {
					if (idx == topIdx) {
						target = pageRecords.get(idx);
						target.setSpmSegments("0", "0");
						return target;
					}
					// A match below the top is taken out here and re-added at the end below, so it
					// moves to the top and keeps its stored pre SPMs.
					target = pageRecords.remove(idx);
					target.setSpmSegments("0", "0");
					break;
				}
			}
		}

		else if (topIdx > -1) {
			if (pageRecords.get(topIdx).getPageName().equals(pageName)) {
				target = pageRecords.get(topIdx);
				target.setSpmSegments("0", "0");
				return target;
			}
		}

		// Reached only when a page is pushed, whether new or moved up; re-entering the top page
		// returned early and left the enter type alone.
		enterType = "0";
		Logger2.info("ActivityRecord", "====== enter type for activity " + activityId + " is reset to 0, page=" + pageName);
		if (target == null) {
			target = new PageRecord(pageName, flags, pageRef, pageCategory);
		}
		pageRecords.add(target);

		return target;
	}

	public void setOutSegments(String spmPage, String spmPosition) {
		int topIdx = pageRecords.size() - 1;
		if (topIdx > -1) {
			PageRecord page = pageRecords.get(topIdx);
			page.setSpmSegments(spmPage, spmPosition);
		}
	}

	@Override
	public int hashCode() {
		return activityId;
	}
}
