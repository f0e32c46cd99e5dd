/*
 * Abstract base for DOWNLOAD_STATUS rows that track a downloadable package: key, package version,
 * progress, finish time and a status code from the DOWNLOAD_STATUS_* constants. Subclasses must
 * supply getUrl and may override getDownloadDirPath and the start and end hooks. The live
 * HttpRequest2 is transient, so Java serialisation skips it.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import java.io.Serializable;

import com.renvozo.grace.http.HttpRequest2;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(name = "DOWNLOAD_STATUS", simpleName = "D")
@Keep
public abstract class DownloadEntity implements Serializable, Cloneable
{
	/**
	 * 未下载
	 */
	public static final int DOWNLOAD_STATUS_UN_DOWNLOAD = 0;
	/**
	 * 下载中
	 */
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
	/**
	 * 下载完成
	 */
	public static final int DOWNLOAD_STATUS_DOWNLOADED = 2;
	/**
	 * 下载暂停
	 */
	public static final int DOWNLOAD_STATUS_PAUSE = 3;
	/**
	 * 已删除
	 */
	public static final int DOWNLOAD_STATUS_DELETED = -1;
	public static final String COLUMN_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
	public static final String COLUMN_DOWNLOAD_TIME = "DOWNLOAD_TIME";
	public static final String COLUMN_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
	/**
	 * Primary key stored in MATERIAL_ID; the field is public.
	 */
	@ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true)
	public Long id2;
	public static final String COLUMN_PACKAGE_VERSION = "PACKAGE_VERSION";
	@ColumnMeta(columnName = COLUMN_PACKAGE_VERSION, defaultValue = "0", version = 29)
	private Integer packageVersion;
	/**
	 * Transient because a running request is kept out of serialised copies.
	 */
	protected transient HttpRequest2 httpRequest;
	@ColumnMeta(columnName = COLUMN_DOWNLOAD_PROGRESS)
	private Integer downloadProgress;
	@ColumnMeta(columnName = COLUMN_DOWNLOAD_TIME)
	private Long downloadedTime;
	/**
	 * 素材包下载状态(0-未下载，1-下载中，2-下载完成, 3-下载暂停， -1-删除状态)
	 */
	@ColumnMeta(columnName = COLUMN_DOWNLOAD_STATUS)
	private Integer downloadStatus;

	public void onDownloadStart()
	{ /* 可以重载此方法 */ }

	/**
	 * By default every finished download is accepted, whatever the path.
	 */
	public boolean onDownloadEnd(String path)
	{ return true; /* 可以重载此方法 */ }

	public int getDownloadProgress()
	{
		return downloadProgress == null ? 0 : downloadProgress;
	}

	public int getDownloadStatus()
	{
		// An unset status reads as 0, which is DOWNLOAD_STATUS_UN_DOWNLOAD.
		return downloadStatus == null ? 0 : downloadStatus;
	}

	public Long getDownloadedTime()
	{
		// The ternary widens 0 to long, so an unset time comes back as 0 and never as null.
		return downloadedTime == null ? 0 : downloadedTime;
	}

	public HttpRequest2 getHttpRequest()
	{
		return httpRequest;
	}

	public void setDownloadProgress(int progress)
	{
		downloadProgress = progress;
	}

	public void setDownloadStatus(int status)
	{
		downloadStatus = status;
	}

	public void setDownloadedTime(long time)
	{
		downloadedTime = time;
	}

	public void setHttpRequest(HttpRequest2 request)
	{
		httpRequest = request;
	}

	public abstract String getUrl();

	/**
	 * Null unless a subclass supplies a directory.
	 */
	public String getDownloadDirPath()
	{ return null; }
}
