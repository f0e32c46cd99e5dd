/*
 * Maps one row of the BANNER table, with Gson names and ColumnMeta column definitions on its
 * fields, and builds the insert/update SQL for a banner from a JSON object. getBannerSql passes
 * the JSON and this class to the MelteNorDbHelper singleton along with a resolver that takes id,
 * order and status from its own arguments. The accessors cover only id, scheme and thumbnail URL.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.data.callback.JsonFieldResolver;
import app.meltenor.db.MelteNorDbHelper;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

import org.json.JSONObject;

/**
 * <p>
 * Banner实体类
 *
 */
@TableMeta(name = "BANNER", simpleName = "B", version = 19, isMainTable = true)
@Keep
public class BannerEntity
{
	public static final String COLUMN_BANNER_ID = "BANNER_ID";
	public static final String COLUMN_START_TIME = "START_TIME";
	public static final String COLUMN_END_TIME = "END_TIME";
	public static final String COLUMN_SCHEME = "SCHEME";
	/**
	 * 缩略图地址
	 */
	public static final String COLUMN_THUMB_URL = "THUMB_URL";
	public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
	public static final String COLUMN_STATUS = "STATUS";
	/**
	 * Primary key of the table, read by Gson from the JSON key "id".
	 */
	@SerializedName("id")
	@ColumnMeta(columnName = COLUMN_BANNER_ID, interfaceName = "id", primaryKey = true)
	private Long id;

	@SerializedName("start_time")
	@ColumnMeta(columnName = COLUMN_START_TIME, interfaceName = "start_time", defaultValue = "0")
	private Long startTime;
	@SerializedName("end_time")
	@ColumnMeta(columnName = COLUMN_END_TIME, interfaceName = "end_time", defaultValue = "0")
	private Long endTime;
	@SerializedName("scheme")
	@ColumnMeta(columnName = COLUMN_SCHEME, interfaceName = "scheme")
	private String scheme;
	/**
	 * The thumbnail URL arrives under the JSON key "banner" but is stored in the THUMB_URL column.
	 */
	@SerializedName("banner")
	@ColumnMeta(columnName = COLUMN_THUMB_URL, interfaceName = "banner",
			version = 44)
	private String thumbUrl;
	/**
	 * 状态位
	 */
	@ColumnMeta(columnName = COLUMN_STATUS, defaultValue = "0")
	private Integer status;

	/**
	 * Filled by getBannerSql from its order argument, not from the JSON.
	 */
	@ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
	private Integer defaultOrder;

	/**
	 * Returns the helper's statements as an array, for example bannerId 5 and order 2 resolve
	 * BANNER_ID to "5", DEFAULT_ORDER to "2" and STATUS to "0".
	 */
	public static String[] getBannerSql(long bannerId, int order, JSONObject jsonObject)
	{
		List<String> sqlList = MelteNorDbHelper.getInstance().getJsonInsertUpdateSql(jsonObject,
				BannerEntity.class, new JsonFieldResolver()
				{
					@Override
					public String resolveField(String columnName, String fieldName, JSONObject jsonObject,
							String interfaceName)
					{
						switch (columnName)
						{
							case COLUMN_BANNER_ID:
								// Concatenating with "" turns the long into its decimal text.
								return bannerId + "";
							case COLUMN_DEFAULT_ORDER:
								return order + "";
							case COLUMN_STATUS:
								return "0";
						}

						// The resolver returns null for every column other than these three.
						return null;
					}
				});

		// When the helper yields no statements an empty array is returned instead of null, so
		// callers can loop over the result directly.
		if (sqlList.size() > 0)
		{
			return sqlList.toArray(new String[sqlList.size()]);
		}

		return new String[] { };
	}

	public long getId()
	{
		// An id that was never set reads as 0.
		return id == null ? 0 : id;
	}

	public String getScheme()
	{
		return scheme;
	}

	public String getThumbUrl()
	{
		return thumbUrl;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public void setThumbUrl(String thumbUrl)
	{
		this.thumbUrl = thumbUrl;
	}
}
