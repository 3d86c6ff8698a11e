// Stand-in for SQLCipher for Android (net.zetetic): the app only passes null for it.
package net.zetetic.database;

public interface DatabaseErrorHandler {
}
