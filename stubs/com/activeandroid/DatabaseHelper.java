// Stand-in for the ActiveAndroid ORM, which no registry serves: opens the database and records an upgrade.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database version this process upgraded from, or -1 when the database was not upgraded.
     */
    public static int upgradedFrom = -1;

    DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created from each model's annotations when the model is first used.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns a model gained are added when the model is first used; the callers handle the rest.
        upgradedFrom = oldVersion;
    }
}
