/*
 * STAND-IN for an Informix server and its JDBC driver: no Informix server runs here. It takes
 * jdbc:informix-sqli://host:port/<database>[:settings] URLs and hands the SQL on to an in-memory H2
 * database named after <database>, kept open while the JVM runs. The first time that database
 * opens it runs schema.sql from the classpath. Before handing SQL on it rewrites the Informix
 * spellings the library uses: current, today, double-quoted string literals and rowid. Prepared
 * statements are also IfxStatements, their serial read from H2's generated keys. Host, port, user
 * and password are not checked.
 */
package informix.standin;

import com.informix.jdbc.IfxStatement;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InformixDriver implements Driver {
    private static final String PREFIX = "jdbc:informix-sqli:";
    private static final Pattern URL = Pattern.compile("jdbc:informix-sqli://[^/]*/([^:;]+).*");
    private static final Pattern INFORMIX_SQL = Pattern.compile(
        "'(?:[^']|'')*'|\"((?:[^\"]|\"\")*)\"|\\b(?i:(current)|(today)|(rowid))\\b");
    private static final Set<String> opened = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new InformixDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Matcher m = URL.matcher(url);
        if (!m.matches())
            throw new SQLException("No database named in " + url);
        // The info properties, and any settings after the database name in the URL, are ignored
        // here. The Informix driver uses them, INFORMIXSERVER among them, to reach a server. This
        // stub always opens H2 as sa with an empty password.
        Connection h2 = DriverManager.getConnection(
            "jdbc:h2:mem:" + m.group(1) + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
        synchronized (opened) {
            if (opened.add(m.group(1)))
                runSchema(h2);
        }
        return (Connection) wrap(Connection.class, h2, null);
    }

    private static void runSchema(Connection h2) throws SQLException {
        try (InputStream in = InformixDriver.class.getResourceAsStream("/schema.sql");
             Statement s = h2.createStatement()) {
            if (in == null)
                throw new SQLException("schema.sql is not on the classpath");
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.trim().isEmpty())
                    s.execute(sql);
            }
        } catch (java.io.IOException e) {
            throw new SQLException("Could not read schema.sql", e);
        }
    }

    /**
     * The SQL with current, today, double-quoted literals and rowid in H2's spelling.
     */
    static String rewrite(String sql) {
        Matcher m = INFORMIX_SQL.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String to = m.group();
            if (m.group(1) != null)
                to = "'" + m.group(1).replace("\"\"", "\"").replace("'", "''") + "'";
            else if (m.group(2) != null)
                to = "current_timestamp";
            else if (m.group(3) != null)
                to = "current_date";
            else if (m.group(4) != null)
                to = "_rowid_ as rowid";
            m.appendReplacement(out, Matcher.quoteReplacement(to));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A proxy over an H2 connection or statement: SQL arguments are rewritten, statements it
     * makes are wrapped too, and a statement's connection is the wrapping connection.
     */
    private static Object wrap(Class<?> type, Object target, Object connection) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("getSerial"))
                    return serialOf((Statement) target);
                if (name.equals("getConnection") && connection != null)
                    return connection;
                if (name.equals("equals"))
                    return proxy == args[0];
                if (name.equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (args != null && args.length > 0 && args[0] instanceof String
                        && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")))
                    args[0] = rewrite((String) args[0]);
                if (name.equals("prepareStatement") && args.length == 1)
                    return wrap(PreparedStatement.class,
                        ((Connection) target).prepareStatement((String) args[0], Statement.RETURN_GENERATED_KEYS), proxy);
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof PreparedStatement)
                    return wrap(PreparedStatement.class, result, proxy);
                if (result instanceof Statement)
                    return wrap(Statement.class, result, proxy);
                return result;
            }
        };
        return Proxy.newProxyInstance(InformixDriver.class.getClassLoader(),
            (type == Connection.class) ? new Class<?>[] { type } : new Class<?>[] { type, IfxStatement.class }, handler);
    }

    private static int serialOf(Statement statement) throws SQLException {
        try (ResultSet keys = statement.getGeneratedKeys()) {
            return keys.next() ? keys.getInt(1) : 0;
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
