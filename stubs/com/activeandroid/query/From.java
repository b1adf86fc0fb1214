// Stand-in for the ActiveAndroid ORM, which no registry serves: a select of one model's rows, with where and order.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From<T extends Model> {

    private final TableInfo table;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;

    From(Class<T> type) {
        table = TableInfo.of(type);
    }

    /**
     * where is SQL with ? placeholders, bound to args in order.
     */
    public From<T> where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(table.getName()).append('"');
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }

    public List<T> execute() {
        return table.query(toSql(), whereArgs);
    }

    /**
     * The first matching row, or null.
     */
    public T executeSingle() {
        List<T> rows = table.query(toSql() + " LIMIT 1", whereArgs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return table.queryLong("SELECT EXISTS(" + toSql() + ")", whereArgs) != 0;
    }
}
