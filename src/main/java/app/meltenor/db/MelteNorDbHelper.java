/*
 * Shared SQLite helper at schema version 84, built on OrmHelper with table classes from
 * TableControlUtil. Creation and every upgrade pass a generated statement list to
 * executeInTransaction: seed rows for each module's sub modules and their categories, then data
 * changes gated on the old version. It also reads a table or a SELECT, and reads or deletes
 * DOWNLOAD_STATUS rows by MATERIAL_ID.
 */
package app.meltenor.db;

import android.database.Cursor;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity;

import android.database.sqlite.SQLiteDatabase;

import app.orm.OrmHelper;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.db.TableControlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 素材中心数据库
 */
public class MelteNorDbHelper extends OrmHelper {
    private static final String DB_NAME = "MelteNor.db";

    private static MelteNorDbHelper instance;

    /**
     * Bound to the application context; version 84 is the newest version onUpgrade moves to.
     */
    private MelteNorDbHelper() {
        super(BaseApplication.getApplication(),
                DB_NAME,
                84);
    }

    /**
     * oldVersion -1 stands for a fresh install, as passed by onCreate; any other value is the
     * version being upgraded from.
     */
    private static String[] buildUpgradeStatements(int oldVersion) {
        List<String> upgradeList = new ArrayList<>();

        //功能模块配置信息
        {
            // defaultOrder counts across every sub module of every module without resetting, while
            // subDefaultOrder restarts at 0 per sub module: a first module with s1 (categories c1,
            // c2) and s2 gives s1 0, c1 0, c2 1, s2 1.
            int defaultOrder = 0;
            for (Module module : Module.values()) {
                for (SubModule subModule : module.getSubModuleTypes()) {
                    // INSERT OR IGNORE skips any row that would break a uniqueness constraint, so
                    // repeating the seed on each upgrade does not fail on rows already present.
                    upgradeList.add("INSERT OR IGNORE INTO SUB_MODULE (MODULE_ID,SUB_MODULE_ID,DEFAULT_ORDER)"
                            + " VALUES (" + module.getId() + ","
                            + subModule.getSubModuleId() + ","
                            + defaultOrder + ")");

                    int subDefaultOrder = 0;
                    for (Category category : subModule.getSubCategoryTypes()) {

                        upgradeList.add("INSERT OR IGNORE INTO CATEGORY (SUB_MODULE_ID,CATEGORY_ID,DEFAULT_ORDER)"
                                + " VALUES (" + subModule.getSubModuleId() + ","
                                + category.getCategoryId() + ","
                                + subDefaultOrder++ + ")");
                    }
                    defaultOrder++;
                }
            }
        }

        {
            //非初次安装
            if (oldVersion != -1) {

                //重置相机贴纸分类中已下载的特殊素材的下载状态
                if (oldVersion < 41) {
                    upgradeList.add("UPDATE DOWNLOAD_STATUS SET DOWNLOAD_STATUS=0,DOWNLOAD_PROGRESS=0"
                            + " WHERE MATERIAL_ID IN (SELECT DOWNLOAD_STATUS.MATERIAL_ID"
                            + " FROM MATERIAL,DOWNLOAD_STATUS"
                            + " WHERE (MATERIAL.CATEGORY_ID=" + Category.CAMERA_STICKER.getCategoryId()
                            + " OR MATERIAL.CATEGORY_ID=" + Category.CAMERA_AR_OPERATE_STICKER.getCategoryId() + ")"
                            + " AND MATERIAL.MATERIAL_FEATURE=1"
                            + " AND MATERIAL.MATERIAL_ID=DOWNLOAD_STATUS.MATERIAL_ID"
                            + " AND DOWNLOAD_STATUS.DOWNLOAD_STATUS=2)");

                }

                //调整分类1010中无标签素材的默认排序
                if (oldVersion < 42) {
                    // Not idempotent, so it must run once: later upgrades start at 42 or above and
                    // skip it.
                    upgradeList.add("UPDATE MATERIAL SET DEFAULT_ORDER=DEFAULT_ORDER-9997"
                            + " WHERE MATERIAL_TAG=0"
                            + " AND CATEGORY_ID=1010");
                }

                //统一分类1012下素材的子分类
                if (oldVersion < 47) {
                    upgradeList.add("UPDATE MATERIAL"
                            + " SET SUB_CATEGORY_ID=1012100"
                            + " WHERE CATEGORY_ID=1012"
                            + " AND SUB_CATEGORY_ID!=1012100"
                    );
                }
            }

            //将以下素材标记为用户已屏蔽
            if (oldVersion < 51) {
                String s = "20075051210";
                // Each id is parsed as a long and written as a numeric literal; a conflicting
                // existing row is left unchanged.
                upgradeList.add(
                        "INSERT OR IGNORE INTO MATERIAL_STATUS (MATERIAL_ID,USER_DISMISS)"
                                + " VALUES (" + Long.parseLong(s) + "," + "1" + ")"
                );

                s = "20075051258";
                upgradeList.add(
                        "INSERT OR IGNORE INTO MATERIAL_STATUS (MATERIAL_ID,USER_DISMISS)"
                                + " VALUES (" + Long.parseLong(s) + "," + "1" + ")"
                );

                s = "20085081311";
                upgradeList.add(
                        "INSERT OR IGNORE INTO MATERIAL_STATUS (MATERIAL_ID,USER_DISMISS)"
                                + " VALUES (" + Long.parseLong(s) + "," + "1" + ")"
                );

                s = "20085081231";
                upgradeList.add(
                        "INSERT OR IGNORE INTO MATERIAL_STATUS (MATERIAL_ID,USER_DISMISS)"
                                + " VALUES (" + Long.parseLong(s) + "," + "1" + ")"
                );
            }

            //重置所有素材、子模块及分类为已浏览状态
            if (oldVersion < 75) {
                upgradeList.add("UPDATE MATERIAL SET MATERIAL_IS_NEW=0");
                upgradeList.add("UPDATE SUB_MODULE SET IS_NEW=0");
                upgradeList.add("UPDATE CATEGORY SET NEW_COUNT=0");
            }

            //重置子模块记录的最新id
            if (oldVersion < 77) {
                upgradeList.add("UPDATE SUB_MODULE SET RECORD_LATEST_ID=0");
            }
        }

        return upgradeList.toArray(new String[upgradeList.size()]);
    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls do not build two
     * helpers.
     */
    public static synchronized MelteNorDbHelper getInstance() {
        if (instance == null) {
            instance = new MelteNorDbHelper();
        }
        return instance;
    }

    /**
     * The rows that a FieldKey names: a table's rows, or the rows of the SELECT it holds (as the
     * font list's key does).
     */
    public Cursor queryTable(String key) {
        // Checks the first seven characters for "SELECT " ignoring case: "select name from fonts"
        // passes as it is, "MATERIAL" becomes "SELECT * FROM MATERIAL".
        return query(key.regionMatches(true, 0, "SELECT ", 0, 7) ? key : "SELECT * FROM " + key);
    }

    /**
     * The stored download rows of entity (their MATERIAL_ID keys in DOWNLOAD_STATUS); empty when
     * the entity has no id or no row yet.
     */
    public synchronized List<String> queryPaths(DownloadEntity entity) {
        List<String> keys = new ArrayList<>();
        if (entity == null || entity.id2 == null) {
            return keys;
        }
        // The id is bound as a parameter, and try-with-resources closes the cursor even if reading
        // fails; each matching row adds one key.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT MATERIAL_ID FROM DOWNLOAD_STATUS WHERE MATERIAL_ID = ?", new String[]{String.valueOf(entity.id2)})) {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        }
        return keys;
    }

    /** Removes the download rows with these keys (see queryPaths). */
    public synchronized void deleteByPaths(String... keys) {
        SQLiteDatabase db = getWritableDatabase();
        // One delete per key with no transaction around them; an empty call deletes nothing, and
        // the instance lock is shared with queryPaths.
        for (String key : keys) {
            db.delete("DOWNLOAD_STATUS", "MATERIAL_ID = ?", new String[]{key});
        }
    }

    @Override
    protected List<Class> getTableClasses() {
        return TableControlUtil.getTableClass();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Base creation runs first; then the seed and the changes not limited to upgrades run with
        // -1.
        super.onCreate(db);
        executeInTransaction(db, buildUpgradeStatements(-1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Base upgrade runs first, then the statements built for oldVersion.
        super.onUpgrade(db, oldVersion, newVersion);
        executeInTransaction(db, buildUpgradeStatements(oldVersion));
    }
}
