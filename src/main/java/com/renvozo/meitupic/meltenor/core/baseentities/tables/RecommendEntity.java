/*
 * Maps one RECOMMEND row: id, scheme, thumbnail URL with its pixel width and height, status and
 * display order. getRecommendSql builds its insert/update SQL from a JSON object through the
 * MelteNorDbHelper singleton. The resolver passed there supplies id, order and a zero status from
 * the method's arguments.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import java.util.List;

import app.data.callback.JsonFieldResolver;
import app.meltenor.db.MelteNorDbHelper;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

import org.json.JSONObject;

/**
 * <p>
 * Recommend相关实体类
 *
 */
@TableMeta(name = "RECOMMEND", simpleName = "R", version = 10, isMainTable = true)
@Keep
public class RecommendEntity
{
	public static final String COLUMN_RECOMMEND_ID = "RECOMMEND_ID";
	public static final String COLUMN_SCHEME = "SCHEME";
	public static final String COLUMN_RECOMMEND_THUMB__URL = "RECOMMEND_THUMB__URL";
	public static final String COLUMN_RECOMMEND_THUMB__URL_WIDTH = "RECOMMEND_THUMB__URL_WIDTH";
	public static final String COLUMN_RECOMMEND_THUMB__URL_HEIGHT = "RECOMMEND_THUMB__URL_HEIGHT";
	public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
	public static final String COLUMN_STATUS = "STATUS";
	/**
	 * Primary key; unlike BannerEntity, the fields here carry no Gson SerializedName.
	 */
	@ColumnMeta(columnName = COLUMN_RECOMMEND_ID, interfaceName = "id", primaryKey = true)
	private Long id;
	@ColumnMeta(columnName = COLUMN_SCHEME, interfaceName = "scheme")
	private String scheme;
	@ColumnMeta(columnName = COLUMN_RECOMMEND_THUMB__URL, version = 44, interfaceName = "thumb")
	private String thumbUrl;
	/**
	 * Width and height are primitive ints, so they hold 0 rather than null when unset and their
	 * getters need no null check.
	 */
	@ColumnMeta(columnName = COLUMN_RECOMMEND_THUMB__URL_WIDTH, version = 44, defaultValue = "0", interfaceName = "image_width")
	private int width;
	@ColumnMeta(columnName = COLUMN_RECOMMEND_THUMB__URL_HEIGHT, version = 44, defaultValue = "0", interfaceName = "image_height")
	private int height;

	/**
	 * 状态位
	 */
	@ColumnMeta(columnName = COLUMN_STATUS, defaultValue = "0")
	private Integer status;
	@ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
	private Integer defaultOrder;

	/**
	 * For example recommendId 12 and order 0 resolve RECOMMEND_ID to "12", DEFAULT_ORDER to "0"
	 * and STATUS to "0". Zero values are still written, unlike in
	 * SpecialTopicEntity.getSpecialTopicSql.
	 */
	public static String[] getRecommendSql(long recommendId, int order, JSONObject jsonObject)
	{
		List<String> sqlList = MelteNorDbHelper.getInstance().getJsonInsertUpdateSql(jsonObject,
				RecommendEntity.class, new JsonFieldResolver()
				{
					@Override
					public String resolveField(String columnName, String fieldName, JSONObject jsonObject,
							String interfaceName)
					{
						switch (columnName)
						{
							case COLUMN_RECOMMEND_ID:
								return recommendId + "";
							case COLUMN_DEFAULT_ORDER:
								return order + "";
							case COLUMN_STATUS:
								return "0";
						}

						// Every other column gets null from the resolver.
						return null;
					}
				});

		// When there are no statements, an empty array is returned rather than null.
		if (sqlList.size() > 0)
		{
			return sqlList.toArray(new String[sqlList.size()]);
		}

		return new String[] { };
	}

	public int getHeight()
	{
		return height;
	}

	public long getId()
	{
		// A missing id reads as 0.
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

	public int getWidth()
	{
		return width;
	}

	public void setHeight(int height)
	{
		this.height = height;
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

	public void setWidth(int width)
	{
		this.width = width;
	}
}
