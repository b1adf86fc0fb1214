// Stand-in for the ActiveAndroid ORM, which no registry serves: holds the derived database key that DbData sets.
package com.activeandroid;

public final class Cache {

    /**
     * The database key derived by DbData.getDbk. The stand-in opens a plain android.database.sqlite
     * database (SQLCipher's native libraries cannot run on the JVM), so the key is only kept here.
     */
    public static String dbk;

    private Cache() {
    }
}
