/*
 * Opens material.db at schema version 8 and builds it from the three table classes. A database
 * reporting version 0 in onCreate gets the three create statements plus every version step. An
 * upgraded one gets only the steps from its stored version onward. Every batch runs through
 * executeStatements as one transaction.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import logging.Logger2;

public class MaterialDatabaseHelper extends DatabaseHelper {
	private static final String TAG = "b";
	private final static String DATABASE_NAME = "material.db";
	/**
	 * Raising this needs a new addVersionN method, a matching case in onUpgrade and a call in
	 * onCreate.
	 */
	private final static int CURRENT_VERSION = 8;

	public MaterialDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_VERSION);
	}

	/**
	 * Version 1 step: creates the sub-category table and adds the first column batch to the
	 * category, material and online tables.
	 */
	private void addVersion1Statements(ArrayList<String> sqls) {
		sqls.add(MaterialCategoryTable.createSubCategoryTableSql());
		sqls.addAll(MaterialCategoryTable.getFirstUpgradeSqls());
		sqls.addAll(MaterialTable.getFirstUpgradeSqls());
		sqls.addAll(MaterialOnlineTable.getSourceUpgradeSqls());
	}

	private void addVersion2Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialCategoryTable.getTypeOrderUpgradeSqls());
		sqls.addAll(MaterialTable.getFilterUpgradeSqls());
		sqls.addAll(MaterialOnlineTable.getSubCategoryNameUpgradeSqls());
	}

	private void addVersion3Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialCategoryTable.getBannerUpgradeSqls());
		sqls.addAll(MaterialTable.getStatisticsUpgradeSqls());
	}

	private void addVersion4Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialTable.getEnnameUpgradeSqls());
	}

	private void addVersion5Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialTable.getLockUpgradeSqls());
	}

	private void addVersion6Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialTable.getActiveUpgradeSqls());
		sqls.addAll(MaterialOnlineTable.getActiveUpgradeSqls());
	}

	private void addVersion7Statements(ArrayList<String> sqls) {
		sqls.addAll(MaterialOnlineTable.getFilterUpgradeSqls());
	}

	/**
	 * All statements run in one transaction. If any throws, the success mark is skipped and
	 * endTransaction rolls back the whole batch. The exception is then rethrown to the caller.
	 */
	private void executeStatements(SQLiteDatabase db, ArrayList<String> sqls) {
		// A null or empty list opens no transaction and does nothing.
		if (sqls != null && !sqls.isEmpty()) {
			db.beginTransaction();
			try {
				for (String sql : sqls) {
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// The finally block still ends the transaction before the exception leaves this
				// method.
				throw e;
			} finally {
				db.endTransaction();
			}
		}
	}

	// 第一次创建表
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger2.log(TAG, "### MTXXDatabase, onCreate db current version: " + db.getVersion());
		ArrayList<String> sqls = new ArrayList<String>();
		sqls.add(MaterialCategoryTable.createTableSql());
		sqls.add(MaterialOnlineTable.createTableSql());
		sqls.add(MaterialTable.createTableSql());
		// All seven step lists are appended after the create statements only when the database
		// reports version 0, so the base tables receive every later column.
		if (db.getVersion() == 0) {
			addVersion1Statements(sqls);
			addVersion2Statements(sqls);
			addVersion3Statements(sqls);
			addVersion4Statements(sqls);
			addVersion5Statements(sqls);
			addVersion6Statements(sqls);
			addVersion7Statements(sqls);
		}
		executeStatements(db, sqls);
	}

	// 从旧版本起依次补上之后各版本的语句
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger2.log(TAG, "### MTXXDatabase, old db version: " + oldVersion + " new version: " + newVersion);

		ArrayList<String> sqls = new ArrayList<String>();
		// No case breaks before 7, so each old version runs its own step and every later one. For
		// example, starting from 5 adds the lock, active and online filter steps, ten statements
		// in all.
		switch (oldVersion) {
			case 1:
				addVersion1Statements(sqls);
			case 2:
				addVersion2Statements(sqls);
			case 3:
				addVersion3Statements(sqls);
			case 4:
				addVersion4Statements(sqls);
			case 5:
				addVersion5Statements(sqls);
			case 6:
				addVersion6Statements(sqls);
			case 7:
				addVersion7Statements(sqls);
				break;
			// Old versions outside 1 to 7, including 8, add nothing, so nothing runs.
			default:
				break;
		}
		if (sqls.size() > 0) {
			executeStatements(db, sqls);
		}
	}
}
