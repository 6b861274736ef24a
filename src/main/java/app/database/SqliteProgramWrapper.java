package app.database;

import android.database.sqlite.SQLiteProgram;

/**
 * Holds the {@link SQLiteProgram} that a wrapper forwards to.
 */
class SqliteProgramWrapper {
    private final SQLiteProgram delegate;

    /** Creates a new program wrapper. */
    SqliteProgramWrapper(SQLiteProgram delegate) {
        this.delegate = delegate;
    }
}
