// Stands in for com.lidroid.xutils.exception.DbException of the xUtils library (not served): the
// checked exception DbUtils throws, wrapping SQLite and reflection errors.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
