/*
 * Builds the Room database for the video cache from the single TABLES description: that one array
 * drives table creation, dropping, schema validation and clearing, so a column added there changes
 * all four. createOpenHelper wires a RoomOpenHelper delegate at schema version 1 whose callbacks
 * create the tables, record the identity hash, validate the tables and forward lifecycle events to
 * the registered RoomDatabase callbacks. The three DAOs are built lazily and share this database
 * instance through their constructors.
 */
package com.danikula.videocache.lib3.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of VideoCache3DB: the four tables of its entities, checked on open, and
 * its three DAOs.
 */
public final class VideoCache3DB_Impl extends VideoCache3DB {
  /**
   * Written into room_master_table when the tables are created and passed to RoomOpenHelper as
   * both the current and the legacy hash, to be compared with the stored value on open.
   */
  private static final String IDENTITY_HASH = "7d0f2a1c5b9e4f3a8c6d2e1b0a9f8e7d";

  /** Each table with its columns: name, type, not null, primary key position. */
  private static final Object[][][] TABLES = {
      {{"dispatch_result"}, {"id", "TEXT", true, 1}, {"bean_json", "TEXT", false, 0}, {"network_type", "INTEGER", true, 0}},
      {{"VideoDispatchState"}, {"id", "TEXT", true, 1}, {"dispatch_state", "INTEGER", true, 0}},
      {{"url_download_info"}, {"id", "TEXT", true, 1}, {"url", "TEXT", true, 0}},
      {{"video_base_info"}, {"id", "TEXT", true, 1}, {"content_length", "INTEGER", true, 0}, {"mime", "TEXT", false, 0},
          {"source_url", "TEXT", true, 0}, {"url", "TEXT", true, 0}},
  };

  private volatile DispatchDao _dispatchDao;

  private volatile UrlDownloadDao _urlDownloadDao;

  private volatile VideoBaseInfoDao _videoBaseInfoDao;

  /** The CREATE TABLE statement of one entry of TABLES. */
  private static String createSql(Object[][] table) {
    // Example: the url_download_info entry yields CREATE TABLE IF NOT EXISTS `url_download_info`
    // (`id` TEXT NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`id`)).
    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `").append(table[0][0]).append("` (");
    for (int i = 1; i < table.length; i++) {
      sql.append('`').append(table[i][0]).append("` ").append(table[i][1]);
      if ((Boolean) table[i][2]) {
        sql.append(" NOT NULL");
      }
      sql.append(", ");
    }
    // The key is always written as `id` rather than read from the fourth cell, so every table in
    // TABLES needs an id column; this clause also follows the trailing comma of the last column.
    return sql.append("PRIMARY KEY(`id`))").toString();
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is schema version 1; a stored file at another version goes through
    // RoomOpenHelper's migration handling, which is where dropAllTables comes in.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (Object[][] table : TABLES) {
          _db.execSQL(createSql(table));
        }
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that RoomOpenHelper reads back on later opens; INSERT OR
        // REPLACE keeps that a single row when the tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        for (Object[][] table : TABLES) {
          // Only the four tables of TABLES are dropped; room_master_table stays.
          _db.execSQL("DROP TABLE IF EXISTS `" + table[0][0] + "`");
        }
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table is rebuilt as a TableInfo with no foreign keys or indices and compared with
        // what TableInfo.read finds in the file. The first mismatch ends the check with a message
        // naming the table and both descriptions, and RoomOpenHelper treats that false result as
        // an error.
        for (Object[][] table : TABLES) {
          final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>();
          for (int i = 1; i < table.length; i++) {
            String name = (String) table[i][0];
            // The fourth cell is the primary-key position: 1 for id and 0 for every other column.
            _columns.put(name, new TableInfo.Column(name, (String) table[i][1], (Boolean) table[i][2],
                (Integer) table[i][3], null, TableInfo.CREATED_FROM_ENTITY));
          }
          final String tableName = (String) table[0][0];
          final TableInfo _info = new TableInfo(tableName, _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(_db, tableName);
          if (!_info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, tableName + ".\n"
                    + " Expected:\n" + _info + "\n"
                    + " Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // All four tables are tracked by name, so observers of any of them are told of writes; there
    // are no FTS shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "dispatch_result", "VideoDispatchState", "url_download_info", "video_base_info");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes share one transaction, so either all four tables are emptied or, on an error,
      // none is.
      super.beginTransaction();
      for (Object[][] table : TABLES) {
        _db.execSQL("DELETE FROM `" + table[0][0] + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file,
      // and VACUUM then shrinks it. VACUUM cannot run inside a transaction, so it is skipped when
      // the caller already holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DispatchDao getDispatchDao() {
    // Double-checked locking: the volatile field is read without the lock on the common path, and
    // the lock on this database ensures only one DAO is built when threads race on the first call.
    // The other two getters work the same way.
    if (_dispatchDao == null) {
      synchronized (this) {
        if (_dispatchDao == null) {
          _dispatchDao = new DispatchDao_Impl(this);
        }
      }
    }
    return _dispatchDao;
  }

  @Override
  public UrlDownloadDao getUrlDownloadDao() {
    if (_urlDownloadDao == null) {
      synchronized (this) {
        if (_urlDownloadDao == null) {
          _urlDownloadDao = new UrlDownloadDao_Impl(this);
        }
      }
    }
    return _urlDownloadDao;
  }

  @Override
  public VideoBaseInfoDao getVideoBaseInfoDao() {
    if (_videoBaseInfoDao == null) {
      synchronized (this) {
        if (_videoBaseInfoDao == null) {
          _videoBaseInfoDao = new VideoBaseInfoDao_Impl(this);
        }
      }
    }
    return _videoBaseInfoDao;
  }
}
