/*
 * Runs the pool named sgw against a live database after shrinking its limit to one, so every
 * borrow beyond the first comes back empty. One test covers the limit, timed waits, reuse and the
 * replacement of closed connections. The other covers the prepared-statement cache kept for each
 * connection.
 */
package cl.cyravik.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pool against the real database, with the sample settings limited to one connection.
 */
public class DBConnectionManagerTest {
    private static DBConnectionManager manager;

    @BeforeClass
    public static void load() throws Exception {
        Path config = Files.createTempFile("sgw", ".xml");
        // The replace only works if the sample file contains exactly this maxconn element;
        // otherwise the limit stays as written there and the null checks below fail.
        Files.writeString(config, Files.readString(Paths.get("src/main/config/sgw.xml"))
                .replace("<maxconn>10</maxconn>", "<maxconn>1</maxconn>"));
        GlobalConfig.loadFromFile(config.toString());
        manager = DBConnectionManager.getInstance();
    }

    @Test
    public void poolKeepsToItsLimitAndReplacesClosedConnections() throws Exception {
        Connection first = manager.getConnection("sgw");
        assertNotNull(first);
        assertNull(manager.getConnection("sgw"));
        long start = System.currentTimeMillis();
        // With no connection freed, the timed form waits the full 300 ms before returning null.
        assertNull(manager.getConnection("sgw", 300));
        assertTrue(System.currentTimeMillis() - start >= 300);

        manager.freeConnection("sgw", first);
        Connection again = manager.getConnection("sgw");
        assertSame(first, again);

        again.close();
        manager.freeConnection("sgw", again);
        // A connection freed after it was closed is not handed out again; the pool gives a new
        // open one, and the limit of one still holds.
        Connection replaced = manager.getConnection("sgw");
        assertNotNull(replaced);
        assertNotSame(again, replaced);
        assertFalse(replaced.isClosed());
        assertNull(manager.getConnection("sgw"));
        manager.freeConnection("sgw", replaced);

        // A pool name that is not configured yields null rather than an exception.
        assertNull(manager.getConnection("otro"));
    }

    @Test
    public void preparedStatementsAreKeptPerConnectionUntilClosed() throws Exception {
        Connection cnx = manager.getConnection("sgw", 1000);
        try {
            PreparedStatement ps = DBConnectionManager.getPreparedStatement(cnx, "select 1");
            // The cache is keyed by connection and SQL text; closing the statement, or calling
            // removeAllPreparedStatement, makes the next call build a new one.
            assertSame(ps, DBConnectionManager.getPreparedStatement(cnx, "select 1"));
            ps.close();
            PreparedStatement fresh = DBConnectionManager.getPreparedStatement(cnx, "select 1");
            assertNotSame(ps, fresh);
            DBConnectionManager.removeAllPreparedStatement(cnx);
            assertNotSame(fresh, DBConnectionManager.getPreparedStatement(cnx, "select 1"));
        } finally {
            // Freed in finally so that a failed assertion does not keep the only pooled
            // connection.
            manager.freeConnection("sgw", cnx);
        }
    }
}
