/*
 * Extends the download record with per-material usage data stored in MATERIAL_STATUS: whether and
 * when the material was used, whether the user dismissed it, a user-chosen order and a
 * threshold-pass flag. Its Boolean getters report null as false. This table has no download URL,
 * so getUrl returns null.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

/**
 * 素材动态数据表
 */
@TableMeta(name = "MATERIAL_STATUS", simpleName = "MS", version = 2)
@Keep
public class MaterialStatusEntity extends DownloadEntity
{
	public static final String COLUMN_USED_STATUS = "USED_STATUS";
	public static final String COLUMN_LAST_USED_TIME = "LAST_USED_TIME";
	public static final String COLUMN_USER_DISMISS = "USER_DISMISS";
	// 用于存储用户自己调整的排序
	public static final String COLUMN_USER_ORDER = "USER_ORDER";
	public static final String COLUMN_IS_THRESHOLD_PASS = "IS_THRESHOLD_PASS";
	/**
	 * 是否使用过该素材包
	 */
	@ColumnMeta(columnName = COLUMN_USED_STATUS)
	private Boolean hasUsed;
	@ColumnMeta(columnName = COLUMN_LAST_USED_TIME, version = 49, defaultValue = "0")
	private Long lastUsedTime;
	@ColumnMeta(columnName = COLUMN_USER_DISMISS, version = 4, defaultValue = "0")
	private Boolean isUserDismiss;
	/**
	 * On select, IFNULL replaces a missing user order with Integer.MAX_VALUE, so in an ascending
	 * sort rows without a user order come after every ordered row; "MS" matches this table's
	 * simpleName.
	 */
	@ColumnMeta(columnName = COLUMN_USER_ORDER, version = 4, defaultValue = "0", extraSelectArgs = "IFNULL(" + "MS" + "." + COLUMN_USER_ORDER + "," + Integer.MAX_VALUE + ")")
	private Integer userOrder;
	/**
	 * Maps the same MATERIAL_ID column as the inherited id2.
	 */
	@ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true)
	public Long materialStatusId;
	/**
	 * Starts as false, but a null assigned later still reads as false through getThresholdPass.
	 */
	@ColumnMeta(columnName = COLUMN_IS_THRESHOLD_PASS, defaultValue = "0", interfaceName = "isThresholdPass", version = 64)
	private Boolean isThresholdPass = false;

	public Long getLastUsedTime()
	{
		// Unlike the other getters this can return null.
		return lastUsedTime;
	}

	public long getMaterialStatusId()
	{
		return materialStatusId == null ? 0 : materialStatusId;
	}

	public boolean getThresholdPass()
	{
		return isThresholdPass == null ? false : isThresholdPass;
	}

	public boolean hasUsed()
	{
		return hasUsed == null ? false : hasUsed;
	}

	public boolean isUserDismiss()
	{
		return isUserDismiss == null ? false : isUserDismiss;
	}

	public void setHasUsed(boolean used)
	{
		hasUsed = used;
	}

	public void setLastUsedTime(Long time)
	{
		lastUsedTime = time;
	}

	public void setMaterialStatusId(Long id)
	{
		materialStatusId = id;
	}

	public void setThresholdPass(Boolean isThresholdPass)
	{
		this.isThresholdPass = isThresholdPass;
	}

	public void setUserDismiss(boolean userDismiss)
	{
		this.isUserDismiss = userDismiss;
	}

	@Override
	public String getUrl()
	{
		return null;
	}
}
