package com.jalrezo.sqliteconnectmc;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.sqlite.SQLiteConfig;

/**
 * Owns all SQLite connections used by the plugin.
 *
 * This is the shared database layer behind the console commands and the web
 * panel. It only runs read-only SELECT/PRAGMA queries.
 */
public class DatabaseManager {
    private final SQLiteConnectMC plugin;
    /**
     * Insertion order follows the config section order, which decides the last-resort selection
     * and the order getDatabaseNames reports.
     */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private String selectedDatabase;

    public DatabaseManager(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens every configured SQLite database.
     *
     * New configs use a {@code databases} section keyed by a friendly name.
     * Older configs used a single {@code sqlite-file-path}; that path is treated
     * as the "default" database so existing server setups keep working.
     */
    public synchronized void connect() {
        // Captured before disconnecting so that a runtime selection can survive a reload when the
        // configured name does not connect.
        String previousSelectedDatabase = selectedDatabase;
        disconnectInternal(false);

        ConfigurationSection databasesSection = plugin.getConfig().getConfigurationSection("databases");
        if (databasesSection != null) {
            // A bad entry is skipped here or logged by connectDatabase, so one failing database
            // does not stop the others from opening.
            for (String databaseName : databasesSection.getKeys(false)) {
                String path = databasesSection.getString(databaseName);
                if (path == null || path.isBlank()) {
                    plugin.getLogger().warning("Skipping SQLite database '" + databaseName + "' because it has no configured path.");
                    continue;
                }
                connectDatabase(databaseName, path);
            }
        } else {
            String legacyPath = plugin.getConfig().getString("sqlite-file-path");
            if (legacyPath != null && !legacyPath.isBlank()) {
                plugin.getLogger().warning("Using legacy 'sqlite-file-path' config. Migrate to 'databases' for multi-database support.");
                connectDatabase("default", legacyPath);
            }
        }

        // With nothing connected, the selection is cleared and resolveSelectedDatabase is not
        // called, because its last fallback needs at least one entry.
        if (connections.isEmpty()) {
            selectedDatabase = null;
            plugin.getLogger().severe("No SQLite databases could be connected. Check config.yml.");
            return;
        }

        // Example: the config selects main, an admin switched to logs, then reloads; main is
        // chosen again if it connected, otherwise logs, otherwise the first connected name.
        selectedDatabase = resolveSelectedDatabase(previousSelectedDatabase);
        plugin.getLogger().info("Selected SQLite database: " + selectedDatabase);
    }

    public synchronized void disconnect() {
        disconnectInternal(true);
    }

    public synchronized List<String> getDatabaseNames() {
        // Returns a copy, so callers can iterate it without holding the manager lock.
        return new ArrayList<>(connections.keySet());
    }

    public synchronized String getSelectedDatabase() {
        return selectedDatabase;
    }

    public synchronized boolean selectDatabase(String databaseName) {
        // Matching is exact and case-sensitive; an unknown name leaves the current selection
        // unchanged.
        if (!connections.containsKey(databaseName)) {
            return false;
        }
        selectedDatabase = databaseName;
        return true;
    }

    /**
     * Lists SQLite tables in the named database using SQLite's internal
     * sqlite_master table, which works even when the plugin did not create the
     * original schema itself.
     */
    public List<String> listTables(String databaseName) throws SQLException {
        return executeQuery(databaseName, "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;");
    }

    /**
     * Checks only the first keyword after trimming and lower-casing, so "  SELECT 1" passes while
     * a query starting with a comment or WITH is rejected.
     */
    public boolean isSafeReadOnlyQuery(String query) {
        String lowerQuery = query.trim().toLowerCase();
        return lowerQuery.startsWith("select") || lowerQuery.startsWith("pragma");
    }

    /**
     * Executes a read-only query and formats results for Bukkit chat.
     */
    public List<String> executeQuery(String databaseName, String query) throws SQLException {
        DatabaseQueryResult queryResult = executeStructuredQuery(databaseName, query);
        int rowLimit = plugin.getQueryRowLimit();
        List<String> results = new ArrayList<>();
        // The header line is always added, so the returned list is never empty, even when no rows
        // match.
        results.add("Columns: " + String.join(" | ", queryResult.columns()) + " | ");

        for (List<String> row : queryResult.rows()) {
            results.add(String.join(" | ", row) + " | ");
        }

        if (queryResult.truncated()) {
            results.add("... (results truncated to " + rowLimit + " rows)");
        }

        return results;
    }

    /**
     * Executes a read-only query and returns structured column and row data.
     */
    public DatabaseQueryResult executeStructuredQuery(String databaseName, String query) throws SQLException {
        // The connection is looked up before the prefix check, so a missing or closed database is
        // reported even for a query that would be rejected.
        Connection connection = getConnection(databaseName);
        String trimmedQuery = query.trim();
        if (!isSafeReadOnlyQuery(trimmedQuery)) {
            throw new SQLException("Only read-only (SELECT/PRAGMA) queries are allowed.");
        }

        List<String> columns = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        boolean truncated = false;
        // Example: with a limit of 50, a 50-row result is returned whole and not truncated, while
        // a 51-row result keeps 50 rows and sets truncated, because the check fires only once
        // another row exists. A limit of -1 removes the cap, a limit of 0 keeps no rows, and any
        // other negative value behaves like 0.
        int rowLimit = plugin.getQueryRowLimit();
        boolean unlimited = rowLimit == -1;

        // Guard concurrent access to the same Connection from overlapping callers.
        synchronized (connection) {
            // Because the connection lock is held for the whole statement, disconnectInternal
            // waits for a running query before closing that connection.
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(trimmedQuery)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    columns.add(metaData.getColumnName(i));
                }

                int rowCount = 0;
                while (resultSet.next()) {
                    if (!unlimited && rowCount >= rowLimit) {
                        truncated = true;
                        break;
                    }

                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // SQL NULL is rendered as the text NULL, so it reads the same as a stored
                        // string 'NULL'.
                        String value = resultSet.getString(i);
                        row.add(value == null ? "NULL" : value);
                    }
                    rows.add(row);
                    rowCount++;
                }
            }
        }

        return new DatabaseQueryResult(columns, rows, truncated);
    }

    private void connectDatabase(String databaseName, String path) {
        try {
            File dbFile = resolveDatabaseFile(path);
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            // Opened read-only, so no query, a PRAGMA that assigns a setting included, can change the
            // file. A read-only open cannot create a missing file, so it is first created empty.
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(true);
            // createNewFile leaves an existing file alone; a missing parent directory makes it
            // throw, which is logged below and leaves this name unconnected.
            dbFile.createNewFile();
            Connection connection = DriverManager.getConnection(url, config.toProperties());
            connections.put(databaseName, connection);
            plugin.getLogger().info("Connected to SQLite database '" + databaseName + "' at " + dbFile.getAbsolutePath());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to connect to SQLite database '" + databaseName + "': " + e.getMessage());
        }
    }

    private File resolveDatabaseFile(String path) {
        // Example: database.db becomes <data folder>/database.db, and ../shared/x.db is normalized
        // to a folder beside the data folder; absolute paths are used as given.
        Path databasePath = Path.of(path.trim());
        if (!databasePath.isAbsolute()) {
            databasePath = plugin.getDataFolder().toPath().resolve(databasePath);
        }
        return databasePath.normalize().toAbsolutePath().toFile();
    }

    private synchronized String resolveSelectedDatabase(String previousSelectedDatabase) {
        String configuredSelectedDatabase = plugin.getConfig().getString("selected-database");
        if (configuredSelectedDatabase != null && !configuredSelectedDatabase.isBlank()) {
            if (connections.containsKey(configuredSelectedDatabase)) {
                return configuredSelectedDatabase;
            }
            plugin.getLogger().warning("Configured selected-database '" + configuredSelectedDatabase
                    + "' was not found. Using the first available database.");
        }

        if (previousSelectedDatabase != null && connections.containsKey(previousSelectedDatabase)) {
            return previousSelectedDatabase;
        }

        return connections.keySet().iterator().next();
    }

    /**
     * The manager lock covers only the lookup; the caller then uses the returned connection under
     * that connection's own lock.
     */
    private synchronized Connection getConnection(String databaseName) throws SQLException {
        if (databaseName == null || databaseName.isBlank()) {
            throw new SQLException("No database is currently selected.");
        }

        Connection connection = connections.get(databaseName);
        if (connection == null) {
            throw new SQLException("Database '" + databaseName + "' is not connected.");
        }
        if (connection.isClosed()) {
            throw new SQLException("Database '" + databaseName + "' is closed.");
        }
        return connection;
    }

    /**
     * Close errors are logged per connection and do not stop the rest; the map is cleared in every
     * case.
     */
    private synchronized void disconnectInternal(boolean clearSelectedDatabase) {
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            try {
                Connection connection = entry.getValue();
                synchronized (connection) {
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to close SQLite connection '" + entry.getKey() + "': " + e.getMessage());
            }
        }
        connections.clear();

        // connect passes false because it computes the new selection itself; disconnect passes
        // true, so later commands report that nothing is selected.
        if (clearSelectedDatabase) {
            selectedDatabase = null;
        }
    }
}
