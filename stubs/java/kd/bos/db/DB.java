package kd.bos.db;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's DB: raw SQL on the one database, H2 over JDBC (system property
 * kd.db.url, default an in-memory database). The tables of every entity metadata file on the
 * classpath are created when the database is first opened. Each thread has its own connection;
 * TX pushes transaction connections onto the thread's stack.
 */
public class DB {
    private static final String URL = System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
    private static final ThreadLocal<Connection> THREAD_CONNECTION = new ThreadLocal<>();
    static final ThreadLocal<Deque<TxConnection>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean initialized;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return DataSet.of(ps.executeQuery());
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Stand-in plumbing: a statement on the thread's current connection. */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }

    /** Stand-in plumbing: the thread's current connection (its innermost transaction's, if any). */
    public static Connection getConnection() throws SQLException {
        Deque<TxConnection> stack = TX_STACK.get();
        if (!stack.isEmpty()) {
            return stack.peek().connection;
        }
        Connection connection = THREAD_CONNECTION.get();
        if (connection == null || connection.isClosed()) {
            connection = open();
            THREAD_CONNECTION.set(connection);
        }
        return connection;
    }

    static Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            synchronized (DB.class) {
                if (!initialized) {
                    initialized = true;
                    createTables();
                }
            }
        }
        return connection;
    }

    private static void createTables() {
        try {
            java.util.Enumeration<URL> roots = DB.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    java.io.File[] files = new java.io.File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (java.io.File file : files == null ? new java.io.File[0] : files) {
                        ORM.createTables(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("creating the tables from metadata failed", e);
        }
    }

    /** A transaction's own connection on the thread's stack. */
    static class TxConnection {
        final Connection connection;
        boolean rollback;

        TxConnection(Connection connection) {
            this.connection = connection;
        }
    }
}
