package app.database;

import android.database.sqlite.SQLiteStatement;

import app.database.support.SupportStatement;

/**
 * Proxies a {@link SQLiteStatement} and forwards to a given delegate.
 */
public final class SqliteStatementWrapper extends SqliteProgramWrapper implements SupportStatement {
    private final SQLiteStatement statement;

    /** Creates a new statement wrapper. */
    public SqliteStatementWrapper(SQLiteStatement delegate) {
        super(delegate);
        this.statement = delegate;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
