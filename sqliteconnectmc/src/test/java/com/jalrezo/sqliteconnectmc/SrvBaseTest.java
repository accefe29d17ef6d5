/*
 * Checks the srv-base gateway through a real PostgreSQL JDBC client on the harness's free port.
 * Each configured SQLite file appears as a schema, and a write through the gateway reaches the
 * same file that the sqlite command reads. The srvbase and sqlitereload commands rebuild the
 * gateway or report on it. connect fixes the URL, the database srvbase and the user srvbase, so
 * only the password varies. The failure cases drive config.yml into states the gateway cannot
 * start from and check what each command then prints.
 */
package com.jalrezo.sqliteconnectmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SrvBaseTest extends PluginTest {
    @Test
    void aPostgreSqlClientReadsTablesAndViewsAndWritesThrough() throws Exception {
        server.start();
        try (Connection connection = connect("change-me"); Statement statement = connection.createStatement()) {
            // db_default is the schema for the default database, and views are reachable too. rich
            // returns only Alex, the one row with coins of at least 15, because Notch's NULL coins
            // do not compare.
            assertEquals(List.of("Steve", "Alex", "Notch"), column(statement, "SELECT name FROM db_default.players ORDER BY id"));
            assertEquals(List.of("Alex"), column(statement, "SELECT name FROM db_default.rich"));
            // The update lands in database.db, and the console query below reads the 99 back
            // through its own connection.
            assertEquals(1, statement.executeUpdate("UPDATE db_default.players SET coins = 99 WHERE name = 'Steve'"));
        }
        server.run("sqlite query SELECT coins FROM players WHERE name = 'Steve'");
        server.await("99 | ");
        // A wrong password must make the driver fail to connect; close only runs if a connection
        // was opened.
        assertThrows(SQLException.class, () -> connect("wrong password").close());
    }

    @Test
    void statusShowsTheConnectionAndEachSchema() throws Exception {
        // Names that cannot stand as schema names are rewritten: my-shop becomes my_shop and 9
        // Lives! becomes db_9_lives_, while default becomes db_default.
        server.set("databases.my-shop", "shop.db");
        server.set("databases.9 Lives!", "lives.db");
        // Only shop.db gets a table; the test never creates lives.db, and its status line shows 0
        // objects.
        server.sqlite("shop.db", "CREATE TABLE items (id INTEGER)");
        server.start();
        // Status prints each file's real path, so the expected lines are built from toRealPath and
        // still match when the temporary folder sits behind a symbolic link.
        Path dataFolder = server.dataFolder.toRealPath();
        // default counts 2 objects, the players table and the rich view. User is shown in upper
        // case, while the client connects as srvbase.
        assertEquals(List.of(
                "srv-base status",
                "Connection: jdbc:postgresql://localhost:" + server.srvBasePort + "/srvbase",
                "User: SRVBASE",
                "Remote access: localhost only",
                "Schemas:",
                "- db_default <- default (2 objects) " + dataFolder.resolve("database.db"),
                "- my_shop <- my-shop (1 objects) " + dataFolder.resolve("shop.db"),
                "- db_9_lives_ <- 9 Lives! (0 objects) " + dataFolder.resolve("lives.db")), server.run("srvbase status"));
    }

    @Test
    void helpIsTheDefaultAndUnpermittedUseIsRefused() throws Exception {
        server.start();
        List<String> help = server.run("srvbase");
        // The second help line is the status entry. A bare srvbase prints the same lines as
        // srvbase help.
        assertEquals("/srvbase status Show the SQL gateway status and connection details.", help.get(1));
        assertEquals(help, server.run("srvbase help"));
        assertEquals(List.of("You do not have permission to manage srv-base."), server.run(new PluginHarness.Console(false), "srvbase status"));
    }

    @Test
    void srvbaseReloadAddsAndDropsSchemasAndTakesANewPassword() throws Exception {
        server.set("databases.shop", "shop.db");
        server.sqlite("shop.db", "CREATE TABLE items (id INTEGER)");
        server.start();
        // Setting a path to null removes the key, so shop is dropped and bank is added before the
        // gateway rereads config.
        server.set("databases.shop", null);
        server.set("databases.bank", "bank.db");
        server.set("server.password", "new secret");
        server.sqlite("bank.db", "CREATE TABLE accounts (balance INTEGER)", "INSERT INTO accounts VALUES (7)");

        // After srvbase reload the old password must fail and the new one must work. bank must be
        // queryable, and the shop schema must be gone.
        assertEquals("srv-base configuration reloaded.", server.run("srvbase reload").getFirst());
        assertThrows(SQLException.class, () -> connect("change-me").close());
        try (Connection connection = connect("new secret"); Statement statement = connection.createStatement()) {
            assertEquals(List.of("7"), column(statement, "SELECT balance FROM bank.accounts"));
            assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM shop.items"));
        }
    }

    @Test
    void sqlitereloadRebuildsTheGatewayAndFailsOnSchemaNamesThatClash() throws Exception {
        // sqlitereload rebuilds the running gateway in place. extra points at database.db again
        // and gets its own schema with the same 2 objects.
        server.start();
        server.set("databases.extra", "database.db");
        server.run("sqlitereload");
        assertTrue(server.run("srvbase status").contains("- extra <- extra (2 objects) " + server.dataFolder.toRealPath().resolve("database.db")));

        // EXTRA and extra map to the same schema name, so the gateway cannot start. sqlitereload
        // reports failure, status says the gateway is down, and srvbase reload fails on the same
        // config.
        server.set("databases.EXTRA", "database.db");
        assertEquals(List.of("SQLiteConnectMC reload failed. Check the server log for details."), server.run("sqlitereload"));
        assertEquals(List.of("srv-base is not running."), server.run("srvbase status"));
        assertEquals("srv-base reload failed. Check the server log for details.", server.run("srvbase reload").getFirst());
    }

    @Test
    void aReloadSucceedsOnceAFileThatFailedToLinkIsTakenOut() throws Exception {
        server.start();
        server.set("databases.broken", "broken.db");
        // A file that is not an SQLite database cannot be linked, so the reload fails. Once the
        // key is removed the next reload must succeed, so the failed attempt must leave nothing
        // that blocks a later start.
        Files.writeString(server.dataFolder.resolve("broken.db"), "not an SQLite file");
        assertEquals("srv-base reload failed. Check the server log for details.", server.run("srvbase reload").getFirst());

        server.set("databases.broken", null);
        assertEquals("srv-base configuration reloaded.", server.run("srvbase reload").getFirst());
    }

    @Test
    void aGatewayThatCannotStartDisablesThePlugin() throws Exception {
        // A database name that makes srv-base fail on enable disables the whole plug-in, so even
        // the sqlite command is rejected.
        server.set("server.database-name", "x");
        server.start();
        assertEquals(List.of("Cannot execute command 'sqlite': the plug-in is disabled."), server.run("sqlite list databases"));
    }

    @Test
    void stopFreesThePort() throws Exception {
        // close disables the plug-in. The loop then binds the srv-base port itself, and a
        // successful bind proves the gateway let it go.
        server.start();
        server.close();
        // H2 may close its listening socket a few milliseconds after stop() returns.
        long deadline = System.currentTimeMillis() + 5_000;
        while (true) {
            try (ServerSocket socket = new ServerSocket(server.srvBasePort)) {
                return;
            } catch (BindException stillBound) {
                if (System.currentTimeMillis() > deadline) {
                    throw stillBound;
                }
                Thread.sleep(20);
            }
        }
    }

    /**
     * Every gateway connection uses the harness's srv-base port, the database srvbase and the user
     * srvbase; only the password is passed in.
     */
    private Connection connect(String password) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + server.srvBasePort + "/srvbase", "srvbase", password);
    }

    /**
     * Collects the first column of every row as text, and the result set is closed before the list
     * is returned.
     */
    private static List<String> column(Statement statement, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                values.add(resultSet.getString(1));
            }
        }
        return values;
    }
}
