/*
 * Tests JDBCHandler against an in-memory H2 database whose schema is rebuilt by a fresh connection
 * before each test and closed after it. Tests build handlers either on that connection or on their
 * own driver connection, then read back log_record to check stored columns, thread safety, level
 * and filter handling, and error reporting.
 */
package uy.edu.fenvivio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.*;
import java.util.logging.*;
import java.util.stream.IntStream;
import org.junit.*;

public class JDBCHandlerTest {

    /**
     * Without DB_CLOSE_DELAY, the database lasts only while a connection is open; the connection
     * from createTable keeps it alive.
     */
    static final String URL = "jdbc:h2:mem:test";
    Connection conn;

    @Before
    public void createTable() throws SQLException {
        conn = DriverManager.getConnection(URL, "sa", "");
        conn.createStatement().execute("runscript from 'classpath:/uy/edu/fenvivio/schema.sql'");
    }

    @After
    public void closeConnection() throws SQLException {
        conn.close();
    }

    /**
     * Parent handlers are off, so records reach only the handler under test.
     */
    Logger logger(Handler handler) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        return logger;
    }

    ResultSet rows() throws SQLException {
        return conn.createStatement().executeQuery("select * from log_record order by sequence");
    }

    @Test
    public void storesEachRecordOnCallersConnection() throws SQLException {
        Logger logger = logger(new JDBCHandler(conn, "log_record"));
        LogRecord record = new LogRecord(Level.WARNING, "hello {0}");
        record.setLoggerName("app");
        record.setSourceClassName("Src");
        record.setSourceMethodName("run");
        long before = System.currentTimeMillis();
        logger.log(record);
        ResultSet rs = rows();
        assertTrue(rs.next());
        // 900 is Level.WARNING's int value.
        assertEquals(900, rs.getInt("level"));
        assertEquals("app", rs.getString("logger"));
        // With no parameters, the raw message is stored and the placeholder stays as written.
        assertEquals("hello {0}", rs.getString("message"));
        assertEquals(record.getSequenceNumber(), rs.getLong("sequence"));
        assertEquals("Src", rs.getString("source_class"));
        assertEquals("run", rs.getString("source_method"));
        assertEquals(record.getThreadID(), rs.getInt("thread_id"));
        assertTrue(rs.getTimestamp("time_entered").getTime() >= before);
        // A record without a throwable stores an empty string, not null.
        assertEquals("", rs.getString("stack_trace"));
        assertFalse(rs.next());
    }

    @Test
    public void ownConnectionStoresEveryRecordOfManyThreads() throws Exception {
        JDBCHandler handler = new JDBCHandler("org.h2.Driver", URL, "sa", "", "log_record");
        Logger logger = logger(handler);
        // Parallel streams log from several threads; each message is unique, so 1000 distinct
        // values prove none was lost.
        IntStream.range(0, 1000).parallel().forEach(i -> logger.info("" + i));
        // Closed before counting, since this handler owns its connection.
        handler.close();
        ResultSet rs = conn.createStatement().executeQuery("select count(distinct message) from log_record");
        rs.next();
        assertEquals(1000, rs.getInt(1));
    }

    @Test
    public void storesThrownTextAndFrames() throws SQLException {
        Exception thrown = new IllegalStateException("bad");
        logger(new JDBCHandler(conn, "log_record")).log(Level.SEVERE, "boom", thrown);
        ResultSet rs = rows();
        rs.next();
        String trace = rs.getString("stack_trace");
        // The trace starts with the throwable's text and a newline, then lists the frames.
        assertTrue(trace.startsWith("java.lang.IllegalStateException: bad\n"));
        assertTrue(trace.contains("\n" + thrown.getStackTrace()[0]));
    }

    @Test
    public void levelAndFilterDecideWhatIsStored() throws SQLException {
        JDBCHandler handler = new JDBCHandler(conn, "log_record");
        // The level drops "low" and the filter drops "skipped", so only "kept" passes both.
        handler.setLevel(Level.WARNING);
        handler.setFilter(r -> r.getLevel() != Level.WARNING);
        Logger logger = logger(handler);
        logger.info("low");
        logger.warning("skipped");
        logger.severe("kept");
        ResultSet rs = rows();
        assertTrue(rs.next());
        assertEquals("kept", rs.getString("message"));
        assertFalse(rs.next());
    }

    @Test
    public void closeClosesPassedConnection() throws SQLException {
        new JDBCHandler(conn, "log_record").close();
        // Closing a handler also closes a connection passed to it; closing it again in
        // closeConnection is allowed by JDBC.
        assertTrue(conn.isClosed());
    }

    @Test
    public void errors() throws SQLException {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        LogRecord record = new LogRecord(Level.INFO, "long");
        // This 256-character logger name makes the insert fail, so the failure goes to stderr and
        // no row is stored.
        record.setLoggerName("x".repeat(256));
        logger(new JDBCHandler(conn, "log_record")).log(record);
        // Restored before the asserts so that later output is shown normally.
        System.setErr(err);
        assertTrue(out.toString().startsWith("Error on open: "));
        assertFalse(rows().next());
        // The constructor throws for a driver class it cannot load and for a table that does not
        // exist.
        assertThrows(ClassNotFoundException.class,
                () -> new JDBCHandler("no.such.Driver", URL, "sa", "", "log_record"));
        assertThrows(SQLException.class, () -> new JDBCHandler(conn, "missing"));
    }
}
