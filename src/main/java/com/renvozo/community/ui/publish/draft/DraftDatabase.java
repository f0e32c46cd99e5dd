/*
 * Version 1 Room database with Draft as its only entity; draftDao returns its DAO.
 */
package com.renvozo.community.ui.publish.draft;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = Draft.class, version = 1, exportSchema = false)
public abstract class DraftDatabase extends RoomDatabase {
    public abstract DraftDao draftDao();
}
