/*
 * Creates an in-memory H2 database from the classpath schema script and attaches a JDBCHandler to
 * a logger that does not pass records to parent handlers. It then logs three records, closes the
 * handler and prints every stored row in sequence order.
 */
package uy.edu.fenvivio;

import java.sql.*;
import java.util.logging.*;

/** Stores a few records in an in-memory H2 database and prints them. */
public class Example {

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive, so the handler's own
        // connection to this URL reaches the same tables.
        String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
        Connection conn = DriverManager.getConnection(url, "sa", "");
        conn.createStatement().execute("runscript from 'classpath:/uy/edu/fenvivio/schema.sql'");
        JDBCHandler handler = new JDBCHandler("org.h2.Driver", url, "sa", "", "log_record");
        Logger logger = Logger.getLogger("example");
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.info("started");
        logger.warning("disk almost full");
        logger.log(Level.SEVERE, "failed", new IllegalStateException("no disk"));
        handler.close();
        ResultSet rs = conn.createStatement().executeQuery("select * from log_record order by sequence");
        while (rs.next()) {
            // Prints the nine columns of log_record, separated by bars, with a newline after the
            // last one.
            for (int i = 1; i <= 9; i++) {
                System.out.print(rs.getString(i) + (i < 9 ? " | " : "\n"));
            }
        }
        conn.close();
    }
}
