/*
 * Carries out the four url_download_info operations of UrlDownloadDao as plain SQL through the
 * inherited query and write helpers, binding each argument to its ? placeholder in order.
 */
package com.danikula.videocache.lib3.db;

import androidx.room.RoomDatabase;

public final class UrlDownloadDao_Impl extends DaoSupport implements UrlDownloadDao {

  public UrlDownloadDao_Impl(RoomDatabase __db) {
    super(__db);
  }

  @Override
  public String getUrlDownload(String id) {
    return queryString("select url from url_download_info where id=? limit 0,1", id);
  }

  @Override
  public void delete(String id) {
    write("delete from url_download_info where id=?", id);
  }

  @Override
  public void deleteAll() {
    write("delete from url_download_info");
  }

  @Override
  public void addUrlDownloadInfo(UrlDownloadEntity urlDownloadEntity) {
    // With OR ABORT, an id that is already stored is a primary-key conflict, so the statement
    // aborts rather than replacing that row's url.
    write("INSERT OR ABORT INTO `url_download_info` (`id`,`url`) VALUES (?,?)",
        urlDownloadEntity.getId(), urlDownloadEntity.getUrl());
  }
}
