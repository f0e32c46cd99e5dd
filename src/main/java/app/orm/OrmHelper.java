/*
 * Maps annotated model classes to SQLite tables by reflection, reading TableMeta on classes and
 * ColumnMeta or FieldVersion on their fields. For schema work, buildUpgradeSql turns the classes
 * from getTableClasses into CREATE or ALTER statements ordered by version, and onCreate and
 * onUpgrade run them in one transaction. For writing, objects, JSON or whole object graphs become
 * INSERT OR IGNORE plus UPDATE pairs keyed on primary key values. For reading, buildSelectJoinSql
 * and getColumnProjection build FROM and SELECT text whose column aliases are the names
 * fillObjectFromCursor looks up. Parsed metadata and join fragments are cached per class in two
 * maps, and each annotated class in a hierarchy is treated as its own table.
 */
package app.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import db.meta.ColumnMeta;
import db.meta.FieldVersion;
import db.meta.TableMeta;

import app.data.callback.DataFillListener;
import app.data.callback.JsonFieldResolver;

import org.json.JSONObject;

/**
 * Subclasses supply the database name, the schema version and the table classes. Both caches are
 * plain HashMaps, filled lazily on first use of a class and never cleared.
 */
public abstract class OrmHelper extends SQLiteOpenHelper {
    /**
     * Cache from a class to the FROM-clause fragment built for it by buildSelectJoinSql, so each
     * hierarchy is walked only once.
     */
    private Map<Class, String> tableNames = new HashMap<>();
    /**
     * Cache from a class to its parsed metadata. Classes without TableMeta are cached too, as
     * entries whose tableName stays null, so they are not scanned again.
     */
    private Map<Class, TableInfo2> tableInfos = new HashMap<>();

    /**
     * Pairs a statement with the version used to order it; the version is an Integer so the sort
     * can call compareTo.
     */
    private static class VersionedSql {
        VersionedSql(int version, String sql) {
            this.version = version;
            this.sql = sql;
        }

        Integer version;
        String sql;
    }
    /**
     * Parsed TableMeta data for one class. It holds only the fields that class declares itself;
     * superclass columns live in the superclass's own entry.
     */
    private static class TableInfo2 {
        /**
         * A main table is moved to the front of the join chain, and its primary keys drive the
         * join conditions.
         */
        boolean isMainTable;
        String tableName;
        /**
         * Alias of the table in joins and prefix of every column alias in projections.
         */
        String simpleName;
        int version;
        List<ColumnInfo2> columns = new ArrayList<>();

        private static class ColumnInfo2 {
            String columnName;
            int version;
            boolean primaryKey;
            /**
             * When set, the JSON value is read from the nested "extra_info" object instead of the
             * top-level object.
             */
            boolean extraInfo;
            String defaultValue;
            /**
             * When non-empty, this text replaces the simpleName.column expression in the
             * projection, while the alias stays qualifiedName.
             */
            String extraSelectArgs;
            String qualifiedName;   // Column alias in projections and cursors
            Field field;
            String interfaceName;   // For JSON Convert
        }
    }

    /**
     * The application context is passed on and no cursor factory is used. The parameter named
     * tableName is handed to SQLiteOpenHelper as the database name.
     */
    protected OrmHelper(Context context, String tableName, int version) {
        super(context.getApplicationContext(), tableName, null, version);
    }

    /**
     * Only classes in this list get schema statements; classes without TableMeta in it are
     * skipped.
     */
    protected abstract List<Class> getTableClasses();

    /**
     * Doubles single quotes so a value can sit inside a '...' SQL literal, e.g. it's becomes
     * it''s. Every value written by the insert and update builders passes through here.
     */
    private String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    /**
     * Used by the JSON builder to allow an insert for a table that declares no primary key column
     * at all.
     */
    private boolean hasPrimaryKey(TableInfo2 ti) {
        for (TableInfo2.ColumnInfo2 ci : ti.columns) {
            if (ci.primaryKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds statements for each table class: a full CREATE when oldVersion is 0 or the table's
     * version is newer, otherwise ALTERs for newer columns. All statements are then ordered by
     * version. For example, with oldVersion 3, a table of version 5 gets a CREATE at 5, while a
     * table of version 2 with a column of version 4 gets an ALTER at 4. Returns null when there is
     * nothing to run.
     */
    private String[] buildUpgradeSql(int oldVersion) {
        String[] upgradeSql = null;
        List<VersionedSql> sqls = new ArrayList<>();
        for (Class clazz : getTableClasses()) {
            int tableVersion = 0;
            String tableNam = null;
            Annotation[] annotations = clazz.getAnnotations();
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (annotation instanceof TableMeta) {
                        TableMeta tableMeta = (TableMeta) annotation;
                        tableNam = tableMeta.name();
                        tableVersion = tableMeta.version();
                        break;
                    }
                }
            }
            // A class without TableMeta is skipped, but a TableMeta with an empty name stops the
            // whole build with an exception.
            if (tableNam == null) {
                continue;
            }
            if (tableNam.length() == 0) {
                throw new RuntimeException("[Database] DBTable Name Undefined");
            }
            List<VersionedSql> sqlOfThisTab;
            // Table versions newer than oldVersion mean the table did not exist before, so it is
            // created whole rather than altered.
            if (oldVersion == 0 || tableVersion > oldVersion) {
                sqlOfThisTab = buildCreateStatement(tableVersion, tableNam, clazz);
            }
            else {
                sqlOfThisTab = buildAlterStatements(tableNam, oldVersion, clazz);
            }
            if (sqlOfThisTab != null && sqlOfThisTab.size() > 0) {
                sqls.addAll(sqlOfThisTab);
            }
        }
        // Ascending sort by version. Collections.sort is stable, so statements with equal versions
        // keep class order. For example, versions 4, 5 and 10003 run in that order, so extra SQL
        // comes after the tables it uses.
        Collections.sort(sqls, new Comparator<VersionedSql>() {
            @Override
            public int compare(VersionedSql o1, VersionedSql o2) {
                return o1.version.compareTo(o2.version);
            }
        });
        // An empty list yields null, which executeInTransaction treats as nothing to do.
        if (sqls.size() > 0) {
            upgradeSql = new String[sqls.size()];
            for (int i = 0; i < upgradeSql.length; i++) {
                upgradeSql[i] = sqls.get(i).sql;
            }
        }
        return upgradeSql;
    }

    /**
     * Returns one ALTER for each supported column whose version is above oldVersion, plus extra
     * SQL from FieldVersion fields newer than oldVersion. Each statement carries its own version
     * for sorting. Only fields the class declares itself are scanned.
     */
    private List<VersionedSql> buildAlterStatements(String tableName, int oldVersion, Class clazz) {
        List<VersionedSql> alterSqls = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(ColumnMeta.class)) {
                String typeStr;
                // Type mapping shared with buildCreateStatement: int and boolean map to INTEGER,
                // long to LONG and String to NVARCHAR. Fields of any other type get no column.
                if (field.getType() == int.class || field.getType() == Integer.class ||
                        field.getType() == boolean.class || field.getType() == Boolean.class) {
                    typeStr = "INTEGER";
                } else if (field.getType() == long.class || field.getType() == Long.class) {
                    typeStr = "LONG";
                } else if (field.getType() == String.class) {
                    typeStr = "NVARCHAR";
                } else {
                    continue;
                }
                ColumnMeta columnMeta = field.getAnnotation(ColumnMeta.class);
                int colVersion = columnMeta.version();
                if (colVersion > oldVersion) {
                    String colName = columnMeta.columnName();
                    String colDefault = columnMeta.defaultValue();
                    // The default is inserted as raw SQL, unquoted, so a text default must carry
                    // its own quotes in the annotation.
                    if (colDefault.length() > 0) {
                        colDefault = " DEFAULT " + colDefault;
                    }
                    // For example, this yields ALTER TABLE t ADD c INTEGER DEFAULT 0, placed at
                    // the column's version.
                    String alterSql = "ALTER TABLE " + tableName + " ADD " + colName + ' ' + typeStr + colDefault;
                    alterSqls.add(new VersionedSql(colVersion, alterSql));
                }
            }
            else if (field.isAnnotationPresent(FieldVersion.class)) {
                FieldVersion fieldVersion = field.getAnnotation(FieldVersion.class);
                if (fieldVersion.version() > oldVersion && field.getType() == String.class) {
                    try {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        String addSql = (String) field.get(clazz);
                        if (!TextUtils.isEmpty(addSql)) {
                            // Offset so that extra SQL runs after table and column statements
                            alterSqls.add(new VersionedSql(fieldVersion.version() + 10000, addSql));
                        }
                    } catch (IllegalAccessException e) {
                        // An unreadable field is logged and skipped, so the rest of the schema
                        // still builds.
                        e.printStackTrace();
                    }
                }
            }
        }
        return alterSqls;
    }

    /**
     * Builds one CREATE TABLE for all supported columns, with a composite PRIMARY KEY of every key
     * column in declaration order. Every non-empty FieldVersion statement is added regardless of
     * its version, since the table is new. If no supported column exists, no CREATE is produced.
     */
    private List<VersionedSql> buildCreateStatement(int version, String tableName, Class clazz) {
        List<VersionedSql> sqls = new ArrayList<>();
        String columns = null;
        String primaryKey = null;
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(ColumnMeta.class)) {
                String typeStr;
                if (field.getType() == int.class || field.getType() == Integer.class ||
                        field.getType() == boolean.class || field.getType() == Boolean.class) {
                    typeStr = "INTEGER";
                } else if (field.getType() == long.class || field.getType() == Long.class) {
                    typeStr = "LONG";
                } else if (field.getType() == String.class) {
                    typeStr = "NVARCHAR";
                } else {
                    continue;
                }
                ColumnMeta columnMeta = field.getAnnotation(ColumnMeta.class);
                String columnName = columnMeta.columnName();
                String defaultValue = columnMeta.defaultValue();
                if (defaultValue.length() > 0) {
                    defaultValue = " DEFAULT " + defaultValue;
                }
                if (columns == null) {
                    columns = columnName + ' ' + typeStr + defaultValue;
                } else {
                    columns += ',' + columnName + ' ' + typeStr + defaultValue;
                }
                // Several key columns accumulate, e.g. a and b give PRIMARY KEY(a,b).
                if (columnMeta.primaryKey()) {
                    if (primaryKey == null) {
                        primaryKey = columnName;
                    }
                    else {
                        primaryKey += ',' + columnName;
                    }
                }
            }
            else if (field.isAnnotationPresent(FieldVersion.class)) {
                FieldVersion fieldVersion = field.getAnnotation(FieldVersion.class);
                if (field.getType() == String.class) {
                    try {
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        String addSql = (String) field.get(clazz);
                        if (!TextUtils.isEmpty(addSql)) {
                            sqls.add(new VersionedSql(fieldVersion.version() + 10000, addSql));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // For example, this yields CREATE TABLE t (id LONG,name NVARCHAR DEFAULT '',PRIMARY
        // KEY(id)) at the table's version.
        if (columns != null) {
            sqls.add(new VersionedSql(version, "CREATE TABLE " + tableName +
                    " (" + columns + (primaryKey == null ? "" : ",PRIMARY KEY(" + primaryKey + ')') + ')'));
        }
        return sqls;
    }

    /**
     * Parses a class's TableMeta and ColumnMeta fields once and caches the result. It never
     * returns null; callers check tableName to tell annotated classes apart. Unlike the schema
     * builders, it records ColumnMeta fields of any type.
     */
    private TableInfo2 getTableInfo(Class clazz) {
        TableInfo2 tableInfo = tableInfos.get(clazz);
        if (tableInfo == null) {
            tableInfo = new TableInfo2();
            Annotation[] annotations = clazz.getAnnotations();
            TableMeta tableMeta = null;
            if (annotations != null) {
                for (Annotation annotation : annotations) {
                    if (annotation instanceof TableMeta) {
                        tableMeta = (TableMeta) annotation;
                        break;
                    }
                }
            }
            if (tableMeta != null) {
                tableInfo.tableName = tableMeta.name();
                tableInfo.simpleName = tableMeta.simpleName();
                tableInfo.isMainTable = tableMeta.isMainTable();
                tableInfo.version = tableMeta.version();
                for (Field field : clazz.getDeclaredFields()) {
                    if (field.isAnnotationPresent(ColumnMeta.class)) {
                        // Fields are made accessible here once, so the later get and set calls in
                        // the fill and insert/update methods work on private fields.
                        if (!field.isAccessible()) {
                            field.setAccessible(true);
                        }
                        TableInfo2.ColumnInfo2 ci = new TableInfo2.ColumnInfo2();
                        ColumnMeta columnMeta = field.getAnnotation(ColumnMeta.class);
                        ci.columnName = columnMeta.columnName();
                        ci.primaryKey = columnMeta.primaryKey();
                        ci.defaultValue = columnMeta.defaultValue();
                        ci.extraSelectArgs = columnMeta.extraSelectArgs();
                        ci.interfaceName = columnMeta.interfaceName();
                        ci.version = columnMeta.version();
                        ci.extraInfo = columnMeta.extraInfo();
                        // Cursor alias, e.g. simpleName u and column id give u_id. It stays unique
                        // across joined tables as long as the simple names differ.
                        ci.qualifiedName = tableInfo.simpleName + '_' + ci.columnName;
                        ci.field = field;
                        tableInfo.columns.add(ci);
                    }
                }
            }
            tableInfos.put(clazz, tableInfo);
        }
        return tableInfo;
    }

    /**
     * The types that map to columns; collectSqlFromObject uses it to stop recursing.
     */
    private boolean isSimpleType(Type clazz) {
        return clazz == int.class || clazz == Integer.class || clazz == boolean.class || clazz == Boolean.class
                || clazz == long.class || clazz == Long.class || clazz == String.class;
    }

    /**
     * Copies cursor values into the object, walking its class and then each superclass with its
     * own table metadata. Columns are found by their qualifiedName alias, so the cursor should
     * come from a query using getColumnProjection. Columns missing from the cursor leave their
     * fields untouched. A DataFillListener is notified once, after every level is filled.
     */
    public void fillObjectFromCursor(Object info, Cursor cursor) {
        Class clazz = info.getClass();
        do {
            TableInfo2 tableInfo = getTableInfo(clazz);
            if (tableInfo != null && tableInfo.tableName != null) {
                for (TableInfo2.ColumnInfo2 columnInfo : tableInfo.columns) {
                    // A negative index means the alias is not in this cursor, e.g. a table left
                    // out of the query.
                    int index = cursor.getColumnIndex(columnInfo.qualifiedName);
                    if (index < 0) {
                        continue;
                    }
                    Field field = columnInfo.field;
                    try {
                        if (field.getType() == int.class) {
                            field.setInt(info, cursor.getInt(index));
                        } else if (field.getType() == Integer.class) {
                            field.set(info, cursor.getInt(index));
                        } else if (field.getType() == boolean.class) {
                            // Booleans are stored as integers; any value above 0 reads as true,
                            // and 0 or a negative value as false.
                            field.setBoolean(info, cursor.getInt(index) > 0);
                        } else if (field.getType() == Boolean.class) {
                            field.set(info, cursor.getInt(index) > 0);
                        } else if (field.getType() == long.class) {
                            field.setLong(info, cursor.getLong(index));
                        } else if (field.getType() == Long.class) {
                            field.set(info, cursor.getLong(index));
                        } else if (field.getType() == String.class) {
                            field.set(info, cursor.getString(index));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);
        // Runs after all hierarchy levels are filled, so the listener sees the complete object.
        if (info instanceof DataFillListener) {
            ((DataFillListener) info).onDataFillFinished();
        }
    }

    /**
     * Runs all statements in one transaction. If any statement throws, setTransactionSuccessful is
     * never reached, so endTransaction rolls everything back and false is returned. A null or
     * empty array returns false without touching the database. onCreate and onUpgrade call this
     * with the database the framework passes in.
     */
    protected synchronized boolean executeInTransaction(SQLiteDatabase db, String... sql) {
        if (sql != null && sql.length > 0) {
            try {
                db.beginTransaction();
                for (String s : sql) {
                    db.execSQL(s);
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    // Ending the transaction is in finally so it happens on both success and
                    // failure. Its own errors are only logged, leaving the earlier return value in
                    // place.
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Opens the writable database and runs the statements atomically. An open failure is logged
     * and reported as false.
     */
    public synchronized boolean executeStatements(String... sql) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();
            return db != null && executeInTransaction(db, sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a FROM-clause fragment per class and joins the fragments with commas. Within one
     * hierarchy, the main table comes first and every other annotated level is LEFT JOINed on the
     * main table's primary key columns. For example, main table users alias u with key id and a
     * level detail alias d give users u LEFT JOIN detail d ON u.id=d.id. Each class's fragment is
     * cached.
     */
    public String buildSelectJoinSql(Class... classes) {
        String join = null;
        for (Class clazz : classes) {
            String s = tableNames.get(clazz);
            if (s == null) {
                List<TableInfo2> listTable = new ArrayList<>();
                Class current = clazz;
                do {
                    TableInfo2 ti = getTableInfo(current);
                    if (ti != null && ti.tableName != null) {
                        // Levels are visited from subclass upward. A main table goes to the front,
                        // so if several are marked main, the one nearest Object ends up first.
                        if (ti.isMainTable) {
                            listTable.add(0, ti);
                        } else {
                            listTable.add(ti);
                        }
                    }
                    current = current.getSuperclass();
                } while (current != Object.class);
                // A class with no annotated level anywhere in its hierarchy is rejected.
                if (listTable.size() <= 0) {
                    throw new RuntimeException("Incoming parameters error");
                }
                if (listTable.size() == 1) {
                    TableInfo2 ti = listTable.get(0);
                    s = ti.tableName + ' ' + ti.simpleName;
                }
                else {
                    List<String> primaryKeys = new ArrayList<>();
                    String mainSimpleName = null;
                    for (int i = 0; i < listTable.size(); i++) {
                        TableInfo2 ti = listTable.get(i);
                        if (i == 0) {
                            for (TableInfo2.ColumnInfo2 columnInfo : ti.columns) {
                                if (columnInfo.primaryKey) {
                                    primaryKeys.add(columnInfo.columnName);
                                }
                            }
                            mainSimpleName = ti.simpleName;
                            // Joins need the main table's keys, so a main table without a primary
                            // key is rejected.
                            if (primaryKeys.size() <= 0) {
                                throw new RuntimeException("Primary key error");
                            }
                            s = ti.tableName + ' ' + mainSimpleName;
                        }
                        else {
                            String link = null;
                            for (String pk : primaryKeys) {
                                // One equality per key column, joined with AND. The same column
                                // name is used on both sides, e.g. u.a=d.a AND u.b=d.b.
                                link = (link == null ? "" : link + " AND ") + mainSimpleName + '.' + pk + '=' + ti.simpleName + '.' + pk;
                            }
                            s += " LEFT JOIN " + ti.tableName + ' ' + ti.simpleName + " ON " + link;
                        }
                    }
                }
                tableNames.put(clazz, s);
            }
            if (s != null) {
                // Fragments of different classes are separated by commas, i.e. a cross join,
                // unless the caller adds a WHERE linking them.
                join = (join == null ? "" : join + ',') + s;
            }
        }
        return join;
    }

    /**
     * Same as buildInsertUpdateSql with updateOnly false, i.e. full upsert statements.
     */
    public List<String> getInsertUpdateSql(@NonNull Object instance) {
        return buildInsertUpdateSql(instance, false);
    }

    /**
     * For each annotated level of the object's class, from subclass up, it emits INSERT OR IGNORE
     * of the non-null columns followed by UPDATE of the same columns where the keys match.
     * Together these act as an upsert. Nothing is emitted for a level with no usable primary key
     * value. With updateOnly, only the UPDATE is produced.
     */
    public List<String> buildInsertUpdateSql(@NonNull Object instance, boolean updateOnly) {
        List<String> insertUpdateSqls = new ArrayList<>();
        Class clazz = instance.getClass();
        do {
            TableInfo2 ti = getTableInfo(clazz);
            if (ti != null && ti.tableName != null) {
                String pkInsertColumns = null;
                String pkInsertValues = null;
                String normColumnValue = null;
                String pkCondition = null;
                for (TableInfo2.ColumnInfo2 ci : ti.columns) {
                    String columnName = ci.columnName;
                    if (TextUtils.isEmpty(columnName)) {
                        continue;
                    }
                    Object objValue;
                    String value = null;
                    try {
                        objValue = ci.field.get(instance);
                        if (objValue != null) {
                            // Booleans become 1 or 0 to match INTEGER storage; other values use
                            // String.valueOf, e.g. a long 42 becomes "42".
                            value = objValue instanceof Boolean ? (((Boolean) objValue) ? "1" : "0") : String.valueOf(objValue);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Null fields are left out, so an update never overwrites a column with NULL.
                    // An empty value is kept only for String fields.
                    if (value == null || ci.field.getType() != String.class && value.length() <= 0) {
                        continue;
                    }
                    value = escapeQuotes(value);
                    // An empty key value is skipped entirely: it is left out of the condition, the
                    // insert and the SET list.
                    if (ci.primaryKey) {
                        if (value.length() <= 0) {
                            continue;
                        }
                        pkCondition = (pkCondition == null ? "" : pkCondition + " AND ");
                        pkCondition += columnName + "='" + value + '\'';
                    }
                    if (!updateOnly) {
                        pkInsertColumns = (pkInsertColumns == null ? "" : pkInsertColumns + ',') + columnName;
                        pkInsertValues = (pkInsertValues == null ? "" : pkInsertValues + ',') + '\'' + value + '\'';
                    }
                    // The SET list includes key columns too; they are set to the value they are
                    // matched on, which leaves them unchanged.
                    normColumnValue = (normColumnValue == null ? "" : normColumnValue + ',') + columnName + "='" + value + '\'';
                }
                // Both statements require a key condition, which keeps an UPDATE from ever running
                // without a WHERE.
                if (pkInsertColumns != null && pkCondition != null) {
                    insertUpdateSqls.add("INSERT OR IGNORE INTO " + ti.tableName + " (" + pkInsertColumns + ") VALUES (" + pkInsertValues + ')');
                }
                if (normColumnValue != null && pkCondition != null) {
                    insertUpdateSqls.add("UPDATE " + ti.tableName + " SET " + normColumnValue + " WHERE " + pkCondition);
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);
        return insertUpdateSqls;
    }

    /**
     * Same as buildJsonInsertUpdateSql with updateOnly false.
     */
    public List<String> getJsonInsertUpdateSql(JSONObject json, Class instance, JsonFieldResolver resolver) {
        return buildJsonInsertUpdateSql(json, instance, false, resolver);
    }

    /**
     * Like buildInsertUpdateSql, but values come from a JSON object keyed by each column's
     * interfaceName, while the Class argument supplies only the metadata. The optional resolver
     * may replace any column's value. One difference: a table with no primary key column at all
     * still gets an INSERT, but no UPDATE.
     */
    public List<String> buildJsonInsertUpdateSql(JSONObject json, Class instance, boolean updateOnly, JsonFieldResolver resolver) {
        List<String> insertUpdateSqls = new ArrayList<>();
        Class clazz = instance;
        do {
            TableInfo2 ti = getTableInfo(clazz);
            if (ti != null && ti.tableName != null) {
                String pkInsertColumns = null;
                String pkInsertValues = null;
                String normColumnValue = null;
                String pkCondition = null;
                for (TableInfo2.ColumnInfo2 ci : ti.columns) {
                    String columnName = ci.columnName;
                    if (TextUtils.isEmpty(columnName)) {
                        continue;
                    }
                    String interfaceName = ci.interfaceName;
                    String value = null;
                    // With an empty interfaceName there is no JSON lookup, so only the resolver
                    // can supply a value.
                    if (interfaceName.length() > 0) {
                        if (ci.extraInfo) {
                            JSONObject objExtInfo = json.optJSONObject("extra_info");
                            if (objExtInfo != null && objExtInfo.has(interfaceName)) {
                                // The key's presence is checked first, so a missing key yields
                                // null and the column is skipped rather than getting its default.
                                value = objExtInfo.optString(interfaceName, ci.defaultValue);
                            }
                        } else {
                            if (json.has(interfaceName)) {
                                value = json.optString(interfaceName, ci.defaultValue);
                            }
                        }
                    }
                    String v = null;
                    if (resolver != null) {
                        // The resolver is called for every column, even when no JSON value was
                        // found; a null result keeps the JSON value.
                        v = resolver.resolveField(columnName, interfaceName, json, value);
                    }
                    if (v != null) {
                        value = v;
                    }
                    if (value == null || ci.field.getType() != String.class && value.length() <= 0) {
                        continue;
                    }
                    value = escapeQuotes(value);
                    if (ci.primaryKey) {
                        if (value.length() <= 0) {
                            continue;
                        }
                        pkCondition = (pkCondition == null ? "" : pkCondition + " AND ");
                        pkCondition += columnName + "='" + value + '\'';
                    }
                    if (!updateOnly) {
                        pkInsertColumns = (pkInsertColumns == null ? "" : pkInsertColumns + ',') + columnName;
                        pkInsertValues = (pkInsertValues == null ? "" : pkInsertValues + ',') + '\'' + value + '\'';
                    }
                    normColumnValue = (normColumnValue == null ? "" : normColumnValue + ',') + columnName + "='" + value + '\'';
                }
                // A table that has key columns but no key value in this JSON gets neither
                // statement; a table with no key columns at all gets only the INSERT.
                if (pkInsertColumns != null && (pkCondition != null || !hasPrimaryKey(ti))) {
                    insertUpdateSqls.add("INSERT OR IGNORE INTO " + ti.tableName + " (" + pkInsertColumns + ") VALUES (" + pkInsertValues + ')');
                }
                if (normColumnValue != null && pkCondition != null) {
                    insertUpdateSqls.add("UPDATE " + ti.tableName + " SET " + normColumnValue + " WHERE " + pkCondition);
                }
            }
            clazz = clazz.getSuperclass();
        } while (clazz != Object.class);
        return insertUpdateSqls;
    }

    /**
     * Collects insert/update statements for an object and everything reachable through its
     * reference fields and List elements. An identity set guards against repeat visits and cycles.
     */
    public List<String> collectSqlFromObject(Object instance) {
        return collectSqlFromObject(instance, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private List<String> collectSqlFromObject(Object instance, Set<Object> visited) {
        List<String> sqls = new ArrayList<>();
        // Set.add returns false for an instance already visited, which ends that branch; objects
        // are compared by identity, not equals.
        if (instance == null || !visited.add(instance)) {
            return sqls;
        }
        Class clazz = instance.getClass();
        if (isSimpleType(clazz)) {
            return sqls;
        }
        // Only the runtime class's own annotation is checked here; getInsertUpdateSql then covers
        // the annotated superclasses.
        TableMeta table = (TableMeta) clazz.getAnnotation(TableMeta.class);
        if (table != null) {
            sqls.addAll(getInsertUpdateSql(instance));
        }
        // Only fields the runtime class declares itself are followed. Simple, primitive and static
        // fields are not.
        for (Field field : clazz.getDeclaredFields()) {
            if (isSimpleType(field.getType()) || field.getType().isPrimitive() || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                // Element iteration happens only for fields declared exactly as List. Other
                // reference types, including other collection types, go to the else branch and are
                // treated as a single object.
                if (field.getType() == List.class) {
                    Type genericType = field.getGenericType();
                    if (genericType != null && genericType instanceof ParameterizedType) {
                        ParameterizedType pt = (ParameterizedType) genericType;
                        // The first type argument is cast to Class, so the field must be declared
                        // with a concrete element type.
                        Class arrayClass = (Class) pt.getActualTypeArguments()[0];
                        if (isSimpleType(arrayClass)) {
                            continue;
                        }
                        Object object = field.get(instance);
                        if (object == null) {
                            continue;
                        }
                        List list = (List) object;
                        for (Object o : list) {
                            sqls.addAll(collectSqlFromObject(o, visited));
                        }
                    }
                } else {
                    sqls.addAll(collectSqlFromObject(field.get(instance), visited));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sqls;
    }

    /**
     * Builds "expression alias" pairs for every column of every annotated level of each class,
     * separated by commas. The alias is qualifiedName, which fillObjectFromCursor looks for, e.g.
     * u.id u_id,u.name u_name. Returns null when no columns are found.
     */
    public String getColumnProjection(Class... classes) {
        String columns = null;
        for (Class clazz : classes) {
            do {
                TableInfo2 ti = getTableInfo(clazz);
                if (ti != null && ti.tableName != null) {
                    for (TableInfo2.ColumnInfo2 cl : ti.columns) {
                        String columnName = cl.extraSelectArgs;
                        if (columnName.length() <= 0) {
                            columnName = ti.simpleName + '.' + cl.columnName;
                        }
                        columns = (columns == null ? "" : columns + ',') + columnName + ' ' + cl.qualifiedName;
                    }
                }
                // The loop variable itself walks up the hierarchy; the next class in the array
                // restarts from its own runtime type.
                clazz = clazz.getSuperclass();
            } while (clazz != Object.class);
        }
        return columns;
    }

    /**
     * Passing 0 selects the CREATE path for every table class, so a fresh database gets all tables
     * and their extra SQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        executeInTransaction(db, buildUpgradeSql(0));
    }

    /**
     * Which statements run is decided by comparing table, column and FieldVersion versions with
     * oldVersion; newVersion is not read. A failure is only logged inside executeInTransaction, so
     * this method returns normally.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        executeInTransaction(db, buildUpgradeSql(oldVersion));
    }

    /**
     * Runs raw SQL with no bound arguments, so the statement must be complete. It returns null if
     * the database cannot be opened or the query fails; otherwise the caller owns the cursor and
     * must close it.
     */
    public synchronized Cursor query(String sql) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();
            return db == null ? null : db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
