// Stand-in for the ActiveAndroid ORM, which no registry serves: an UPDATE of one model's table.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Update {

    private final TableInfo table;
    private String set;
    private String where;
    private Object[] whereArgs = new Object[0];

    public Update(Class<? extends Model> type) {
        table = TableInfo.of(type);
    }

    /**
     * set is the SQL after SET, e.g. "a = ?" or "a = 5".
     */
    public Update set(String set) {
        this.set = set;
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE \"" + table.getName() + "\" SET " + set;
        if (where != null) {
            sql += " WHERE " + where;
        }
        table.execSQL(sql, whereArgs);
    }
}
