/*
 * Holds one TOPIC row and, through its ModuleCatalog base, the module tree beneath it.
 * getSpecialTopicSql builds insert/update SQL from JSON like the banner and recommend builders,
 * but it leaves id and order unresolved when they are not positive. updateSubCategoryListInfo
 * walks module entries, then sub-modules, then categories, then sub-categories, and appends every
 * sub-category to a flat list. It then sorts that list by online sort, highest first.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;

import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.data.callback.JsonFieldResolver;
import app.meltenor.db.MelteNorDbHelper;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

import org.json.JSONObject;

/**
 * <p>
 * SpecialTopic实体类
 *
 */
@TableMeta(name = "TOPIC", simpleName = "T", version = 10, isMainTable = true)
@Keep
public class SpecialTopicEntity extends ModuleCatalog
{
	public static final String COLUMN_TOPIC_ID = "TOPIC_ID";
	public static final String COLUMN_TOPIC_SCHEME = "TOPIC_SCHEME";
	public static final String COLUMN_TOPIC_BANNER__URL = "TOPIC_BANNER__URL";
	public static final String COLUMN_TOPIC_NAME = "TOPIC_NAME";
	public static final String COLUMN_IS_VIP = "IS_VIP";
	public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
	public static final String COLUMN_STATUS = "STATUS";
	@ColumnMeta(columnName = COLUMN_TOPIC_ID, interfaceName = "id", primaryKey = true)
	private Long id;
	@ColumnMeta(columnName = COLUMN_TOPIC_NAME, version = 44, interfaceName = "name")
	private String title;
	@ColumnMeta(columnName = COLUMN_TOPIC_SCHEME, version = 44, interfaceName = "scheme")
	private String scheme;
	@ColumnMeta(columnName = COLUMN_TOPIC_BANNER__URL, version = 44, interfaceName = "banner")
	private String bannerUrl;
	/**
	 * Stored as 0 by default and read from the JSON side as "is_vip".
	 */
	@ColumnMeta(columnName = COLUMN_IS_VIP, defaultValue = "0", interfaceName = "is_vip", version = 37)
	private Boolean isVip;
	/**
	 * 状态位
	 */
	@ColumnMeta(columnName = COLUMN_STATUS, defaultValue = "0")
	private Integer status;
	@ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
	private Integer defaultOrder;
	/**
	 * Only updateSubCategoryListInfo adds to this list and nothing here clears it, so each call
	 * appends the whole tree again.
	 */
	private List<SubCategoryEntity> subCategoryEntities = new ArrayList<>();

	/**
	 * Unlike the other builders, order is a long here.
	 */
	public static String[] getSpecialTopicSql(long topicId, long order, JSONObject jsonObject)
	{
		List<String> sqlList = MelteNorDbHelper.getInstance().getJsonInsertUpdateSql(jsonObject,
				SpecialTopicEntity.class, new JsonFieldResolver()
				{
					@Override
					public String resolveField(String columnName, String fieldName, JSONObject jsonObject,
							String interfaceName)
					{
						switch (columnName)
						{
							case COLUMN_TOPIC_ID:
								// Only a positive id is resolved: topicId 7 gives "7", while 0 or
								// a negative value gives null.
								return topicId > 0 ? topicId + "" : null;
							case COLUMN_DEFAULT_ORDER:
								// Order follows the same rule, so order 0 leaves DEFAULT_ORDER
								// unresolved.
								return order > 0 ? order + "" : null;
							case COLUMN_STATUS:
								return "0";
						}

						return null;
					}
				});

		// There is no size check, but converting an empty list still gives an empty array, the
		// same result as in the other builders.
		return sqlList.toArray(new String[sqlList.size()]);
	}

	public String getBannerUrl()
	{
		return bannerUrl;
	}

	public long getId()
	{
		return id == null ? 0 : id;
	}

	public String getScheme()
	{
		return scheme;
	}

	public List<SubCategoryEntity> getSubCategoryEntities()
	{
		return subCategoryEntities;
	}

	public String getTitle()
	{
		return title;
	}

	public void setBannerUrl(String bannerUrl)
	{
		this.bannerUrl = bannerUrl;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void updateSubCategoryListInfo()
	{
		// The entries come from the ModuleCatalog base, so they must be loaded before this call.
		List<ModuleEntry> moduleEntries = getModuleEntities();

		for (ModuleEntry moduleEntry : moduleEntries)
		{
			List<SubModuleEntity> subModuleEntities = moduleEntry.getSubModules();

			for (SubModuleEntity subModuleEntity : subModuleEntities)
			{
				List<CategoryEntity> categoryEntities = subModuleEntity.getCategories();

				for (CategoryEntity categoryEntity : categoryEntities)
				{
					// This reads the full source list, so sub-categories with no materials are
					// collected too.
					List<SubCategoryEntity> subMaterialCategories = categoryEntity.getAllCategoryMaterials();

					for (SubCategoryEntity subMaterialCategory : subMaterialCategories)
					{
						subCategoryEntities.add(subMaterialCategory);
					}
				}
			}
		}

		//按onlineSort由大到小排列
		Collections.sort(subCategoryEntities, new Comparator<SubCategoryEntity>()
		{
			@Override
			public int compare(SubCategoryEntity a, SubCategoryEntity b)
			{
				// Equal keys compare as 0, and Collections.sort is stable, so ties keep their tree
				// order.
				if (a.getOnlineSort() == b.getOnlineSort())
				{
					return 0;
				}
				// A larger onlineSort sorts first: with 5 against 3 this returns −1, so the 5
				// comes before the 3.
				return a.getOnlineSort() > b.getOnlineSort() ? -1 : 1;
			}
		});
	}
}
