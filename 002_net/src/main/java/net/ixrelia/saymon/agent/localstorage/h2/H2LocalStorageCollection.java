/*
 * Stores one collection as a single data table in an H2 file database, keyed by string with values
 * kept as Gson JSON text. Each operation goes through withConnection, which opens a fresh
 * connection, runs a callback, closes the connection and wraps failures as LocalStorageException.
 * The constructor's callback creates the table first, so the later get, getAll and set calls can
 * assume it exists. No connection is held between calls.
 */
package net.ixrelia.saymon.agent.localstorage.h2;

import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.lang.FunctionX;
import net.ixrelia.saymon.agent.lang.InClosureX;
import net.ixrelia.saymon.agent.localstorage.LocalStorageCollection;
import net.ixrelia.saymon.agent.localstorage.LocalStorageException;

class H2LocalStorageCollection<T> implements LocalStorageCollection<T> {

    /**
     * Path used directly in the jdbc:h2:file: URL, giving one database per collection.
     */
    private final String name;

    /**
     * Target class for Gson decoding of every stored value.
     */
    private final Class<T> valueCls;

    private final Gson gson;

    H2LocalStorageCollection(String name, Class<T> valueCls, Gson gson) throws LocalStorageException {
        this.name = name;
        this.valueCls = valueCls;
        this.gson = gson;

        withConnection(new InClosureX<Connection>() {
            @Override
            public void apply0(Connection conn) throws SQLException {
                Statement stmt = conn.createStatement();
                try {
                    // IF NOT EXISTS keeps repeated construction over the same file harmless; keys
                    // are limited to 1024 characters and JSON values to 4096.
                    stmt.execute("CREATE TABLE IF NOT EXISTS data(key VARCHAR(1024) PRIMARY KEY, " +
                            "value VARCHAR(4096))");
                } finally {
                    stmt.close();
                }
            }
        });
    }

    @Override
    public Optional<T> get(final String key) throws LocalStorageException {
        return withConnection(new FunctionX<Connection, Optional<T>>() {
            @Override
            public Optional<T> apply(Connection conn) throws Exception {
                PreparedStatement stmt = conn.prepareStatement("SELECT value FROM data WHERE key = ?");
                try {
                    stmt.setString(1, key);
                    ResultSet resultSet = stmt.executeQuery();
                    try {
                        // No row for the key maps to an absent Optional rather than an error.
                        if (!resultSet.next()) {
                            return Optional.absent();
                        }

                        String value = resultSet.getString(1);
                        // Gson decode failures escape apply and are wrapped by withConnection.
                        return Optional.of(gson.fromJson(value, valueCls));
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    stmt.close();
                }
            }
        });
    }

    @Override
    public Map<String, T> getAll() throws LocalStorageException {
        return withConnection(new FunctionX<Connection, Map<String, T>>() {
            @Override
            public Map<String, T> apply(Connection conn) throws Exception {
                PreparedStatement stmt = conn.prepareStatement("SELECT key, value FROM data");
                try {
                    ResultSet resultSet = stmt.executeQuery();
                    try {
                        // A new HashMap, so the result is a detached copy that outlives the closed
                        // connection; an empty table gives an empty map.
                        Map<String, T> result = new HashMap<>();
                        while (resultSet.next()) {
                            result.put(resultSet.getString(1), gson.fromJson(resultSet.getString(2), valueCls));
                        }
                        return result;
                    } finally {
                        resultSet.close();
                    }
                } finally {
                    stmt.close();
                }
            }
        });
    }

    @Override
    public void set(final String key, final T value) throws LocalStorageException {
        withConnection(new InClosureX<Connection>() {
            @Override
            public void apply0(Connection conn) throws Exception {
                // MERGE replaces the row if the key already exists
                PreparedStatement stmt = conn.prepareStatement("MERGE INTO data(key, value) VALUES (?, ?)");
                try {
                    stmt.setString(1, key);
                    // Values are stored as their Gson JSON text, matching the fromJson decoding in
                    // get and getAll.
                    stmt.setString(2, gson.toJson(value));
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            }
        });
    }

    /**
     * Opens a new connection per call and closes it in a finally block; exceptions from op and
     * connection failures both become LocalStorageException, while a failing close is rethrown
     * unchecked and, being thrown from finally, replaces any result or exception from op.
     */
    private <O> O withConnection(FunctionX<Connection, O> op) throws LocalStorageException {
        try {
            Connection conn = DriverManager.getConnection(
                    "jdbc:h2:file:" + name, "sa", "");
            try {
                try {
                    return op.apply(conn);
                } catch (Exception e) {
                    throw new LocalStorageException(e);
                }
            } finally {
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (SQLException e) {
            throw new LocalStorageException(e);
        }
    }

}
