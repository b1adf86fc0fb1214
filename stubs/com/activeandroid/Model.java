// Stand-in for the ActiveAndroid ORM, which no registry serves: base class of a stored model, one row of its table.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    /**
     * The row id; null until the model is first saved.
     */
    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    /**
     * Forgets the row id, so the next save inserts a new row.
     */
    public final void resetId() {
        mId = null;
    }

    /**
     * Inserts a new row when the model has no id yet, otherwise updates the row with its id.
     * Referenced models are stored by their id, so they must be saved first.
     */
    public void save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.database();
        if (mId == null) {
            mId = db.insertOrThrow(TableInfo.quote(info.getName()), null, info.toValues(this));
        } else {
            db.update(TableInfo.quote(info.getName()), info.toValues(this),
                    TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
    }

    /**
     * Deletes the row with this model's id. The id is kept.
     */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        info.database().delete(TableInfo.quote(info.getName()), TableInfo.ID + " = ?", new String[]{mId.toString()});
    }

    /**
     * The rows of type whose column foreignKey references this model.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (mId == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(TableInfo.quote(foreignKey) + " = ?", mId).execute();
    }
}
