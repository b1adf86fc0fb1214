// Stand-in for the ActiveAndroid ORM, which no registry serves: opens the model database and runs its transactions.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public final class ActiveAndroid {

    private static final String DEFAULT_DB_NAME = "Application.db";
    private static final int DEFAULT_DB_VERSION = 1;

    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the manifest meta-data AA_DB_NAME at version AA_DB_VERSION
     * (defaults Application.db and 1). Opening runs the helper's upgrade, so
     * DatabaseHelper.upgradedFrom is known when this returns.
     */
    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String name = DEFAULT_DB_NAME;
        int version = DEFAULT_DB_VERSION;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                name = meta.getString("AA_DB_NAME", name);
                version = meta.getInt("AA_DB_VERSION", version);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        database = new DatabaseHelper(appContext, name, version).getWritableDatabase();
    }

    static synchronized SQLiteDatabase getDatabase() {
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
