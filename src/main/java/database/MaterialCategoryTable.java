/*
 * Builds the SQL text for the material category and sub-category tables, along with the column
 * additions applied when the schema moves up a version. Each static method returns fresh strings
 * or a new list. The database helper collects these in version order and then runs them as one
 * batch.
 */
package database;

import android.provider.BaseColumns;

import java.util.ArrayList;

public class MaterialCategoryTable implements BaseColumns {

	/**
	 * The column name is spelled "catgory_id" and is shared by both tables this class creates; the
	 * material and online tables use "catagory_id" instead.
	 */
	public final static String CATEGORY_ID = "catgory_id";

	/**
	 * Only getTypeOrderUpgradeSqls adds this column; the create statement does not include it.
	 */
	public static final String TYPE_ORDER = "type_order";

	public final static String NAME = "name";
	public final static String URL = "url";
	public final static String UPDATE_TIME = "update_time";
	public final static String COUNT = "count";
	public final static String NEW_COUNT = "new_count";
	public final static String NEED_UPDATE = "need_update";
	public final static String THUMBNAIL = "thumbnail";
	public final static String INNER_THUMNAIL = "innerthumb";
	public final static String MIN_VERSION = "minversion";
	public final static String MAX_VERSION = "maxversion";
	public final static String DISTRICT_TYPE = "district_type";
	public final static String BANNER_TITLE = "banner_title";
	public final static String POP_TITLE = "pop_title";
	public final static String POP_DESCRIBE = "pop_describe";
	public static final String DOWNLOAD_URL = "download_url";
	public static final String APPID = "appid";
	public static final String PLACEMENTID = "placementid";
	public final static String BANNER_IMAGE = "banner_image";
	public final static String BANNER_CONTENT = "banner_content";

	public final static String TABLE_NAME = "material_category";

	public final static String SUB_TABLE_NAME = "material_sub_category";

	public final static String SUB_CATAGORY_ID = "sub_catgory_id";

	/**
	 * Base category table only. Columns such as need_update, thumbnail and the banner fields are
	 * absent here and reach the table through the upgrade lists.
	 */
	public final static String createTableSql() {
		return "create table if not exists " + TABLE_NAME + " ( " +
				_ID + " integer primary key autoincrement, " +
				CATEGORY_ID + " text not null, " +
				NAME + " text null, " +
				URL + " text, " +
				UPDATE_TIME + " text null, " +
				COUNT + " integer, " +
				NEW_COUNT + " integer " +
				");";
	}

	/**
	 * Created as part of the version 1 statements. It already carries inline every column that
	 * getFirstUpgradeSqls adds to the category table, except innerthumb.
	 */
	public final static String createSubCategoryTableSql() {
		return "create table if not exists " + SUB_TABLE_NAME + " ( " +
				_ID + " integer primary key autoincrement, " +
				CATEGORY_ID + " text not null, " +
				SUB_CATAGORY_ID + " text not null, " +
				NAME + " text null, " +
				URL + " text, " +
				UPDATE_TIME + " text null, " +
				NEED_UPDATE + " integer not null default 1, " +
				THUMBNAIL + " text null, " +
				MIN_VERSION + " integer, " +
				MAX_VERSION + " integer, " +
				DISTRICT_TYPE + " integer not null default 0, " +
				BANNER_TITLE + " text null, " +
				POP_TITLE + " text null, " +
				POP_DESCRIBE + " text null, " +
				DOWNLOAD_URL + " text null, " +
				APPID + " text null, " +
				PLACEMENTID + " text null, " +
				COUNT + " integer, " +
				NEW_COUNT + " integer " +
				");";
	}

	/**
	 * Returns twelve ALTER TABLE statements with one column each, because SQLite adds a single
	 * column per statement.
	 */
	public final static ArrayList<String> getFirstUpgradeSqls() {
		ArrayList<String> list = new ArrayList<String>();

		// SQLite accepts an added NOT NULL column only when it has a non-null default, and that
		// default also fills existing rows with 1.
		list.add("alter table " + TABLE_NAME + " add " + NEED_UPDATE + " int" + " not null default 1");
		list.add("alter table " + TABLE_NAME + " add " + THUMBNAIL + " text null");
		list.add("alter table " + TABLE_NAME + " add " + INNER_THUMNAIL + " text null");
		list.add("alter table " + TABLE_NAME + " add " + MIN_VERSION + " int");
		list.add("alter table " + TABLE_NAME + " add " + MAX_VERSION + " int");
		list.add("alter table " + TABLE_NAME + " add " + DISTRICT_TYPE + " int" + " not null default 0");
		list.add("alter table " + TABLE_NAME + " add " + BANNER_TITLE + " text null");
		list.add("alter table " + TABLE_NAME + " add " + POP_TITLE + " text null");
		list.add("alter table " + TABLE_NAME + " add " + POP_DESCRIBE + " text null");
		list.add("alter table " + TABLE_NAME + " add " + DOWNLOAD_URL + " text null");
		list.add("alter table " + TABLE_NAME + " add " + APPID + " text null");
		list.add("alter table " + TABLE_NAME + " add " + PLACEMENTID + " text null");

		return list;
	}

	/**
	 * Version 2 change: adds type_order to the category table.
	 */
	public final static ArrayList<String> getTypeOrderUpgradeSqls() {
		ArrayList<String> list = new ArrayList<>();
		list.add("alter table " + TABLE_NAME + " add " + TYPE_ORDER + " int");
		return list;
	}

	/**
	 * Version 3 change: adds banner image and banner content columns, both nullable.
	 */
	public final static ArrayList<String> getBannerUpgradeSqls() {
		ArrayList<String> list = new ArrayList<>();
		list.add("alter table " + TABLE_NAME + " add " + BANNER_IMAGE + " text null");
		list.add("alter table " + TABLE_NAME + " add " + BANNER_CONTENT + " text null");
		return list;
	}
}
