package app.database.support;

/**
 * A compiled statement that changes rows: an insert or an update/delete.
 */
public interface SupportStatement {
    /** Runs an insert and returns the new row id, or -1 on failure. */
    long executeInsert();

    /** Runs an update or delete and returns the number of rows changed. */
    int executeUpdateDelete();
}
