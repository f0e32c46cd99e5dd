/*
 * Maps TextLinkParam objects to rows of the TEXT_LINK_PARAM SQLite table through greenDAO's
 * AbstractDao, keyed by the long link id stored in the _id column. Writes go through the two
 * bindValues methods, which fill statement parameters in column order. Reads go through
 * readEntity, which takes each column at the same position relative to a cursor offset. The
 * Properties ordinals, the CREATE TABLE column order, the bind indexes (ordinal plus one) and the
 * cursor offsets must stay in step, so adding or moving a column means changing all four. The
 * queryByParentFeedId methods each lazily build and cache one prepared query that filters on the
 * parent feed id.
 */
package com.renvozo.mtcommunity.common.database.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renvozo.mtcommunity.common.bean.TextLinkParam;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "TEXT_LINK_PARAM".
*/
public class TextLinkParamDao extends AbstractDao<TextLinkParam, Long> {

    /**
     * Must match the quoted table name written into createTable and dropTable.
     */
    public static final String TABLENAME = "TEXT_LINK_PARAM";

    /**
     * Properties of entity TextLinkParam.<br/>
     * Can be used for queries and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 puts the parent feed id first in every row, so it is read at cursor offset+0
         * and bound at index 1.
         */
        public final static Property parentFeedId = new Property(0, String.class, "parent_feed_id", false, "PARENT_FEED_ID");
        /**
         * The only key column, mapped to _id at ordinal 1; getKey, readKey and
         * updateKeyAfterInsert all depend on this position and type.
         */
        public final static Property linkId = new Property(1, long.class, "link_id", true, "_id");
        public final static Property url = new Property(2, String.class, "url", false, "URL");
        public final static Property title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property type = new Property(4, String.class, "type", false, "TYPE");
    }

    /**
     * Each numbered field is the cached query for the matching numbered queryByParentFeedId
     * method, and it is only assigned while holding this DAO's lock.
     */
    private Query<TextLinkParam> queryCache1;
    private Query<TextLinkParam> queryCache2;
    private Query<TextLinkParam> queryCache3;
    private Query<TextLinkParam> queryCache4;
    private Query<TextLinkParam> queryCache5;

    public TextLinkParamDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it does
        // nothing on an existing table instead of failing. _id is declared INTEGER PRIMARY KEY,
        // which makes it SQLite's rowid alias.
        db.execSQL("CREATE TABLE " + constraint + "\"TEXT_LINK_PARAM\" (" +
                "\"PARENT_FEED_ID\" TEXT," + // 0: parent_feed_id
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 1: link_id
                "\"URL\" TEXT," + // 2: url
                "\"TITLE\" TEXT," + // 3: title
                "\"TYPE\" TEXT);"); // 4: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEXT_LINK_PARAM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TextLinkParam entity) {
        // The statement is reused, and a null string skips its bind. Clearing first makes that
        // skipped index go in as SQL NULL rather than keep the previous entity's value.
        stmt.clearBindings();
 
        String parent_feed_id = entity.getParent_feed_id();
        if (parent_feed_id != null) {
            stmt.bindString(1, parent_feed_id);
        }
        // The link id is a primitive, so it is always bound, and 0 is stored as given.
        stmt.bindLong(2, entity.getLink_id());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TextLinkParam entity) {
        // Same binding as the SQLiteStatement overload, but for greenDAO's database abstraction.
        // The two overloads must stay identical.
        stmt.clearBindings();
 
        String parent_feed_id = entity.getParent_feed_id();
        if (parent_feed_id != null) {
            stmt.bindString(1, parent_feed_id);
        }
        stmt.bindLong(2, entity.getLink_id());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    @Override
    public Long getKey(TextLinkParam entity) {
        // Returns the link id boxed, or null only for a null entity, so hasKey is true for every
        // non-null entity even when its link id is 0.
        if(entity != null) {
            return entity.getLink_id();
        } else {
            return null;
        }
    }

    @Override
    public TextLinkParam readEntity(Cursor cursor, int offset) {
        // Offsets are relative, so this also works when this table's columns start partway through
        // a wider row. For example, with offset 3 the url is read from column 5.
        TextLinkParam entity = new TextLinkParam(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // parent_feed_id
            cursor.getLong(offset + 1), // link_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TextLinkParam entity, int offset) {
        entity.setParent_feed_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLink_id(cursor.getLong(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TextLinkParam entity, long rowId) {
        // Because _id aliases the rowid, the id SQLite assigned on insert is copied back into the
        // entity so it matches its stored row.
        entity.setLink_id(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the second column, so it is read at offset+1, not offset.
        return cursor.getLong(offset + 1);
    }    

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO refresh an already cached entity in place through the
        // three-argument readEntity.
        return true;
    }

    /** Runs a cached query on the parent feed id column, bound to the given value. */
    public List<TextLinkParam> queryByParentFeedId(String parentFeedId) {
        // The lock only guards the one-time build, so two threads cannot both create the cached
        // query. The per-thread copy is taken outside it.
        synchronized (this) {
            if (queryCache1 == null) {
                QueryBuilder<TextLinkParam> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder at parameter index 0, which every call fills
                // through setParameter.
                queryBuilder.where(Properties.parentFeedId.eq(null));
                queryCache1 = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own copy, so setting the parameter here
        // does not disturb other threads using the cached query.
        Query<TextLinkParam> query = queryCache1.forCurrentThread();
        query.setParameter(0, parentFeedId);
        return query.list();
    }

    /**
     * Same lookup as queryByParentFeedId, but built once and cached in queryCache2.
     */
    public List<TextLinkParam> queryByParentFeedId2(String parentFeedId) {
        synchronized (this) {
            if (queryCache2 == null) {
                QueryBuilder<TextLinkParam> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.parentFeedId.eq(null));
                queryCache2 = queryBuilder.build();
            }
        }
        Query<TextLinkParam> query = queryCache2.forCurrentThread();
        query.setParameter(0, parentFeedId);
        return query.list();
    }

    /**
     * Same lookup, cached in queryCache3.
     */
    public List<TextLinkParam> queryByParentFeedId3(String parentFeedId) {
        synchronized (this) {
            if (queryCache3 == null) {
                QueryBuilder<TextLinkParam> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.parentFeedId.eq(null));
                queryCache3 = queryBuilder.build();
            }
        }
        Query<TextLinkParam> query = queryCache3.forCurrentThread();
        query.setParameter(0, parentFeedId);
        return query.list();
    }

    /**
     * Same lookup, cached in queryCache4.
     */
    public List<TextLinkParam> queryByParentFeedId4(String parentFeedId) {
        synchronized (this) {
            if (queryCache4 == null) {
                QueryBuilder<TextLinkParam> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.parentFeedId.eq(null));
                queryCache4 = queryBuilder.build();
            }
        }
        Query<TextLinkParam> query = queryCache4.forCurrentThread();
        query.setParameter(0, parentFeedId);
        return query.list();
    }

    /**
     * Same lookup, cached in queryCache5.
     */
    public List<TextLinkParam> queryByParentFeedId5(String parentFeedId) {
        synchronized (this) {
            if (queryCache5 == null) {
                QueryBuilder<TextLinkParam> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.parentFeedId.eq(null));
                queryCache5 = queryBuilder.build();
            }
        }
        Query<TextLinkParam> query = queryCache5.forCurrentThread();
        query.setParameter(0, parentFeedId);
        return query.list();
    }

    @Override
    protected final boolean hasKey(TextLinkParam entity) {
        // Delegates to getKey, so the result is false only for a null entity.
        return getKey(entity) != null;
    }

}
