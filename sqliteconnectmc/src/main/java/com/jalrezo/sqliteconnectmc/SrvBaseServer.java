/*
 * Runs an H2 database that speaks the PostgreSQL wire protocol and exposes each configured SQLite
 * file as its own schema of linked tables and views. start validates config.yml into
 * ServerSettings and prepares the on-disk H2 catalog as SA: it creates the metadata table and
 * gateway user, drops old schemas and links new ones. It then launches the PG server, makes one
 * test login through it and revokes the user's admin right. Managed schema names are kept in
 * SRVBASE_META.MANAGED_SCHEMAS so the next start can drop them. The public methods synchronize
 * with start and stop, which share pgServer, activeSettings and schemaMappings.
 */
package com.jalrezo.sqliteconnectmc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.h2.tools.Server;

public class SrvBaseServer {

    private static final String META_SCHEMA = "SRVBASE_META";
    private static final String META_TABLE = META_SCHEMA + ".MANAGED_SCHEMAS";
    private static final Pattern SIMPLE_IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_]*");
    /**
     * Usernames are uppercased and have '-' replaced by '_' before this check, so only uppercase
     * letters, digits and '_' need to be accepted.
     */
    private static final Pattern SIMPLE_USER = Pattern.compile("[A-Z_][A-Z0-9_]*");
    private static final int DEFAULT_PORT = 5435;

    private final SQLiteConnectMC plugin;

    /**
     * Set only after the PG server has started, and cleared by stop, including after a failed
     * start.
     */
    private Server pgServer;
    private ServerSettings activeSettings;
    /**
     * Replaced with an immutable copy once every schema is linked, and reset to an empty list by
     * stop. getSchemaMappings hands out a further copy.
     */
    private List<SchemaMapping> schemaMappings = List.of();

    public SrvBaseServer(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() throws Exception {
        // Any running gateway is stopped and its state cleared first, so calling start again acts
        // as a restart.
        stop();

        // Loading the three drivers by name registers them with DriverManager. They serve the
        // embedded H2 catalog, the loopback PostgreSQL test login and the SQLite sources.
        Class.forName("org.h2.Driver");
        Class.forName("org.postgresql.Driver");
        Class.forName("org.sqlite.JDBC");

        ServerSettings settings = loadSettings();
        Path catalogDirectory = plugin.getDataFolder().toPath().resolve("srv-base").resolve("catalog");
        // The catalog file is named after the configured database name, so the default lives at
        // srv-base/catalog/srvbase under the plugin data folder.
        Path catalogPath = catalogDirectory.resolve(settings.databaseName());

        try {
            Files.createDirectories(Objects.requireNonNull(catalogPath.getParent()));
            prepareCatalog(catalogPath, settings);

            List<String> arguments = new ArrayList<>();
            // -ifExists lets clients open only a catalog that already exists, which prepareCatalog
            // has just ensured. -key maps the database name clients connect with onto the catalog
            // path plus its H2 settings.
            arguments.add("-ifExists");
            arguments.add("-pgPort");
            arguments.add(String.valueOf(settings.port()));
            arguments.add("-key");
            arguments.add(settings.databaseName());
            arguments.add(buildCatalogTarget(catalogPath));

            if (settings.allowRemote()) {
                arguments.add("-pgAllowOthers");
            }

            // The order matters. The test login goes through the running server, and the user's
            // admin right is revoked only after that login succeeds.
            pgServer = Server.createPgServer(arguments.toArray(String[]::new)).start();
            warmPostgreSqlGateway(settings);
            revokeUserAdmin(catalogPath, settings.username());
            activeSettings = settings;

            plugin.getLogger().info("srv-base SQL gateway is listening for PostgreSQL-compatible clients on "
                    + settings.clientHost() + ":" + settings.port() + "/" + settings.databaseName());
            if (settings.allowRemote()) {
                plugin.getLogger().warning("Remote access is enabled. H2's PostgreSQL protocol support is experimental and traffic is not encrypted by default, so expose it only on trusted networks.");
            }
            if ("change-me".equals(settings.password())) {
                plugin.getLogger().warning("The srv-base SQL password is still set to the default 'change-me'. Update server.password in config.yml before exposing this port.");
            }
        } catch (Exception exception) {
            // On any failure, the admin right granted in prepareCatalog is revoked before stop
            // resets the state. A failed revoke is attached as suppressed, so the original
            // exception is the one rethrown.
            try {
                revokeUserAdmin(catalogPath, settings.username());
            } catch (Exception revokeException) {
                exception.addSuppressed(revokeException);
            }
            stop();
            throw exception;
        }
    }

    /**
     * Errors while stopping the PG server are swallowed so the fields are always reset. start
     * relies on this both before starting and in its failure path.
     */
    public synchronized void stop() {
        if (pgServer != null) {
            try {
                pgServer.stop();
            } catch (Exception ignored) {
            }
        }

        pgServer = null;
        activeSettings = null;
        schemaMappings = List.of();
    }

    public synchronized boolean isRunning() {
        return pgServer != null;
    }

    public synchronized ServerSettings getActiveSettings() {
        return activeSettings;
    }

    public synchronized List<SchemaMapping> getSchemaMappings() {
        return List.copyOf(schemaMappings);
    }

    /**
     * Returns null when no gateway is running, because activeSettings is null then.
     */
    public synchronized String getClientJdbcUrl() {
        if (activeSettings == null) {
            return null;
        }
        return activeSettings.clientJdbcUrl();
    }

    private void prepareCatalog(Path catalogPath, ServerSettings settings) throws Exception {
        List<SchemaPlan> schemaPlans = buildSchemaPlans(settings.sqliteDatabases());

        // Schemas from the previous run are dropped, and the planned ones recorded before linking,
        // so a start that fails partway leaves none that the next start cannot drop. The list
        // with object counts is written after every schema is linked, and duplicate schema names
        // are rejected before the catalog is touched.
        try (Connection admin = openAdminConnection(catalogPath)) {
            ensureMetadataTable(admin);
            ensureUser(admin, settings.username(), settings.password());
            dropManagedSchemas(admin);
            setManagedSchemas(admin, schemaPlans.stream().map(schemaPlan -> new SchemaMapping(
                    schemaPlan.configuredName(), schemaPlan.schemaName(), schemaPlan.sqlitePath(), 0)).toList());
            // The gateway user owns the linked schemas; admin rights are revoked again once the server is up.
            execute(admin, "ALTER USER " + settings.username() + " ADMIN TRUE");

            List<SchemaMapping> recreatedSchemas = new ArrayList<>();
            // Schemas are linked in config order over one connection. An exception from any of
            // them ends prepareCatalog before the final metadata write, so the metadata still
            // lists every planned schema with 0 objects.
            try (Connection owner = DriverManager.getConnection(buildJdbcUrl(catalogPath), settings.username(), settings.password())) {
                for (SchemaPlan schemaPlan : schemaPlans) {
                    int exposedObjects = recreateLinkedSchema(owner, schemaPlan);
                    recreatedSchemas.add(new SchemaMapping(schemaPlan.configuredName(), schemaPlan.schemaName(), schemaPlan.sqlitePath(), exposedObjects));
                }
            }

            setManagedSchemas(admin, recreatedSchemas);
            // The in-memory list changes only after the metadata rows are rewritten. A failed
            // prepare leaves the previous list in place until stop clears it.
            schemaMappings = List.copyOf(recreatedSchemas);
        }
    }

    /**
     * Returns an SA connection that uses the secret from getAdminSecret. If the bootstrap step
     * fails, that failure is attached to the first error, and the final retry throws its own error
     * if SA still cannot log in.
     */
    private Connection openAdminConnection(Path catalogPath) throws Exception {
        String jdbcUrl = buildJdbcUrl(catalogPath);
        String adminSecret = getAdminSecret();

        try {
            return DriverManager.getConnection(jdbcUrl, "SA", adminSecret);
        } catch (SQLException firstError) {
            // A new catalog has an empty SA password; set the stored secret and retry.
            try (Connection bootstrap = DriverManager.getConnection(jdbcUrl, "SA", "")) {
                execute(bootstrap, "ALTER USER SA SET PASSWORD " + sqlString(adminSecret));
            } catch (SQLException ignored) {
                firstError.addSuppressed(ignored);
            }
            // Any SQLException from this retry propagates without the first error attached.
            return DriverManager.getConnection(jdbcUrl, "SA", adminSecret);
        }
    }

    /**
     * Opens a fresh SA connection, because the one used in prepareCatalog is already closed when
     * this runs.
     */
    private void revokeUserAdmin(Path catalogPath, String username) throws Exception {
        try (Connection admin = openAdminConnection(catalogPath)) {
            execute(admin, "ALTER USER " + username + " ADMIN FALSE");
        }
    }

    /**
     * Opens and immediately closes one connection through the PostgreSQL driver on localhost,
     * whatever allowRemote is set to. start therefore fails if the gateway rejects the configured
     * login.
     */
    private void warmPostgreSqlGateway(ServerSettings settings) throws Exception {
        try (Connection ignored = DriverManager.getConnection(settings.loopbackJdbcUrl(), settings.username(), settings.password())) {
        }
    }

    /**
     * Creates the SQLite file's parent directory so the SQLite driver can open a file that may not
     * exist yet. If that file has no tables or views, the schema stays empty and a warning is
     * logged. Returns the number of linked objects.
     */
    private int recreateLinkedSchema(Connection connection, SchemaPlan schemaPlan) throws Exception {
        Files.createDirectories(Objects.requireNonNull(schemaPlan.sqlitePath().toAbsolutePath().getParent()));
        execute(connection, "CREATE SCHEMA IF NOT EXISTS " + identifier(schemaPlan.schemaName()));

        List<SqliteObject> sqliteObjects = discoverSqliteObjects(schemaPlan.sqlitePath());
        for (SqliteObject sqliteObject : sqliteObjects) {
            execute(connection, buildLinkedObjectSql(schemaPlan, sqliteObject));
        }

        if (sqliteObjects.isEmpty()) {
            plugin.getLogger().warning("SQLite database '" + schemaPlan.configuredName()
                    + "' currently has no tables or views to expose through srv-base.");
        }

        return sqliteObjects.size();
    }

    /**
     * Keeps the config order of the LinkedHashMap and fails on the first two names that sanitize
     * to the same schema. For example, 'My-DB' and 'my db' both become my_db.
     */
    private List<SchemaPlan> buildSchemaPlans(Map<String, Path> sqliteDatabases) throws SQLException {
        List<SchemaPlan> schemaPlans = new ArrayList<>();
        Map<String, String> seenSchemaNames = new HashMap<>();

        for (Map.Entry<String, Path> entry : sqliteDatabases.entrySet()) {
            String schemaName = sanitizeSchemaName(entry.getKey());
            String previous = seenSchemaNames.putIfAbsent(schemaName, entry.getKey());
            if (previous != null) {
                throw new SQLException("Configured SQLite databases '" + previous + "' and '" + entry.getKey()
                        + "' both map to the same srv-base schema '" + schemaName + "'. Rename one of them in config.yml.");
            }

            schemaPlans.add(new SchemaPlan(entry.getKey(), schemaName, entry.getValue()));
        }

        return schemaPlans;
    }

    /**
     * Because 'table' sorts before 'view', all tables come first and then all views, each group by
     * name. Names matching the LIKE pattern 'sqlite_%' are left out.
     */
    private List<SqliteObject> discoverSqliteObjects(Path sqlitePath) throws SQLException {
        List<SqliteObject> sqliteObjects = new ArrayList<>();

        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + sqlitePath.toAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, type FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite_%' ORDER BY type, name");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                sqliteObjects.add(new SqliteObject(resultSet.getString("name"), resultSet.getString("type")));
            }
        }

        return sqliteObjects;
    }

    /**
     * Builds one H2 CREATE LINKED TABLE statement from the SQLite driver class, the absolute
     * jdbc:sqlite URL, empty user and password, and the source. Table players in schema my_db
     * gives CREATE LINKED TABLE "my_db"."players"('org.sqlite.JDBC', 'jdbc:sqlite:/abs/my.db', '',
     * '', 'players') EMIT UPDATES.
     */
    private String buildLinkedObjectSql(SchemaPlan schemaPlan, SqliteObject sqliteObject) {
        String targetName = identifier(schemaPlan.schemaName()) + "." + identifier(sqliteObject.name());
        String sqliteUrl = "jdbc:sqlite:" + schemaPlan.sqlitePath().toAbsolutePath();
        // Tables are linked by plain name, while views are linked as a quoted subquery and marked
        // READONLY below.
        String sqliteSource = sqliteObject.isView()
                ? "(SELECT * FROM " + sqliteIdentifier(sqliteObject.name()) + ")"
                : sqliteObject.name();

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE LINKED TABLE ")
                .append(targetName)
                .append("(")
                .append(sqlString("org.sqlite.JDBC"))
                .append(", ")
                .append(sqlString(sqliteUrl))
                .append(", ")
                .append(sqlString(""))
                .append(", ")
                .append(sqlString(""))
                .append(", ")
                .append(sqlString(sqliteSource))
                .append(")");

        if (sqliteObject.isView()) {
            sql.append(" READONLY");
        } else {
            sql.append(" EMIT UPDATES");
        }

        return sql.toString();
    }

    /**
     * The meta schema is created with SA as its owner. schema_name is the primary key, so
     * setManagedSchemas cannot record the same schema twice.
     */
    private void ensureMetadataTable(Connection admin) throws SQLException {
        execute(admin, "CREATE SCHEMA IF NOT EXISTS " + META_SCHEMA + " AUTHORIZATION SA");
        execute(admin, "CREATE TABLE IF NOT EXISTS " + META_TABLE + " ("
                + "schema_name VARCHAR PRIMARY KEY, "
                + "configured_name VARCHAR NOT NULL, "
                + "source_path VARCHAR NOT NULL, "
                + "exposed_objects INT NOT NULL"
                + ")");
    }

    /**
     * CREATE USER IF NOT EXISTS leaves an existing user's password alone, so the following ALTER
     * applies a password changed in config.yml.
     */
    private void ensureUser(Connection admin, String username, String password) throws SQLException {
        execute(admin, "CREATE USER IF NOT EXISTS " + username + " PASSWORD " + sqlString(password));
        execute(admin, "ALTER USER " + username + " SET PASSWORD " + sqlString(password));
    }

    /**
     * Drops every schema recorded by the last run with CASCADE, which also removes its linked
     * tables. Schemas that were never recorded are left in place.
     */
    private void dropManagedSchemas(Connection admin) throws SQLException {
        for (String schemaName : readManagedSchemas(admin)) {
            execute(admin, "DROP SCHEMA IF EXISTS " + identifier(schemaName) + " CASCADE");
        }
    }

    private List<String> readManagedSchemas(Connection admin) throws SQLException {
        List<String> schemaNames = new ArrayList<>();

        try (PreparedStatement statement = admin.prepareStatement(
                "SELECT schema_name FROM " + META_TABLE + " ORDER BY schema_name");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                schemaNames.add(resultSet.getString(1));
            }
        }

        return schemaNames;
    }

    /**
     * Replaces the whole table. All rows are deleted, then the given mappings are inserted in one
     * batch; an empty list leaves the table empty.
     */
    private void setManagedSchemas(Connection admin, List<SchemaMapping> schemaMappings) throws SQLException {
        execute(admin, "DELETE FROM " + META_TABLE);
        if (schemaMappings.isEmpty()) {
            return;
        }

        try (PreparedStatement statement = admin.prepareStatement(
                "INSERT INTO " + META_TABLE + " (schema_name, configured_name, source_path, exposed_objects) VALUES (?, ?, ?, ?)")) {
            for (SchemaMapping schemaMapping : schemaMappings) {
                statement.setString(1, schemaMapping.schemaName());
                statement.setString(2, schemaMapping.configuredName());
                statement.setString(3, schemaMapping.sourcePath().toString());
                statement.setInt(4, schemaMapping.exposedObjects());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Each check throws an SQLException naming its config key, so a bad config fails start before
     * any directory or catalog work. For example, 'srvbase' passes as a database name, while 'ab'
     * and 'my-db' fail.
     */
    private ServerSettings loadSettings() throws SQLException {
        String configuredDatabaseName = plugin.getConfig().getString("server.database-name", "srvbase").trim();
        if (!configuredDatabaseName.matches("[A-Za-z0-9_]{3,64}")) {
            throw new SQLException("server.database-name must use 3-64 letters, numbers, or underscores.");
        }

        String username = normalizeUser(plugin.getConfig().getString("server.username", "srvbase"));
        String password = plugin.getConfig().getString("server.password", "change-me");
        if (password == null || password.isBlank()) {
            throw new SQLException("server.password may not be empty.");
        }

        int port = plugin.getConfig().getInt("server.port", DEFAULT_PORT);
        if (port < 1 || port > 65535) {
            throw new SQLException("server.port must be between 1 and 65535.");
        }

        boolean allowRemote = plugin.getConfig().getBoolean("server.allow-remote", false);
        String advertisedHost = plugin.getConfig().getString("server.advertised-host", allowRemote ? "127.0.0.1" : "localhost").trim();
        if (advertisedHost.isEmpty()) {
            advertisedHost = allowRemote ? "127.0.0.1" : "localhost";
        }

        Map<String, Path> sqliteDatabases = resolveDatabases();
        if (sqliteDatabases.isEmpty()) {
            throw new SQLException("Configure at least one SQLite file under databases: in config.yml.");
        }

        return new ServerSettings(configuredDatabaseName, username, password, port, allowRemote, advertisedHost, sqliteDatabases);
    }

    /**
     * Relative paths resolve against the plugin data folder, so 'data/stats.db' becomes <data
     * folder>/data/stats.db, and every path is normalized and made absolute. A missing databases
     * section yields an empty map, which loadSettings rejects.
     */
    private Map<String, Path> resolveDatabases() throws SQLException {
        ConfigurationSection databasesSection = plugin.getConfig().getConfigurationSection("databases");
        if (databasesSection == null) {
            return Map.of();
        }

        Map<String, Path> sqliteDatabases = new LinkedHashMap<>();
        for (String configuredName : databasesSection.getKeys(false)) {
            String configuredPath = databasesSection.getString(configuredName);
            if (configuredPath == null || configuredPath.isBlank()) {
                throw new SQLException("SQLite database '" + configuredName + "' does not have a valid path in config.yml.");
            }

            Path resolvedPath = Path.of(configuredPath.trim());
            if (!resolvedPath.isAbsolute()) {
                resolvedPath = plugin.getDataFolder().toPath().resolve(resolvedPath);
            }

            sqliteDatabases.put(configuredName, resolvedPath.normalize().toAbsolutePath());
        }

        return sqliteDatabases;
    }

    /**
     * For example, ' srv-base ' becomes SRV_BASE. A name that starts with a digit after this
     * normalization fails the pattern.
     */
    private String normalizeUser(String configuredUser) throws SQLException {
        if (configuredUser == null || configuredUser.isBlank()) {
            throw new SQLException("server.username may not be empty.");
        }

        String normalizedUser = configuredUser.trim().toUpperCase().replace('-', '_');
        if (!SIMPLE_USER.matcher(normalizedUser).matches()) {
            throw new SQLException("server.username must start with a letter or underscore and use only letters, numbers, or underscores.");
        }

        return normalizedUser;
    }

    private String buildJdbcUrl(Path catalogPath) {
        return "jdbc:h2:file:" + buildCatalogTarget(catalogPath);
    }

    /**
     * Reads the SA secret from srv-base/admin.secret, or writes a new one made of two random UUIDs
     * when the file is missing or blank. The same value must come back on every start, because the
     * catalog keeps SA's password and openAdminConnection resets it only while SA still has an
     * empty one.
     */
    private String getAdminSecret() throws Exception {
        Path secretPath = plugin.getDataFolder().toPath().resolve("srv-base").resolve("admin.secret");
        Files.createDirectories(Objects.requireNonNull(secretPath.getParent()));
        if (Files.exists(secretPath)) {
            String existing = Files.readString(secretPath).trim();
            if (!existing.isEmpty()) {
                return existing;
            }
        }

        String secret = UUID.randomUUID() + "-" + UUID.randomUUID();
        Files.writeString(secretPath, secret);
        return secret;
    }

    /**
     * The same string feeds the embedded JDBC URL and the PG server's -key mapping. SA connections
     * and clients therefore open the catalog with identical settings.
     */
    private String buildCatalogTarget(Path catalogPath) {
        return catalogPath.toAbsolutePath()
                + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
    }

    /**
     * Lowercases the name, turns every character other than a-z, 0-9 and '_' into '_', and
     * collapses runs of '_'. For example, 'Survival World' gives survival_world, '1stats' gives
     * db_1stats and 'Default' gives db_default. Only a name that is empty after trimming is
     * rejected.
     */
    private String sanitizeSchemaName(String configuredName) throws SQLException {
        String sanitized = configuredName.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
        sanitized = sanitized.replaceAll("_+", "_");
        if (sanitized.isBlank()) {
            throw new SQLException("Configured SQLite database name '" + configuredName + "' cannot be converted into a valid schema name.");
        }
        if (!Character.isLetter(sanitized.charAt(0)) && sanitized.charAt(0) != '_') {
            sanitized = "db_" + sanitized;
        }
        if ("default".equals(sanitized)) {
            sanitized = "db_default";
        }
        return sanitized;
    }

    private void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so my"db becomes "my""db".
     */
    private String identifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String sqliteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Wraps the value in single quotes and doubles embedded ones, so it's becomes 'it''s'.
     */
    private String sqlString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public record ServerSettings(
            String databaseName,
            String username,
            String password,
            int port,
            boolean allowRemote,
            String advertisedHost,
            Map<String, Path> sqliteDatabases) {

        public String clientHost() {
            return allowRemote ? advertisedHost : "localhost";
        }

        public String clientJdbcUrl() {
            return "jdbc:postgresql://" + clientHost() + ":" + port + "/" + databaseName;
        }

        public String loopbackJdbcUrl() {
            return "jdbc:postgresql://localhost:" + port + "/" + databaseName;
        }
    }

    public record SchemaMapping(String configuredName, String schemaName, Path sourcePath, int exposedObjects) {
    }

    private record SchemaPlan(String configuredName, String schemaName, Path sqlitePath) {
    }

    /**
     * isView ignores case, and any type other than view is linked as an updatable table.
     */
    private record SqliteObject(String name, String type) {

        private boolean isView() {
            return "view".equalsIgnoreCase(type);
        }
    }
}
