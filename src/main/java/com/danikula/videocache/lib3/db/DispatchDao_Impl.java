/*
 * Backs the dispatch DAO with SQL over two tables: dispatch_result, which holds a JSON bean and a
 * network type per id, and VideoDispatchState, which holds a state per id. Each write runs in its
 * own transaction through DaoSupport.
 */
package com.danikula.videocache.lib3.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;

public final class DispatchDao_Impl extends DaoSupport implements DispatchDao {

  public DispatchDao_Impl(RoomDatabase __db) {
    super(__db);
  }

  @Override
  public int countDispatchResult(String id) {
    // Counts the rows with this id, so 0 means nothing is stored for it.
    return queryInt("select count(*) as cc from dispatch_result where id=?", id);
  }

  @Override
  public int countDispatchState(String id) {
    return queryInt("select count(*) as cc from VideoDispatchState where id=?", id);
  }

  @Override
  public DispatchResultEntity getDispatchResult(String id) {
    try (Cursor _cursor = query("select * from dispatch_result where id=? limit 0,1", id)) {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are found by name, so a column missing from the table throws instead of the wrong
      // column being read.
      return new DispatchResultEntity(
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "bean_json")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "network_type")));
    }
  }

  @Override
  public void updateDispatchResult(String id, String value) {
    write("update dispatch_result set bean_json=? where id=?", value, id);
  }

  @Override
  public void deleteDispatchResult(String id) {
    write("delete from dispatch_result where id=?", id);
  }

  @Override
  public void deleteDispatchResults() {
    // There is no where clause, so every stored result is removed.
    write("delete from dispatch_result ");
  }

  @Override
  public void saveDispatchResult(DispatchResultEntity bean) {
    // If the row breaks a table constraint, OR ABORT makes the statement throw, and the
    // transaction in write ends without being marked successful.
    write("INSERT OR ABORT INTO `dispatch_result` (`id`,`bean_json`,`network_type`) VALUES (?,?,?)",
        bean.getId(), bean.getJson(), bean.getNetworkType());
  }

  @Override
  public int getDispatchState(String id) {
    // With no row for the id, queryInt yields 0, the same as a stored state of 0, so
    // countDispatchState is what tells the two apart.
    return queryInt("select dispatch_state from VideoDispatchState  where id=? limit 0,1", id);
  }

  @Override
  public void updateDispatchState(String id, int state) {
    write("update VideoDispatchState set dispatch_state=? where id=?", state, id);
  }

  @Override
  public void deleteDispatchState(String id) {
    write("delete from VideoDispatchState where id=?", id);
  }

  @Override
  public void deleteDispatchStates() {
    write("delete from VideoDispatchState");
  }

  @Override
  public void saveDispatchState(DispatchStateEntity dispatchStateEntity) {
    write("INSERT OR ABORT INTO `VideoDispatchState` (`id`,`dispatch_state`) VALUES (?,?)",
        dispatchStateEntity.getId(), dispatchStateEntity.getState());
  }
}
