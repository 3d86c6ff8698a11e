// Stand-in for SQLCipher for Android (net.zetetic): hands on to android.database.sqlite, without encryption.
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

public class SQLiteConnection {
    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    // Runs a statement; SQLCipher's own "PRAGMA cipher..." settings mean nothing to plain SQLite and are skipped.
    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        if (sql.trim().toLowerCase(java.util.Locale.ROOT).startsWith("pragma cipher")) {
            return;
        }
        mDb.execSQL(sql, bindArgs == null ? new Object[0] : bindArgs);
    }
}
