// Stands in for com.lidroid.xutils.DbUtils of the xUtils library (not served): an object store over
// Android SQLite. A class's table is its name with "." as "_" (com_vs98_tsclient_bean_Pcture), one
// column per field of the class and its superclasses (int, long, boolean, float, double, their
// boxes, String), the field "id" the INTEGER PRIMARY KEY AUTOINCREMENT; a table is
// created on its first use. Values go to SQLite as parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DbUtils {
    private static final String ID = "id";
    private static final Pattern NO_TABLE = Pattern.compile("no such table: (\\w+)");

    private final Context context;
    private final SQLiteOpenHelper helper;
    private final Set<String> knownTables = new HashSet<>();

    private DbUtils(Context context, String dbName) {
        this.context = context.getApplicationContext();
        helper = new SQLiteOpenHelper(this.context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The store in the app's database file dbName. */
    public static DbUtils create(Context context, String dbName) {
        // Each call builds a new instance with its own open helper and its own set of created
        // tables, whereas xUtils keeps one DbUtils per database name and hands that back on later
        // calls.
        return new DbUtils(context, dbName);
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = query(selector, " LIMIT 1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every matching row; an empty list when none. */
    public <T> List<T> findAll(Selector selector) throws DbException {
        // A table that does not exist yet is created here and the result is an empty list, whereas
        // xUtils returns null from findAll when the entity's table does not exist.
        return query(selector, "");
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return query(Selector.from(entityType), "");
    }

    /** Inserts the object as a new row and sets its id. */
    public void save(Object entity) throws DbException {
        try {
            Field idField = idField(entity.getClass());
            long rowId = db(entity.getClass()).insertOrThrow(tableName(entity.getClass()), null,
                    values(entity, false));
            setId(entity, idField, rowId);
        } catch (SQLiteException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Updates the row of the object's id when it has one (non-zero), else saves it. */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            Object id = idField(entity.getClass()).get(entity);
            if (id == null || ((Number) id).longValue() == 0) {
                save(entity);
                return;
            }
            SQLiteDatabase db = db(entity.getClass());
            ContentValues values = values(entity, true);
            String table = tableName(entity.getClass());
            if (db.update(table, values, "\"" + ID + "\" = ?", new String[]{id.toString()}) == 0) {
                db.insertOrThrow(table, null, values);
            }
        } catch (SQLiteException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Deletes the row of the object's id. */
    public void delete(Object entity) throws DbException {
        try {
            Object id = idField(entity.getClass()).get(entity);
            db(entity.getClass()).delete(tableName(entity.getClass()), "\"" + ID + "\" = ?",
                    new String[]{String.valueOf(id)});
        } catch (SQLiteException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /**
     * Runs the SQL and returns its cursor. A table named after an entity class that has not been
     * used yet is created first, so a query on it gives no rows.
     */
    public Cursor execQuery(String sql) throws DbException {
        try {
            return helper.getWritableDatabase().rawQuery(sql, null);
        } catch (SQLiteException e) {
            // xUtils reports any SQLiteException from execQuery as a DbException; this stub
            // instead turns a missing table whose name maps back to a loadable class into that
            // class's table and runs the query again.
            Matcher m = NO_TABLE.matcher(String.valueOf(e.getMessage()));
            if (m.find()) {
                try {
                    Class<?> type = Class.forName(m.group(1).replace('_', '.'), false,
                            context.getClassLoader());
                    return db(type).rawQuery(sql, null);
                } catch (ClassNotFoundException | SQLiteException ignored) {
                    // not an entity table: report the first error
                }
            }
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Selector selector, String limit) throws DbException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) selector.getEntityType();
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db(type).rawQuery("SELECT * FROM \"" + tableName(type) + "\""
                + selector.getClause() + limit, selector.getArgs())) {
            List<Field> fields = fields(type);
            while (cursor.moveToNext()) {
                T entity = newInstance(type);
                for (Field f : fields) {
                    int index = cursor.getColumnIndex(f.getName());
                    if (index >= 0) {
                        read(cursor, index, entity, f);
                    }
                }
                result.add(entity);
            }
        } catch (SQLiteException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
        return result;
    }

    private SQLiteDatabase db(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(type);
        synchronized (knownTables) {
            if (!knownTables.contains(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (");
                sql.append('"').append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : fields(type)) {
                    if (!f.getName().equals(ID)) {
                        sql.append(", \"").append(f.getName()).append("\" ").append(columnType(f.getType()));
                    }
                }
                db.execSQL(sql.append(')').toString());
                knownTables.add(table);
            }
        }
        return db;
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static List<Field> fields(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()
                        && columnType(f.getType()) != null) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) throws DbException {
        for (Field f : fields(type)) {
            if (f.getName().equals(ID) && Number.class.isAssignableFrom(box(f.getType()))) {
                return f;
            }
        }
        throw new DbException(type.getName() + " has no numeric id field");
    }

    private static String columnType(Class<?> t) {
        Class<?> b = box(t);
        if (b == Integer.class || b == Long.class || b == Boolean.class) {
            return "INTEGER";
        }
        if (b == Float.class || b == Double.class) {
            return "REAL";
        }
        return b == String.class ? "TEXT" : null;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        return t;
    }

    private static ContentValues values(Object entity, boolean withId) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : fields(entity.getClass())) {
            if (f.getName().equals(ID) && !withId) {
                continue;
            }
            Object v = f.get(entity);
            String key = f.getName();
            if (v == null) values.putNull(key);
            else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1 : 0);
            else if (v instanceof Integer) values.put(key, (Integer) v);
            else if (v instanceof Long) values.put(key, (Long) v);
            else if (v instanceof Float) values.put(key, (Float) v);
            else if (v instanceof Double) values.put(key, (Double) v);
            else values.put(key, v.toString());
        }
        return values;
    }

    private static void read(Cursor c, int i, Object entity, Field f) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) f.set(entity, null);
            return;
        }
        Class<?> b = box(t);
        if (b == Integer.class) f.set(entity, c.getInt(i));
        else if (b == Long.class) f.set(entity, c.getLong(i));
        else if (b == Boolean.class) f.set(entity, c.getInt(i) != 0);
        else if (b == Float.class) f.set(entity, c.getFloat(i));
        else if (b == Double.class) f.set(entity, c.getDouble(i));
        else f.set(entity, c.getString(i));
    }

    private static void setId(Object entity, Field idField, long rowId) throws IllegalAccessException {
        Class<?> b = box(idField.getType());
        if (b == Integer.class) idField.set(entity, (int) rowId);
        else if (b == Long.class) idField.set(entity, rowId);
    }

    private static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
