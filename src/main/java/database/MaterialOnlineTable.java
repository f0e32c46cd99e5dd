/*
 * Builds the SQL that creates the online material table and the column additions it receives at
 * schema versions 1, 2, 6 and 7. Each method returns a new list, which the database helper appends
 * to its batch.
 */
package database;

import android.provider.BaseColumns;

import java.util.ArrayList;

public class MaterialOnlineTable implements BaseColumns {

    public final static String TABLE_NAME = "material_online";

    public final static String MATERIAL_ID = "material_id";
    /**
     * Spelled "catagory_id" as in the material table, unlike the category tables' "catgory_id".
     * Here it is stored as integer not null.
     */
    public final static String CATEGORY_ID = "catagory_id";
    public final static String PREVIEW_PATH = "preview_path";
    public final static String THUMBNAIL_PATH = "thumbnail_path";

    public final static String STATUS = "status";
    public final static String VIP_ONLY = "vip";
    public final static String VERSION = "version";
    public final static String TYPE_ORDER = "type_order";

    public final static String SUB_CATEGORY_NAME = "sub_category_name";
    public static final String IS_ACTIVE = "is_active";
    public static final String ACTIVE_THUMBNAIL_URL = "active_thumbnail_url";
    public static final String FILTER_TYPE = "filter_type";
    public static final String TITLE = "title";
    public static final String ENNAME = "enname";


    /**
     * Base columns only. The sub_catagory_id, source and ad columns, sub_category_name, the active
     * pair and the filter trio all arrive through the upgrade lists.
     */
    public final static String createTableSql() {
        return "create table if not exists " + TABLE_NAME + " ( " +
                _ID + " integer primary key autoincrement, " +
                MATERIAL_ID + " integer not null, " +
                CATEGORY_ID + " integer not null, " +
                PREVIEW_PATH + " text null, " +
                THUMBNAIL_PATH + " text null, " +
                STATUS + " integer default 0, " +
                VIP_ONLY + " integer default 0, " +
                VERSION + " integer, " +
                TYPE_ORDER + " integer" +
                ");";
    }

    /**
     * Ten statements that write the table and column names inline instead of using constants, so
     * renaming TABLE_NAME would not reach them.
     */
    public final static ArrayList<String> getSourceUpgradeSqls() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("alter table material_online" + " add sub_catagory_id text null");
        list.add("alter table material_online" + " add minversion integer");
        list.add("alter table material_online" + " add maxversion integer");
        list.add("alter table material_online" + " add source_id text null");
        list.add("alter table material_online" + " add source_thumbnail_url text null");
        // SQLite needs a default to add a NOT NULL column, so existing rows get 0.
        list.add("alter table material_online" + " add source_has_preview int" + " not null default 0");
        list.add("alter table material_online" + " add source_preview_url text null");
        list.add("alter table material_online" + " add has_ad int" + " not null default 0");
        list.add("alter table material_online" + " add ad_id text null");
        list.add("alter table material_online" + " add source_url text null");
        return list;
    }

    /**
     * Adds one nullable column for the sub-category name.
     */
    public final static ArrayList<String> getSubCategoryNameUpgradeSqls() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("alter table material_online add " + SUB_CATEGORY_NAME + " text null");
        return list;
    }

    /**
     * The column names match MaterialTable's is_active and active_thumbnail_url, so both tables
     * gain the same pair at version 6.
     */
    public final static ArrayList<String> getActiveUpgradeSqls() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("alter table " + TABLE_NAME + " add " + IS_ACTIVE + " integer");
        list.add("alter table " + TABLE_NAME + " add " + ACTIVE_THUMBNAIL_URL + " text null");
        return list;
    }

    /**
     * Adds filter_type, title and enname. The title and enname names are also used by the material
     * table.
     */
    public final static ArrayList<String> getFilterUpgradeSqls() {
        ArrayList<String> list = new ArrayList<>();
        list.add("alter table " + TABLE_NAME + " add " + FILTER_TYPE + " integer");
        list.add("alter table " + TABLE_NAME + " add " + TITLE + " text null");
        list.add("alter table " + TABLE_NAME + " add " + ENNAME + " text null");
        return list;
    }
}
