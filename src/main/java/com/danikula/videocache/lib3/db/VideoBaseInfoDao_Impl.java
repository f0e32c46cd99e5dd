/*
 * Runs the video_base_info operations of VideoBaseInfoDao: getOne reads at most one row into a
 * VideoInfoEntity, insert and update write all five columns from the entity's getters, and
 * deleteAll empties the table.
 */
package com.danikula.videocache.lib3.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;

public final class VideoBaseInfoDao_Impl extends DaoSupport implements VideoBaseInfoDao {

  public VideoBaseInfoDao_Impl(RoomDatabase __db) {
    super(__db);
  }

  @Override
  public VideoInfoEntity getOne(String id) {
    // try-with-resources closes the cursor on every return path, including the null one.
    try (Cursor _cursor = query("select * from video_base_info where id=? limit 0,1", id)) {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are looked up by name, so the column order of select * does not matter;
      // content_length is read with getInt, so it comes back as a 32-bit value.
      return new VideoInfoEntity(
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "content_length")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "mime")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "source_url")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "url")));
    }
  }

  @Override
  public void insert(VideoInfoEntity videoInfoEntity) {
    write("INSERT OR ABORT INTO `video_base_info` (`id`,`content_length`,`mime`,`source_url`,`url`) VALUES (?,?,?,?,?)",
        videoInfoEntity.getId(), videoInfoEntity.getLength(), videoInfoEntity.getMime(),
        videoInfoEntity.getSourceUrl(), videoInfoEntity.getUrl());
  }

  @Override
  public void update(VideoInfoEntity videoInfoEntity) {
    // The entity's id fills both the SET and the WHERE, so the row is matched by its own id and
    // the key never changes; an id with no row updates nothing.
    write("UPDATE OR ABORT `video_base_info` SET `id` = ?,`content_length` = ?,`mime` = ?,`source_url` = ?,`url` = ? WHERE `id` = ?",
        videoInfoEntity.getId(), videoInfoEntity.getLength(), videoInfoEntity.getMime(),
        videoInfoEntity.getSourceUrl(), videoInfoEntity.getUrl(), videoInfoEntity.getId());
  }

  @Override
  public void deleteAll() {
    write("delete from video_base_info");
  }
}
