// Stand-in for SQLCipher for Android (net.zetetic): hands on to android.database.sqlite, without encryption.
package net.zetetic.database;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public final class DatabaseUtils {
    private DatabaseUtils() {
    }

    // The first column of the first row of the query's result.
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
