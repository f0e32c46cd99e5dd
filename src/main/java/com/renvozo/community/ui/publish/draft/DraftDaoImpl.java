/*
 * Implements DraftDao on a RoomDatabase. Three statement adapters write Draft rows, three read
 * paths build Draft objects from cursors, and the remaining methods delegate to DraftActions with
 * this instance. Each write runs in its own transaction. Each read maps columns by name, decodes
 * upload_feed through UploadFeedConverter and then sets userId from the uid column, because the
 * Draft constructor would otherwise fill it from the current login. The paged and live reads keep
 * one prepared statement for the life of their factory or LiveData.
 */
package com.renvozo.community.ui.publish.draft;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvozo.community.ui.publish.bean.CommunityUploadFeed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DraftDaoImpl implements DraftDao {
  /**
   * Database that owns the connection, the transactions and the invalidation tracker used below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Draft> __insertionAdapterOfDraft;

  private final EntityDeletionOrUpdateAdapter<Draft> __deletionAdapterOfDraft;

  private final EntityDeletionOrUpdateAdapter<Draft> __updateAdapterOfDraft;

  public DraftDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapters are built once here and reused; each one binds a Draft to its SQL placeholders
    // in column order.
    this.__insertionAdapterOfDraft = new EntityInsertionAdapter<Draft>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a draftId of 0 into NULL so SQLite assigns the next autoincrement id; any
        // other id replaces the row with that key.
        return "INSERT OR REPLACE INTO `draft` (`_id`,`upload_feed`,`update_time`,`draft_type`,`uid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Draft value) {
        stmt.bindLong(1, value.draftId);
        final String _tmp;
        // A null feed is stored as SQL NULL rather than as text.
        _tmp = UploadFeedConverter.toJson3(value.uploadFeed);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.updateTime);
        stmt.bindLong(4, value.draftType);
        stmt.bindLong(5, value.userId);
      }
    };
    // Deletion matches by key only, so a Draft with just draftId set is enough.
    this.__deletionAdapterOfDraft = new EntityDeletionOrUpdateAdapter<Draft>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `draft` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Draft value) {
        stmt.bindLong(1, value.draftId);
      }
    };
    this.__updateAdapterOfDraft = new EntityDeletionOrUpdateAdapter<Draft>(__db) {
      @Override
      public String createQuery() {
        // The WHERE clause uses the key, so a Draft with no matching row updates nothing; ABORT
        // makes a constraint failure cancel the statement.
        return "UPDATE OR ABORT `draft` SET `_id` = ?,`upload_feed` = ?,`update_time` = ?,`draft_type` = ?,`uid` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Draft value) {
        stmt.bindLong(1, value.draftId);
        final String _tmp;
        _tmp = UploadFeedConverter.toJson3(value.uploadFeed);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.updateTime);
        stmt.bindLong(4, value.draftType);
        stmt.bindLong(5, value.userId);
        // The sixth placeholder is the WHERE key; the first one rewrites _id to the same value.
        stmt.bindLong(6, value.draftId);
      }
    };
  }

  @Override
  public void insertDraft(final Draft draft) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDraft.insert(draft);
      // Without marking success, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDrafts(final Draft... drafts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All the drafts passed in are updated inside one transaction, so a failure on one undoes
      // the others.
      __updateAdapterOfDraft.handleMultiple(drafts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DataSource.Factory<Integer, Draft> getDraftFactory() {
    final String _sql = "select * from draft where draft_type = 0 order by update_time desc";
    // The statement is acquired once and shared by every data source this factory creates; it
    // takes no arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Draft>() {
      @Override
      public LimitOffsetDataSource<Draft> create() {
        // Naming the "draft" table lets the source be invalidated when that table changes, so
        // paging reloads; false means the count and page queries are not wrapped in a transaction.
        return new LimitOffsetDataSource<Draft>(__db, _statement, false, "draft") {
          @Override
          protected List<Draft> convertRows(Cursor cursor) {
            // Column indexes are looked up by name for each page and throw if a column is missing.
            final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            final int _cursorIndexOfUploadFeed = CursorUtil.getColumnIndexOrThrow(cursor, "upload_feed");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(cursor, "update_time");
            final int _cursorIndexOfDraftType = CursorUtil.getColumnIndexOrThrow(cursor, "draft_type");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            // Capacity is the row count of this page.
            final List<Draft> _result = new ArrayList<Draft>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Draft _item;
              final long _tmpDraftId;
              _tmpDraftId = cursor.getLong(_cursorIndexOfDraftId);
              final CommunityUploadFeed _tmpUploadFeed;
              final String _tmp;
              _tmp = cursor.getString(_cursorIndexOfUploadFeed);
              _tmpUploadFeed = UploadFeedConverter.fromJson2(_tmp);
              final long _tmpUpdateTime;
              _tmpUpdateTime = cursor.getLong(_cursorIndexOfUpdateTime);
              final int _tmpDraftType;
              _tmpDraftType = cursor.getInt(_cursorIndexOfDraftType);
              // The constructor sets userId from the current login; the next lines replace it with
              // the stored uid.
              _item = new Draft(_tmpDraftId,_tmpDraftType,_tmpUpdateTime,_tmpUploadFeed);
              final long _tmpUserId;
              _tmpUserId = cursor.getLong(_cursorIndexOfUserId);
              _item.userId = _tmpUserId;
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public Draft getDraftById(final Long draftId) {
    final String _sql = "select * from draft where _id =?";
    // One argument slot; a null id binds NULL, and since "_id = NULL" matches no row the method
    // returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (draftId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, draftId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUploadFeed = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_feed");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfDraftType = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final Draft _result;
      // Only the first row is read; _id is the primary key, so there is at most one.
      if (_cursor.moveToFirst()) {
        final Draft _tmpResult;
        final long _tmpDraftId;
        _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
        final CommunityUploadFeed _tmpUploadFeed;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUploadFeed);
        _tmpUploadFeed = UploadFeedConverter.fromJson2(_tmp);
        final long _tmpUpdateTime;
        _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        final int _tmpDraftType;
        _tmpDraftType = _cursor.getInt(_cursorIndexOfDraftType);
        _tmpResult = new Draft(_tmpDraftId,_tmpDraftType,_tmpUpdateTime,_tmpUploadFeed);
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        _tmpResult.userId = _tmpUserId;
        _result = _tmpResult;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteDraft(final Draft draft) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row whose _id matches draft.draftId; an id that is not stored changes nothing.
      __deletionAdapterOfDraft.handle(draft);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Draft>> getDraftsLiveData(final long uid) {
    final String _sql = "select * from draft where draft_type=1 and uid=? order by update_time asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    // The callable runs off the main thread when the LiveData is observed and again after changes
    // to the draft table; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"draft"}, false, new Callable<List<Draft>>() {
      @Override
      public List<Draft> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDraftId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfUploadFeed = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_feed");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfDraftType = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_type");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final List<Draft> _result = new ArrayList<Draft>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Draft _item;
            final long _tmpDraftId;
            _tmpDraftId = _cursor.getLong(_cursorIndexOfDraftId);
            final CommunityUploadFeed _tmpUploadFeed;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUploadFeed);
            _tmpUploadFeed = UploadFeedConverter.fromJson2(_tmp);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            final int _tmpDraftType;
            _tmpDraftType = _cursor.getInt(_cursorIndexOfDraftType);
            _item = new Draft(_tmpDraftId,_tmpDraftType,_tmpUpdateTime,_tmpUploadFeed);
            final long _tmpUserId;
            _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
            _item.userId = _tmpUserId;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Each rerun reuses the shared statement, so it goes back to the pool only when this
      // callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void deleteDraftAndFiles(final Draft draft) {
    // Passes this DAO so that DraftActions can call the annotated methods above.
    DraftActions.deleteDraftAndFiles(this, draft);
  }

  @Override
  public void saveDraft(final Long draftId, final int draftType, final CommunityUploadFeed feed) {
    DraftActions.saveDraft(this, draftId, draftType, feed);
  }

  @Override
  public void reportDraftAnalytics(final int draftType, final CommunityUploadFeed feed, final boolean truePost) {
    DraftActions.reportDraftAnalytics(this, draftType, feed, truePost);
  }

  @Override
  public void deleteDraftById(final long draftId) {
    DraftActions.deleteDraftById(this, draftId);
  }

  @Override
  public void createDraft(final Long draftId, final int draftType, final CommunityUploadFeed feed) {
    DraftActions.createDraft(this, draftId, draftType, feed);
  }

  @Override
  public void updateDraft(final Long draftId, final int draftType, final CommunityUploadFeed feed,
      final boolean truePost) {
    DraftActions.updateDraft(this, draftId, draftType, feed, truePost);
  }
}
