/*
 * Holds one CATEGORY row, keyed by category id together with sub-module id, and the sub-categories
 * beneath it, and it implements the MaterialLoader copy and fill hooks. Gson fills the source list
 * from "sub_categories", and onCopy merges newer data into it. onFillData pushes download status,
 * user id and category id down to each sub-category. generateShowData or onSortData then rebuilds
 * the shown list from the source list, keeping only sub-categories that hold materials.
 */
package com.renvozo.meitupic.meltenor.core.baseentities.tables;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.material.MaterialDataControl;
import app.material.MaterialLoader;
import db.meta.ColumnMeta;
import db.meta.TableMeta;

@TableMeta(name = "CATEGORY", simpleName = "C", version = 10, isMainTable = true)
@Keep
public class CategoryEntity implements MaterialLoader.CopyableData, MaterialLoader.FillableData
{
	public static final String COLUMN_CATEGORY_ID = "CATEGORY_ID";
	public static final String COLUMN_SUB_MODULE_ID = "SUB_MODULE_ID";
	public static final String COLUMN_CATEGORY_NAME_ZH = "CATEGORY_NAME_ZH";
	public static final String COLUMN_CATEGORY_NAME_TW = "CATEGORY_NAME_TW";
	public static final String COLUMN_CATEGORY_NAME_EN = "CATEGORY_NAME_EN";
	public static final String COLUMN_NEW_COUNT = "NEW_COUNT";
	public static final String COLUMN_STATUS = "STATUS";
	public static final String COLUMN_MIN_DISPLAY_VERSION = "MIN_DISPLAY_VERSION";
	public static final String COLUMN_MAX_DISPLAY_VERSION = "MAX_DISPLAY_VERSION";
	public static final String COLUMN_UPDATED_AT = "UPDATED_AT";
	public static final String COLUMN_DEFAULT_ORDER = "DEFAULT_ORDER";
	/**
	 * 状态位
	 */
	@ColumnMeta(columnName = COLUMN_STATUS, defaultValue = "0")
	private Integer status;
	@ColumnMeta(columnName = COLUMN_MIN_DISPLAY_VERSION)
	private Integer minDisplayVersion;
	@ColumnMeta(columnName = COLUMN_MAX_DISPLAY_VERSION)
	private Integer maxDisplayVersion;
	@ColumnMeta(columnName = COLUMN_CATEGORY_NAME_EN)
	private String nameEN;
	@ColumnMeta(columnName = COLUMN_CATEGORY_NAME_TW)
	private String nameTW;
	@ColumnMeta(columnName = COLUMN_CATEGORY_NAME_ZH)
	private String nameZH;
	@SerializedName("category_id")
	@ColumnMeta(columnName = COLUMN_CATEGORY_ID, primaryKey = true)
	private Long categoryId;
	/**
	 * 类别中最新的素材id
	 */
	@SerializedName("updated_at")
	@ColumnMeta(columnName = COLUMN_UPDATED_AT, interfaceName = "updated_at", defaultValue = "0",
			version = 48)
	private Long latestId;
	/**
	 * Together with CATEGORY_ID this makes up the table's composite primary key.
	 */
	@ColumnMeta(columnName = COLUMN_SUB_MODULE_ID, primaryKey = true)
	private Long subModuleId;
	/**
	 * All sub-categories in arrival order, including empty ones; every walk in this class iterates
	 * this list.
	 */
	@SerializedName("sub_categories")
	private final List<SubCategoryEntity> mSourceSubCategoryEntities =
			Collections.synchronizedList(new ArrayList<SubCategoryEntity>());
	/**
	 * 显示用的分类数据，是mSourceSubCategoryEntities过滤后的结果
	 */
	private final List<SubCategoryEntity> mShowSubCategoryEntities =
			Collections.synchronizedList(new ArrayList<SubCategoryEntity>());
	@ColumnMeta(columnName = "NEW_COUNT", version = 13, defaultValue = "0")
	private Integer newCount;
	@ColumnMeta(columnName = COLUMN_DEFAULT_ORDER, defaultValue = "0")
	private Integer defaultOrder;

	/**
	 * Set only by the constructor, so it is never replaced afterwards.
	 */
	private Category mCategory;

	/**
	 * Only the category id is copied from the given Category; the other columns stay null until
	 * the database or JSON fills them, and their getters report null as 0.
	 */
	public CategoryEntity(@NonNull Category category)
	{
		super();
		this.categoryId = category.getCategoryId();
		mCategory = category;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality looks only at the category id, so entities under different sub-modules with the
		// same category id count as equal; hashCode uses the same id.
		return o instanceof CategoryEntity && ((CategoryEntity) o).getCategoryId() == getCategoryId();
	}

	/**
	 * 当数据更新, 调用此方法产生最新的显示数据
	 */
	public void generateShowData()
	{
		// Clearing first keeps repeated calls from adding duplicates.
		mShowSubCategoryEntities.clear();

		if (mSourceSubCategoryEntities != null)
		{
			for (SubCategoryEntity entity : mSourceSubCategoryEntities)
			{
				// A sub-category with no materials is left out of the shown list but stays in the
				// source list.
				if (entity.getMaterials().size() > 0)
				{
					mShowSubCategoryEntities.add(entity);
				}
			}
		}
	}

	/**
	 * 获取所有素材
	 */
	public List<SubCategoryEntity> getAllCategoryMaterials()
	{
		return mSourceSubCategoryEntities;
	}

	public Category getCategory()
	{
		return mCategory;
	}

	/**
	 * 获取分类ID
	 */
	public long getCategoryId()
	{
		return categoryId == null ? 0 : categoryId;
	}

	/**
	 * 获取类别最新的素材ID
	 */
	public long getLatestId()
	{
		return latestId == null ? 0 : latestId;
	}

	/**
	 * 获取类别新增素材数量
	 */
	public int getNewCount()
	{
		return newCount == null ? 0 : newCount;
	}

	/**
	 * 根据postion获取子类中的素材数据
	 */
	public MaterialEntity getShowCategoryMaterialEntityByPosition(int position)
	{
		int preTotalCount = 0;
		int totalCount = 0;

		for (SubCategoryEntity entity : mSourceSubCategoryEntities)
		{
			totalCount += entity.getMaterials().size();

			if (position >= preTotalCount && position < totalCount)
			{
				return entity.getMaterials().get(position - preTotalCount);
			}

			preTotalCount = totalCount;
		}

		return null;
	}

	/**
	 * 获取所有素材总数目
	 */
	public int getShowCategoryMaterialTotalCount()
	{
		// Counts over the source list; empty sub-categories add 0, so the total equals the sum
		// over the shown list.
		int totalCount = 0;

		for (SubCategoryEntity entity : mSourceSubCategoryEntities)
		{
			totalCount += entity.getMaterials().size();
		}

		return totalCount;
	}

	/**
	 * 获取所有素材
	 */
	public List<SubCategoryEntity> getShowCategoryMaterials()
	{
		return mShowSubCategoryEntities;
	}

	@Override
	public int hashCode()
	{
		// The long id is narrowed to int; equal ids still give equal hashes, which keeps this
		// consistent with equals.
		return (int) getCategoryId();
	}

	@Override
	public void onCopy(Object data)
	{
		// Any other type is ignored without error.
		if (!(data instanceof CategoryEntity))
		{
			return;
		}

		CategoryEntity newData = (CategoryEntity) data;

		// Each incoming sub-category is matched by SubCategoryEntity.equals. A match has the new
		// data copied into it, and a non-match is appended at the end. Old entries missing from
		// the new data are kept, and the category's own fields are not copied.
		for (SubCategoryEntity newSubCategoryEntity : newData.mSourceSubCategoryEntities)
		{
			boolean hasCopyed = false;

			for (SubCategoryEntity oldSubCategoryEntity : mSourceSubCategoryEntities)
			{
				if (oldSubCategoryEntity.equals(newSubCategoryEntity))
				{
					oldSubCategoryEntity.onCopy(newSubCategoryEntity);
					hasCopyed = true;
					break;
				}
			}

			if (!hasCopyed)
			{
				mSourceSubCategoryEntities.add(newSubCategoryEntity);
			}
		}
	}

	@Override
	public void onFillData()
	{
		// Stored download status is loaded first so the stale-status reset works on current values
		// before each entity fills itself.
		MaterialDataControl.loadSubCategoryDownloadStatus(mSourceSubCategoryEntities);
		SubCategoryDownloadQueue.getInstance().resetStaleStatus(mSourceSubCategoryEntities);

		for (SubCategoryEntity entity : mSourceSubCategoryEntities)
		{
			if (entity.getUserEntity() != null)
			{
				// The user id is taken from the nested user entity only when one is present.
				entity.setUserID(entity.getUserEntity().getId());
			}

			// The category id is pushed down even when it is null.
			entity.setCategoryId(categoryId);
			entity.onFillData();
		}
	}

	/**
	 * Like generateShowData, but each sub-category sorts its materials first, so the emptiness
	 * check runs after sorting.
	 */
	public void onSortData()
	{
		if (mShowSubCategoryEntities != null)
		{
			mShowSubCategoryEntities.clear();
		}

		if (mSourceSubCategoryEntities != null)
		{
			for (SubCategoryEntity entity : mSourceSubCategoryEntities)
			{
				entity.onSortData();
				if (entity.getMaterials().size() > 0 && mShowSubCategoryEntities != null)
				{
					mShowSubCategoryEntities.add(entity);
				}
			}
		}
	}

	public void setCategoryId(Long id)
	{
		categoryId = id;
	}

	public void setLatestId(long id)
	{
		latestId = id;
	}

	public void setNewCount(int count)
	{
		newCount = count;
	}
}
