package com.renvozo.analyticswrapper;

import android.text.TextUtils;

class PageRecord {
	private String spmPage;
	private String spmPosition;
	private String preSpm;
	private String dpreSpm;
	private String enterType;
	private String pageName;
	private String module;
	private String category;
	private int flags;

	public PageRecord(String name, int flags, String module, String category) {
		this.preSpm = "0.0.0.0";
		this.dpreSpm = "0.0.0.0";
		this.enterType = "0";
		this.spmPage = "0";
		this.spmPosition = "0";
		this.pageName = name;
		this.flags = flags;
		this.module = module;
		this.category = category;
	}

	/**
	 * Uses the passed segments instead of the stored ones, so an event can carry its own page and
	 * position.
	 */
	public String getSpm(String spmPage, String spmPosition) {
		return (this.module == null) ? "0.0.0.0" : (this.module + "." + this.category + "." + spmPage + "." + spmPosition);
	}

	public String getSpmWithSegments() {
		return (this.module == null) ? "0.0.0.0" : (this.module + "." + this.category + "." + this.spmPage + "." + this.spmPosition);
	}

	public String getBaseSpm() {
		return (this.module == null) ? "0.0.0.0" : (this.module + "." + this.category + ".0.0");
	}

	public String getDpreSpm() {
		return this.dpreSpm;
	}

	public String getEnterType() {
		return this.enterType;
	}

	public String getPreSpm() {
		return this.preSpm;
	}

	public String getPageName() {
		return this.pageName;
	}

	public boolean hasModule() {
		return this.module != null;
	}

	/**
	 * An empty or null position keeps the previous one, while spmPage is always replaced.
	 */
	public void setSpmSegments(String spmPage, String spmPosition) {
		this.spmPage = spmPage;
		if (!TextUtils.isEmpty(spmPosition)) {
			this.spmPosition = spmPosition;
		}
	}

	public void setEnterType(String enterType) {
		this.enterType = enterType;
	}

	public void setPreSpms(String preSpm, String dpreSpm) {
		this.preSpm = preSpm;
		this.dpreSpm = dpreSpm;
	}
}
