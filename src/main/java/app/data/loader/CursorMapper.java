/*
 * Fills plain objects from SQLite tables by reflection and writes objects back through the
 * database helper. bindFromDatabase reads the table named by a FieldKey annotation on the class
 * and on each non-simple field. It maps the first row, or every row for List fields via fillList,
 * into instances with bindCursor, then recurses into each child object. bindCursor and bindFields
 * copy ColumnMeta columns into int, long, boolean and String fields, including those of
 * superclasses marked TableMeta. loadJsonIfOutdated imports bundled JSON assets once per
 * annotation version, and saveObject writes an object back as SQL.
 */
package app.data.loader;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import json.JsonUtils;
import app.shader.GlUtils;
import app.meltenor.db.MelteNorDbHelper;
import db.meta.ColumnMeta;
import db.meta.FieldKey;
import db.meta.JsonPrefs;
import db.meta.TableMeta;
import prefs.PrefsHelper;

public class CursorMapper {

    /**
     * Recursion stops at simple types. For every other field, the current list is reused or a new
     * instance is built with the no-arg constructor. That list or instance is filled from the
     * field's table if annotated, then recursed into so nested annotated fields load too. A
     * reflection error is printed and ends the whole pass, leaving later fields untouched.
     */
    public static void bindFromDatabase(Object host,
            Class<?> clazz) {

        try {
            if (isSimpleType(clazz)) {
                return;
            }

            // Only the first row of the class-level table is bound into host itself.
            if (clazz.isAnnotationPresent(FieldKey.class)) {
                FieldKey annotation = (FieldKey) clazz.getAnnotation(FieldKey.class);
                String tableName = annotation.value();

                if (!TextUtils.isEmpty(tableName)) {
                    Cursor c = MelteNorDbHelper.getInstance().queryTable(tableName);
                    if (c != null) {
                        // An empty table leaves host unchanged; the cursor is closed either way.
                        if (c.moveToFirst()) {
                            bindCursor(host, c);
                        }
                        c.close();
                    }
                }
            }

            for (Field f : clazz.getDeclaredFields()) {
                f.setAccessible(true);

                // Simple fields are left to bindFields; only object and List fields are walked
                // here.
                if (isSimpleType(f.getType())) {
                    continue;
                }

                // if this field is a list
                if (f.getType() == List.class) {
                    List<Object> list = (List<Object>) f.get(host);
                    // A null list is replaced by a new one, but it is stored back into the field
                    // only when the field names a non-empty table.
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    if (f.isAnnotationPresent(FieldKey.class)) {
                        FieldKey annotation = f.getAnnotation(FieldKey.class);
                        String tableName = annotation.value();

                        if (!TextUtils.isEmpty(tableName)) {
                            Cursor c = MelteNorDbHelper.getInstance()
                                    .queryTable(tableName);
                            if (c != null) {
                                fillList(c, f, list);
                                c.close();
                            }
                            f.set(host, list);
                        }
                    }

                    // Each element, whether just loaded or already present, is bound recursively
                    // by its runtime class.
                    for (Object item : list) {
                        bindFromDatabase(item, item.getClass());
                    }
                } else {
                    // The new instance replaces the field only when its table has a first row;
                    // otherwise the field keeps its old value and the new object is recursed into
                    // and then dropped.
                    Object o = f.getType()
                            .newInstance();
                    if (f.isAnnotationPresent(FieldKey.class)) {
                        FieldKey annotation = f.getAnnotation(FieldKey.class);
                        String tableName = annotation.value();

                        if (!TextUtils.isEmpty(tableName)) {
                            Cursor c = MelteNorDbHelper.getInstance()
                                    .queryTable(tableName);
                            if (c.moveToFirst()) {
                                bindCursor(o, c);
                                c.close();
                                f.set(host, o);
                            } else {
                                c.close();
                            }
                        }
                    }
                    bindFromDatabase(o, o.getClass());
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static void fillList(Cursor c, Field listField, List<Object> list)
            throws InstantiationException, IllegalAccessException {
        // Only a parameterized List<X> whose argument is a class is filled; a raw List returns
        // without reading.
        Type type = listField.getGenericType();
        if (type == null) {
            return;
        }

        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> genericType = (Class<?>) pt.getActualTypeArguments()[0];

            if (isSimpleType(genericType)) {
                return;
            }

            // moveToNext starts from the cursor's current position, so a fresh cursor positioned
            // before the first row yields every row, each as a new X.
            while (c.moveToNext()) {
                Object o = genericType.newInstance();
                bindCursor(o, c);
                list.add(o);
            }
        }
    }

    /**
     * Binds the object's own declared fields, then walks up the superclass chain binding only
     * classes annotated TableMeta, so inherited columns are mapped only where a superclass opts
     * in; a null cursor does nothing.
     */
    private static <T> void bindCursor(T t, Cursor c) throws IllegalAccessException {
        if (c == null) {
            return;
        }
        Class<?> clazz = t.getClass();

        bindFields(t, clazz.getDeclaredFields(), c);

        Class tmp = t.getClass()
                .getSuperclass();
        while (tmp != null && tmp != Object.class) {
            if (tmp.isAnnotationPresent(TableMeta.class)) {
                bindFields((T) t, tmp.getDeclaredFields(), c);
            }

            tmp = tmp.getSuperclass();
        }
    }

    private static <T> void bindFields(T t, Field[] fields,
            @NonNull Cursor c) throws IllegalAccessException {

        for (Field f : fields) {
            f.setAccessible(true);

            if (f.isAnnotationPresent(ColumnMeta.class)) {
                String colName = f.getAnnotation(ColumnMeta.class)
                        .columnName();
                int columnIndex = c.getColumnIndex(colName);

                // Fields of other types are skipped even when annotated. Booleans are read as
                // integers: any value above 0 is true, so 1 gives true while 0 or -1 give false.
                if (f.getType() == int.class) {
                    f.setInt(t, c.getInt(columnIndex));
                } else if (f.getType() == Integer.class) {
                    f.set(t, c.getInt(columnIndex));
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(t, c.getInt(columnIndex) > 0);
                } else if (f.getType() == Boolean.class) {
                    f.set(t, c.getInt(columnIndex) > 0);
                } else if (f.getType() == long.class) {
                    f.setLong(t, c.getLong(columnIndex));
                } else if (f.getType() == Long.class) {
                    f.set(t, c.getLong(columnIndex));
                } else if (f.getType() == String.class) {
                    f.set(t, c.getString(columnIndex));
                }
            }
        }
    }

    /**
     * Packs the first 8 of the 16 MD5 bytes big-endian into a long, so digest bytes 01 02 03 04 05
     * 06 07 08 give 0x0102030405060708, and a first byte of 0x80 or more makes the result
     * negative. The string is encoded with the platform default charset, and 0 is returned if MD5
     * is unavailable.
     */
    public static long md5Long(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] bytes = digest.digest();

            long r = 0;
            for (int i = 0; i < 8; i++) {
                r <<= 8;
                // Masking with 0xFF stops a negative byte from sign-extending and overwriting the
                // higher bits already shifted in.
                r |= (bytes[i] & 0xFF);
            }

            return r;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Leaf types: bindFields maps them, while bindFromDatabase and fillList never instantiate or
     * recurse into them.
     */
    private static boolean isSimpleType(Type type) {
        if (type == int.class || type == Integer.class
                || type == boolean.class || type == Boolean.class
                || type == long.class || type == Long.class
                || type == String.class) {
            return true;
        }

        return false;
    }

    /**
     * Load the local json file to update local database if possible.
     */
    public static void loadJsonIfOutdated(Class<?> hostClz) {
        if (hostClz == null) {
            return;
        }

        if (hostClz.isAnnotationPresent(JsonPrefs.class)) {
            JsonPrefs anno = (JsonPrefs) hostClz.getAnnotation(JsonPrefs.class);
            final String prefsName = "MelteNorTable";
            final String verKey = anno.spName();
            // The last imported version is stored per spName in the shared "MelteNorTable"
            // prefs. The JSON is imported only when the annotation's version is higher.
            int ver = PrefsHelper.getInt(prefsName, verKey);

            // With a stored version of 2 and an annotation version of 3, the asset is parsed,
            // turned into SQL and executed. Version 3 is saved only if execution reports success,
            // so a failed import is tried again on the next load.
            if (anno.version() > ver) {
                final String path = anno.jsonPath();
                if (!TextUtils.isEmpty(path)) {
                    String json = GlUtils.readAsset(path);
                    Object o = JsonUtils.createGson().fromJson(json, hostClz);
                    List<String> sqlList = MelteNorDbHelper.getInstance()
                            .collectSqlFromObject(o);
                    if (MelteNorDbHelper.getInstance()
                            .executeStatements(sqlList.toArray(new String[sqlList.size()]))) {
                        PrefsHelper.putInt(prefsName, verKey, anno.version());
                    }
                }
            }
        }
    }

    /**
     * Turns the object into SQL statements through the database helper and runs them; the success
     * result is not checked.
     */
    public static <T> void saveObject(T dataObj) {
        List<String> sqlList = MelteNorDbHelper.getInstance()
                .collectSqlFromObject(dataObj);

        MelteNorDbHelper.getInstance()
                .executeStatements(sqlList.toArray(new String[sqlList.size()]));
    }
}
