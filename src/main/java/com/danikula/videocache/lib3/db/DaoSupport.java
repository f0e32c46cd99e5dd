package com.danikula.videocache.lib3.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * What the video cache DAOs share: a write statement in its own transaction, and reads of one
 * row or one value. Arguments bind to the statement's ? in order.
 */
abstract class DaoSupport {
  protected final RoomDatabase __db;

  DaoSupport(RoomDatabase __db) {
    this.__db = __db;
  }

  protected void write(String sql, Object... args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __db.compileStatement(sql);
    SimpleSQLiteQuery.bind(_stmt, args);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  protected Cursor query(String sql, Object... args) {
    __db.assertNotSuspendingTransaction();
    return __db.query(sql, args);
  }

  /** The first column of the first row as an int; 0 when there is no row. */
  protected int queryInt(String sql, Object... args) {
    try (Cursor _cursor = query(sql, args)) {
      return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : 0;
    }
  }

  /** The first column of the first row as text; null when there is no row. */
  protected String queryString(String sql, Object... args) {
    try (Cursor _cursor = query(sql, args)) {
      return _cursor.moveToFirst() ? _cursor.getString(0) : null;
    }
  }
}
