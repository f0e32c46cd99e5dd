/*
 * Holds the column names for the downloaded material table, its create statement, and the column
 * batches added at schema versions 1 through 6. Apart from the create statement, these statements
 * name the table with the literal "material" rather than TABLE_NAME.
 */
package database;

import android.provider.BaseColumns;

import java.util.ArrayList;

public class MaterialTable implements BaseColumns {

	public final static String TABLE_NAME = "material";

	public final static String TITLE = "title";
	public final static String DESCRIPTION = "description";
	public final static String MATERIAL_ID = "material_id";
	public final static String ONLINE_FLAG = "is_online";
	public final static String CATEGORY_ID = "catagory_id";
	public final static String DOWNLOADED_TIME = "downloaded_time";
	public final static String VERSION = "version";

	/**
	 * The ad message and validity columns are all nullable text in the create statement.
	 */
	public final static String AD_SINA_MESSAGE = "ad_sina_message";
	public final static String AD_QZONE_MESSAGE = "ad_qzone_message";
	public final static String AD_TENCENT_MESSAGE = "ad_tencent_message";
	public final static String AD_RENREN_MESSAGE = "ad_renren_message";
	public final static String AD_VALID_TIME = "ad_valid_time";

	/*素材路径*/
	public final static String SOURCE_PATH = "source_path";
	public final static String SOURCE_DIWEN_PATH = "source_diwen_path";
	public final static String SOURCE_THUMBNAIL_PATH = "source_thumbnail_path";

	public final static String TYPE = "type";

	/**
	 * statisticsId, enname, is_active, active_thumbnail_url, is_lock, subject_id and photo_amount
	 * exist only through the upgrade batches.
	 */
	public final static String STATISTICS_ID = "statisticsId";

	public final static String ENNAME = "enname";

	public final static String IS_NEW = "new";

	public static final String IS_ACTIVE = "is_active";
	public static final String ACTIVE_THUMBNAIL_URL = "active_thumbnail_url";
	public static final String IS_LOCK = "is_lock";
	public static final String SUBJECT_ID = "subject_id";
	public static final String PHOTO_AMOUNT = "photo_amount";



	/**
	 * Each row must supply material_id, catagory_id and downloaded_time, which are NOT NULL with
	 * no default. is_online starts at 0 and new starts at 1.
	 */
	public final static String createTableSql() {
		// A second row with an existing material_id fails its statement under ON CONFLICT FAIL.
		// SQLite keeps the changes that statement made before the failure and does not roll back
		// the transaction.
		return "create table if not exists " + TABLE_NAME + " ( " +
				_ID + " integer primary key autoincrement, " +
				TITLE + " text null, " +
				DESCRIPTION + " text null, " +
				MATERIAL_ID + " integer not null, " +
				ONLINE_FLAG + " integer not null default 0, " +
				CATEGORY_ID + " text not null, " +
				DOWNLOADED_TIME + " text not null, " +
				VERSION + " integer, " +
				AD_SINA_MESSAGE + " text null, " +
				AD_QZONE_MESSAGE + " text null, " +
				AD_TENCENT_MESSAGE + " text null, " +
				AD_RENREN_MESSAGE + " text null, " +
				AD_VALID_TIME + " text null, " +
				SOURCE_PATH + " text null, " +
				TYPE + " integer, " +
				IS_NEW + " integer not null default 1, " +
				SOURCE_DIWEN_PATH + " text null, " +
				SOURCE_THUMBNAIL_PATH + " text null, " +
				"unique (" + MATERIAL_ID + ") ON CONFLICT FAIL" +
				");";
	}

	/**
	 * Version 1 batch: nine columns for source, vip and ad data. The three NOT NULL columns
	 * default to 0, so existing rows stay valid.
	 */
	public final static ArrayList<String> getFirstUpgradeSqls() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("alter table material" + " add source_id text null");
		list.add("alter table material" + " add source_version text null");
		list.add("alter table material" + " add source_thumbnail_url text null");
		list.add("alter table material" + " add source_has_preview int" + " not null default 0");
		list.add("alter table material" + " add source_preview_url text null");
		list.add("alter table material" + " add vip int" + " not null default 0");
		list.add("alter table material" + " add has_ad int" + " not null default 0");
		list.add("alter table material" + " add ad_id text null");
		list.add("alter table material" + " add source_url text null");
		return list;
	}

	public final static ArrayList<String> getFilterUpgradeSqls() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("alter table material" + " add filter_id text null");
		// Existing and new rows get filter_type -1 unless a value is written.
		list.add("alter table material" + " add filter_type int" + " not null default -1");
		list.add("alter table material" + " add filter_clickcount text null");
		return list;
	}

	/**
	 * The column name is the mixed-case statisticsId.
	 */
	public final static ArrayList<String> getStatisticsUpgradeSqls() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("alter table material" + " add " + STATISTICS_ID + " text null");
		return list;
	}

	public final static ArrayList<String> getEnnameUpgradeSqls() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("alter table material" + " add " + ENNAME + " text null");
		return list;
	}

	/**
	 * Version 5 batch: lock flag, photo amount and subject id, all nullable.
	 */
	public static ArrayList<String> getLockUpgradeSqls() {
		ArrayList<String> list = new ArrayList<>();
		//是否锁定
		list.add("alter table material" + " add " + IS_LOCK + " integer");
		list.add("alter table material" + " add " + PHOTO_AMOUNT + "  integer");
		list.add("alter table material" + " add " + SUBJECT_ID + "  text null");
		return list;
	}

	/**
	 * Version 6 batch: the same pair of columns the online table gains in that step.
	 */
	public static ArrayList<String> getActiveUpgradeSqls() {
		ArrayList<String> list = new ArrayList<>();
		list.add("alter table material" + " add " + IS_ACTIVE + " integer");
		list.add("alter table material" + " add " + ACTIVE_THUMBNAIL_URL + " text null");
		return list;
	}
}
