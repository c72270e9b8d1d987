/*
 * Writes each loggable java.util.logging record as one row of a database table, reusing a single
 * prepared insert statement. Both constructors get a connection, either one passed in or one
 * opened through DriverManager, and then prepare that statement. publish fills in and executes it,
 * close closes the connection, and flush does nothing.
 */
package uy.edu.fenvivio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class JDBCHandler extends Handler {

    /**
     * Shared by every publish call; publish is synchronized because it sets nine parameters and
     * then executes, and interleaved calls would mix rows.
     */
    private PreparedStatement action;
    private final Connection connection;

    public JDBCHandler(Connection connection, String tableName) throws SQLException {
        this.connection = connection;
        init(tableName);
    }

    public JDBCHandler(String driverName, String connectionString, String user, String password, String tableName) throws ClassNotFoundException, SQLException {

        // Loads the driver class before DriverManager looks up a driver for the connection string.
        Class.forName(driverName);
        this.connection = DriverManager.getConnection(connectionString, user, password);
        init(tableName);
    }

    private void init(String tableName) throws SQLException {
        // The table name is joined into the SQL text because identifiers cannot be bound; the nine
        // placeholders are filled by publish in this column order.
        this.action = connection.prepareStatement(
                "insert into " + tableName + " (level,logger,message,sequence,source_class,source_method,thread_id,time_entered,stack_trace) values(?,?,?,?,?,?,?,?,?)"
        );
    }

    /**
     * Method called when a log has to be added
     *
     * @param record the record to store
     */
    @Override
    public synchronized void publish(LogRecord record) {

        // Build the text of the thrown exception and its stack trace
        if (isLoggable(record)) {
            // Left empty when no Throwable is attached, so column 9 gets an empty string rather
            // than null.
            StringBuilder trace = new StringBuilder();
            if (record.getThrown() != null) {
                trace.append(record.getThrown().getClass().getName());
                if (record.getThrown().getMessage() != null) {
                    trace.append(": ").append(record.getThrown().getMessage());
                }
                // Each stack frame goes on its own line after the class name and optional message.
                for (StackTraceElement ste : record.getThrown().getStackTrace()) {
                    trace.append('\n');
                    trace.append(ste.toString());
                }
            }

            try {
                // Filling in the statement parameters and executing it
                action.setInt(1, record.getLevel().intValue());
                action.setString(2, record.getLoggerName());
                action.setString(3, record.getMessage());
                action.setLong(4, record.getSequenceNumber());
                action.setString(5, record.getSourceClassName());
                action.setString(6, record.getSourceMethodName());
                action.setInt(7, record.getThreadID());
                // Stores the time publish runs, not the record's own event time.
                action.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                action.setString(9, trace.toString());
                action.executeUpdate();
            } catch (SQLException ex) {
                // A failed insert is reported and that record is lost, but later records are still
                // attempted.
                System.err.println("Error on open: " + ex);
            }
        }
    }

    @Override
    public void flush() {
    }

    /**
     * Closes the database connection
     */
    @Override
    public void close() throws SecurityException {
        try {
            this.connection.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

}
