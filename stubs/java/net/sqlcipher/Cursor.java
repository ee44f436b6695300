// Stand-in for SQLCipher for Android: its cursor type, an Android Cursor (the stand-in hands on to Android's SQLite).
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
