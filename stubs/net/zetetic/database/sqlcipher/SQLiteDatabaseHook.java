// Stand-in for SQLCipher for Android (net.zetetic): hands on to android.database.sqlite, without encryption.
package net.zetetic.database.sqlcipher;

// Called when the database is configured, before and after the key would be set.
public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
