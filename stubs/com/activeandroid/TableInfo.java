// Stand-in for the ActiveAndroid ORM, which no registry serves: maps a model class to its table and moves rows in and out.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal to the stand-in (used by Model and the query classes): the table of one model class,
 * built from its Table and Column annotations. The table is created, and columns the model gained
 * are added, the first time the class is used on an opened database.
 */
public final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private SQLiteDatabase createdIn;

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        // A model class without a Table annotation fails here with a NullPointerException, whereas
        // ActiveAndroid falls back to the class's simple name as the table name.
        this.name = type.getAnnotation(Table.class).name();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column != null) {
                    f.setAccessible(true);
                    columns.put(column.name(), f);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    public String getName() {
        return name;
    }

    /**
     * The opened database, with this model's table in place.
     */
    public synchronized SQLiteDatabase database() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (createdIn != db) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(name)).append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                sql.append(", ").append(quote(e.getKey())).append(' ').append(sqlType(e.getValue().getType()));
            }
            db.execSQL(sql.append(')').toString());

            Set<String> existing = new HashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + quote(name) + ")", null);
            try {
                int nameIndex = c.getColumnIndex("name");
                while (c.moveToNext()) {
                    existing.add(c.getString(nameIndex).toLowerCase());
                }
            } finally {
                c.close();
            }
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                if (!existing.contains(e.getKey().toLowerCase())) {
                    db.execSQL("ALTER TABLE " + quote(name) + " ADD COLUMN " + quote(e.getKey())
                            + ' ' + sqlType(e.getValue().getType()));
                }
            }
            createdIn = db;
        }
        return db;
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        // integers, booleans, dates (milliseconds) and model references (the row id)
        return "INTEGER";
    }

    /**
     * Turns a where argument or a column value into what SQLite stores: booleans as 1/0, dates as
     * milliseconds, models as their row id.
     */
    public static Object toSql(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        return value;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            Object v;
            try {
                v = toSql(e.getValue().get(model));
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            String key = quote(e.getKey());
            if (v == null) {
                values.putNull(key);
            } else if (v instanceof String) {
                values.put(key, (String) v);
            } else if (v instanceof Double || v instanceof Float) {
                values.put(key, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(key, ((Number) v).longValue());
            } else if (v instanceof byte[]) {
                values.put(key, (byte[]) v);
            } else {
                values.put(key, v.toString());
            }
        }
        return values;
    }

    /**
     * Runs a select of whole rows of this table and builds a model for each row. Models referenced
     * by a row are loaded with it; one load shares each referenced row, so cycles end.
     */
    public <T extends Model> List<T> query(String sql, Object[] args) {
        return new Loader().rows(this, database(), sql, args);
    }

    /**
     * Runs a query whose first column of the first row is a number, e.g. SELECT EXISTS(...).
     */
    public long queryLong(String sql, Object[] args) {
        Cursor c = rawQuery(database(), sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public void execSQL(String sql, Object[] args) {
        Object[] bind = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < bind.length; i++) {
            bind[i] = toSql(args[i]);
        }
        database().execSQL(sql, bind);
    }

    private static Cursor rawQuery(SQLiteDatabase db, String sql, final Object[] args) {
        // Binds each argument by its type (rawQuery would bind all as strings and refuses null).
        return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Object v = toSql(args[i]);
                        int index = i + 1;
                        if (v == null) {
                            query.bindNull(index);
                        } else if (v instanceof Double || v instanceof Float) {
                            query.bindDouble(index, ((Number) v).doubleValue());
                        } else if (v instanceof Number) {
                            query.bindLong(index, ((Number) v).longValue());
                        } else if (v instanceof byte[]) {
                            query.bindBlob(index, (byte[]) v);
                        } else {
                            query.bindString(index, v.toString());
                        }
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Builds models from rows. Each row read in one load is kept by table and id, so a row
     * referenced twice (or by itself through a cycle) becomes one object.
     */
    private static final class Loader {
        /**
         * The objects are shared only within one load, so two separate queries for the same row
         * give two different objects here, whereas ActiveAndroid keeps loaded models in a
         * process-wide entity cache and hands back the cached one.
         */
        private final Map<String, Model> loaded = new HashMap<>();

        @SuppressWarnings("unchecked")
        <T extends Model> List<T> rows(TableInfo info, SQLiteDatabase db, String sql, Object[] args) {
            List<T> result = new ArrayList<>();
            Cursor c = rawQuery(db, sql, args);
            try {
                while (c.moveToNext()) {
                    result.add((T) fromCursor(info, c));
                }
            } finally {
                c.close();
            }
            return result;
        }

        private Model byId(Class<? extends Model> type, long id) {
            Model m = loaded.get(type.getName() + '#' + id);
            if (m != null) {
                return m;
            }
            TableInfo info = of(type);
            List<Model> rows = rows(info, info.database(),
                    "SELECT * FROM " + quote(info.name) + " WHERE " + ID + " = ?", new Object[]{id});
            return rows.isEmpty() ? null : rows.get(0);
        }

        @SuppressWarnings("unchecked")
        private Model fromCursor(TableInfo info, Cursor c) {
            long id = c.getLong(c.getColumnIndexOrThrow(ID));
            String key = info.type.getName() + '#' + id;
            Model m = loaded.get(key);
            if (m != null) {
                return m;
            }
            try {
                Constructor<? extends Model> constructor = info.type.getDeclaredConstructor();
                constructor.setAccessible(true);
                m = constructor.newInstance();
                m.setId(id);
                loaded.put(key, m);
                for (Map.Entry<String, Field> e : info.columns.entrySet()) {
                    int i = c.getColumnIndex(e.getKey());
                    if (i < 0) {
                        continue;
                    }
                    Field f = e.getValue();
                    Class<?> t = f.getType();
                    if (c.isNull(i)) {
                        if (!t.isPrimitive()) {
                            f.set(m, null);
                        }
                    } else if (t == String.class) {
                        f.set(m, c.getString(i));
                    } else if (t == int.class || t == Integer.class) {
                        f.set(m, c.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(m, c.getLong(i));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(m, c.getLong(i) != 0);
                    } else if (t == double.class || t == Double.class) {
                        f.set(m, c.getDouble(i));
                    } else if (t == float.class || t == Float.class) {
                        f.set(m, c.getFloat(i));
                    } else if (t == byte[].class) {
                        f.set(m, c.getBlob(i));
                    } else if (t == Date.class) {
                        f.set(m, new Date(c.getLong(i)));
                    } else if (Model.class.isAssignableFrom(t)) {
                        f.set(m, byId((Class<? extends Model>) t, c.getLong(i)));
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot load " + info.type.getName(), ex);
            }
            return m;
        }
    }
}
