// Stand-in for SQLCipher for Android: the exception its database calls raise (the stand-in turns Android's SQLite
// errors into this one).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
