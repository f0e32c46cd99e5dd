package database;

import android.content.Context;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import app.file.FileUtils;
import logging.Logger2;

import java.io.File;

/**
 * 改进Android原始的DatabaseHelper
 * 将数据库生成到sd卡
 */
public abstract class DatabaseHelper {
	/**
	 * The log tag is taken from SQLiteOpenHelper's simple name, not from this class, so these
	 * lines log under the platform helper's tag.
	 */
	private static final String TAG = SQLiteOpenHelper.class.getSimpleName();
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;

	private SQLiteDatabase database = null;

	private boolean isOpening = false;

	/**
	 * This is the fallback directory when no external files path is found. It is static, so every
	 * instance shares it, and the last constructor that gets a non-null path sets it for all
	 * helpers.
	 */
	public static String databaseDir = "/sdcard/MTXX/.database/";

	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * The database is not actually created or opened until
	 * {@link #getWritableDatabase} is called.
	 *
	 * @param context to use to open or create the database
	 * @param name    of the database file, or null for an in-memory database
	 * @param factory to use for creating cursor objects, or null for the default
	 * @param version number of the database (starting at 1); if the database is older,
	 *                {@link #onUpgrade} is called to allow the caller to update the database
	 */
	public DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
		// Zero is reserved: a freshly created file reports version 0, which is what triggers
		// onCreate below.
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}
		final String filepath = FileUtils.getExternalFilesPath(context);
		if (filepath != null) {
			// The trailing slash matters because getDatabaseFile appends the file name directly.
			// For example, "/x/files" becomes "/x/files/database/", and the file is
			// "/x/files/database/app.db".
			databaseDir = filepath + "/database/";
		}
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	/**
	 * SD下location
	 *
	 * @param filename name of the database file
	 * @return the file inside {@link #databaseDir}
	 */
	private File getDatabaseFile(final String filename) {
		// The directory is created only when external storage is mounted. The file path is
		// returned either way.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File databasefile = new File(databaseDir);
			if (!databasefile.exists()) {
				databasefile.mkdirs();
			}
		}
		return new File(databaseDir + filename);
	}

	/**
	 * 打开SD里的database
	 * <p>
	 * Create and/or open a database that will be used for reading and writing.
	 * The first time this is called, the database will be opened and
	 * {@link #onCreate}, {@link #onUpgrade} and/or {@link #onOpen} will be called.
	 * <p>
	 * <p>Once opened successfully, the database is cached, so you can
	 * call this method every time you need to write to the database.</p>
	 *
	 * @return a read/write database object
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database;  // The database is already open for business
		}

		// synchronized does not stop the same thread from re-entering, because Java monitors are
		// reentrant. This flag catches onCreate, onUpgrade or onOpen calling back into this
		// method.
		if (isOpening) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			isOpening = true;

			if (name == null) {
				// A null name opens an in-memory database with the default cursor factory, and
				// nothing is written to disk.
				db = SQLiteDatabase.create(null);
			} else {
				db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(name), factory);
			}
			// This local shadows the field. Here this.version is the target version and version is
			// the stored one.
			int version = db.getVersion();
			Logger2.debug(TAG, "### DBUPGRADE, old db version: " + version + " new version: " + this.version);
			if (version != this.version) {
				db.beginTransaction();
				try {
					if (version == 0) {
						Logger2.debug(TAG, "### DBUPGRADE, call on create");
						onCreate(db);
					} else {
						if (version > this.version) {
							Log.wtf(TAG, "Can't downgrade read-only database from version " +
									version + " to " + this.version + ": " + db.getPath());
							throw new SQLiteException("Can't downgrade database from version " +
									version + " to " + this.version + ": " + db.getPath());
						}
						Logger2.debug(TAG, "### DBUPGRADE, call on on upgrade");
						onUpgrade(db, version, this.version);
					}
					// The version is set inside the same transaction, so the new number commits
					// only together with the schema changes. If onCreate or onUpgrade throws, the
					// transaction is not marked successful, endTransaction rolls it back, the
					// stored version stays old and the exception is passed on to the caller.
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Logger2.error(e);
					throw e;
				} finally {
					db.endTransaction();
				}
			}
			// onOpen runs outside the transaction and after any create or upgrade.
			onOpen(db);
			success = true;
		} finally {
			isOpening = false;
			// The previously cached handle is closed only once the new one has opened. On failure
			// the new handle is closed and the cache is left untouched.
			if (success) {
				if (database != null) {
					try {
						database.close();
					} catch (Exception ignored) {
					}
				}
				database = db;
			} else {
				if (db != null) {
					db.close();
				}

			}
		}
		return database;
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should happen.
	 *
	 * @param db The database.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Called when the database needs to be upgraded. The implementation
	 * should use this method to drop tables, add tables, or do anything else it
	 * needs to upgrade to the new schema version.
	 * <p>
	 * This method executes within a transaction.  If an exception is thrown, all changes
	 * will automatically be rolled back.
	 * </p>
	 *
	 * @param db         The database.
	 * @param oldVersion The old database version.
	 * @param newVersion The new database version.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Called when the database has been opened.
	 *
	 * @param db The database.
	 */
	public void onOpen(SQLiteDatabase db) {
	}
}
