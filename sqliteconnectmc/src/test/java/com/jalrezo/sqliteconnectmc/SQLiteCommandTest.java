/*
 * Drives the sqlite and sqlitereload commands, config migration and access modes end to end
 * through the console harness. Each test edits config.yml on disk, starts the plug-in, types
 * command lines and compares the printed lines with colour codes already stripped. Replies that
 * come back before dispatch returns are read from the list run gives. Query output arrives from
 * another thread, so it is waited for with await. Config edits made after start only take effect
 * through sqlitereload.
 */
package com.jalrezo.sqliteconnectmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SQLiteCommandTest extends PluginTest {
    @Test
    void helpListsTheQueryCommandsAndUnknownOrUnpermittedUseIsRefused() throws Exception {
        server.start();
        List<String> help = server.run("sqlite");
        assertTrue(help.contains("/sqlite query <query> - Execute a read-only SQLite query on the selected database."), help::toString);
        assertTrue(help.contains("/sqlitereload - Reload plugin config and database connections."), help::toString);
        // A bare sqlite and sqlite help with a leading slash must print exactly the same lines.
        assertEquals(help, server.run("/sqlite help"));

        // An unknown subcommand gets one fixed line rather than the help text.
        assertEquals(List.of("Unknown subcommand. Use /sqlite help."), server.run("sqlite drop"));
        // A Console built with false denies every permission check, so both commands must answer
        // with the same refusal line and nothing else.
        PluginHarness.Console player = new PluginHarness.Console(false);
        assertEquals(List.of("You do not have permission to use this command."), server.run(player, "sqlite help"));
        assertEquals(List.of("You do not have permission to use this command."), server.run(player, "sqlitereload"));
    }

    @Test
    void helpPanelTellsTheModeTheAccountCommandAndWhyThereIsNoUrl() throws Exception {
        server.start();
        List<String> help = server.run("sqlite help panel");
        // The harness leaves access.mode as config.yml has it, and the test expects
        // CONSOLE_PLAYER. In that mode the last help line explains that the panel is off instead
        // of giving a URL.
        assertTrue(help.contains("Access mode: CONSOLE_PLAYER"), help::toString);
        assertTrue(help.contains("/sqlite panel mail add <mail> pass set <pass> - Create or reset a panel login."), help::toString);
        assertTrue(help.getLast().startsWith("Web panel is disabled by config."), help::toString);
    }

    @Test
    void queryPrintsTheColumnsAndRowsOfTheSelectedDatabase() throws Exception {
        server.start();
        // run returns before the rows are printed, so each expected line is awaited rather than
        // read from the returned list.
        server.run("sqlite query SELECT name, coins FROM players ORDER BY id");
        server.await("Query Results for database 'default':");
        server.await("Columns: name | coins | ");
        // A SQL NULL is printed as the word NULL, and every cell, including the last, is followed
        // by ' | '.
        server.await("Notch | NULL | ");
        server.run("sqlite query PRAGMA table_info(players)");
        server.await("Columns: cid | name | type | notnull | dflt_value | pk | ");
    }

    @Test
    void queryRefusesWritesStopsAtTheRowLimitAndNeedsSql() throws Exception {
        // With a limit of 2, the three rows of players must be cut off after id 2.
        server.set("query.row-limit", 2);
        server.start();
        // The usage line comes back before the command returns, so it is read straight from run's
        // result.
        assertEquals(List.of("Usage: /sqlite query <query>"), server.run("sqlite query"));

        server.run("sqlite query DELETE FROM players");
        server.await("SQL Error: Only read-only (SELECT/PRAGMA) queries are allowed.");
        server.run("sqlite query PRAGMA user_version = 42");
        server.await("SQL Error: [SQLITE_READONLY] Attempt to write a readonly database");

        // The notice is awaited first, and the checks below rely on the row lines having been
        // printed before it.
        server.run("sqlite query SELECT id FROM players ORDER BY id");
        server.await("... (results truncated to 2 rows)");
        // contains compares whole lines, so '2 | ' matches only the row with id 2, and no '3 | '
        // line means the third row was left out.
        assertTrue(server.console.messages.contains("2 | "), server.console.messages::toString);
        assertFalse(server.console.messages.contains("3 | "), server.console.messages::toString);
    }

    @Test
    void listAndSelectDatabasesWithNamesThatHoldSpaces() throws Exception {
        // The key holds a space, so select database must take the rest of the line as the name.
        server.set("databases.player data", "database.db");
        server.start();
        // The test expects default before player data, with the current selection marked.
        assertEquals(List.of("Configured databases:", "- default (selected)", "- player data"), server.run("sqlite list databases"));

        assertEquals(List.of("Selected database: player data"), server.run("sqlite select database player data"));
        assertEquals(List.of("Configured databases:", "- default", "- player data (selected)"), server.run("sqlite list databases"));
        // An unknown name is refused with a pointer to the list command.
        assertEquals(List.of("Unknown database 'nope'. Use /sqlite list databases."), server.run("sqlite select database nope"));
        // Only tables and databases can be listed, so views gets the usage line.
        assertEquals(List.of("Usage: /sqlite list tables|databases"), server.run("sqlite list views"));

        // Tables are listed for the database selected above, as the heading shows. player data
        // points at the same file, so players appears.
        server.run("sqlite list tables");
        server.await("Tables in database 'player data':");
        server.await("players | ");
    }

    @Test
    void panelMailAddCreatesThenUpdatesAnAccountSavedAsSaltAndHash() throws Exception {
        server.start();
        // The reply echoes the address as typed, but the saved email is lowercased. Only a salt
        // and a hash are written, never the password text.
        assertEquals("Panel account created for Admin@Example.com", server.run("sqlite panel mail add Admin@Example.com pass set correct horse battery").getFirst());
        String config = Files.readString(server.dataFolder.resolve("config.yml"));
        assertTrue(config.contains("email: admin@example.com") && config.contains("salt: ") && config.contains("password-hash: "), config);
        assertFalse(config.contains("correct horse battery"), config);

        // The lowercased address finds the same account, so this call updates it rather than
        // creating a second one.
        assertEquals("Panel account updated for admin@example.com", server.run("sqlite panel mail add admin@example.com pass set another long secret").getFirst());
        // A one-word password under 10 characters is refused. The earlier calls show that a
        // password with spaces is taken whole from the remaining words.
        assertEquals(List.of("Password must be at least 10 characters long."), server.run("sqlite panel mail add a@b.c pass set short"));
        // An address without an at sign is refused even though the password is long enough.
        assertEquals(List.of("A valid email address is required."), server.run("sqlite panel mail add nobody pass set long enough password"));
        // The word 'password' in place of 'pass set' breaks the fixed word pattern, so the usage
        // line is shown.
        assertEquals(List.of("Usage: /sqlite panel mail add <mail> pass set <pass>"), server.run("sqlite panel mail add a@b.c password"));
    }

    @Test
    void sqlitereloadRereadsConfigYml() throws Exception {
        server.start();
        // The database is added on disk after start, so only the reload can make it appear.
        server.set("databases.shop", "shop.db");
        assertEquals(List.of("SQLiteConnectMC config and database connections reloaded."), server.run("sqlitereload"));
        assertEquals(List.of("Configured databases:", "- default (selected)", "- shop"), server.run("sqlite list databases"));
    }

    @Test
    void enableMigratesALegacyConfig() throws Exception {
        Path config = server.dataFolder.resolve("config.yml");
        // The file is overwritten with a version-less config holding the old single
        // sqlite-file-path key. The port is written again so the gateway still binds the harness's
        // free port.
        Files.writeString(config, "sqlite-file-path: legacy.db\nserver:\n  port: " + server.srvBasePort + "\n");
        server.sqlite("legacy.db", "CREATE TABLE old_data (id INTEGER)");
        server.start();

        assertEquals(List.of("Configured databases:", "- default (selected)"), server.run("sqlite list databases"));
        String migrated = Files.readString(config);
        // Migration moves the legacy path under databases.default, writes config-version 3,
        // removes the old key and keeps the original text in config.v0.bak.yml.
        assertTrue(migrated.contains("default: legacy.db") && migrated.contains("config-version: 3"), migrated);
        assertFalse(migrated.contains("sqlite-file-path"), migrated);
        assertTrue(Files.readString(server.dataFolder.resolve("config.v0.bak.yml")).contains("sqlite-file-path: legacy.db"));
    }

    @Test
    void migrationRestoresMissingKeysButKeepsOwnerValuesAndANewerVersion() throws Exception {
        Path config = server.dataFolder.resolve("config.yml");
        // This config claims version 7, above 3. Migration must add absent keys such as
        // access.mode but change nothing the owner set, including the version and the row limit of
        // 1.
        Files.writeString(config, "config-version: 7\ndatabases:\n  main: database.db\nselected-database: main\n"
                + "query:\n  row-limit: 1\nserver:\n  port: " + server.srvBasePort + "\n");
        server.start();

        String migrated = Files.readString(config);
        assertTrue(migrated.contains("config-version: 7") && migrated.contains("row-limit: 1") && migrated.contains("mode: CONSOLE_PLAYER"), migrated);
        // No default database is added when the owner configured another, so main stays the only
        // entry.
        assertFalse(migrated.contains("default:"), migrated);
        assertEquals(List.of("Configured databases:", "- main (selected)"), server.run("sqlite list databases"));
    }

    @Test
    void aSelectionMadeAtRuntimeSurvivesAReloadWhoseConfiguredSelectionIsGone() throws Exception {
        // The runtime choice of other must win over a configured selected-database that names no
        // entry, and it must still be marked selected after the reload.
        server.set("databases.other", "other.db");
        server.start();
        server.run("sqlite select database other");
        server.set("selected-database", "missing");
        server.run("sqlitereload");
        assertEquals(List.of("Configured databases:", "- default", "- other (selected)"), server.run("sqlite list databases"));
    }

    @Test
    void accessModeNormalisesSpellingsAndFallsBackToConsoleOnly() {
        // Spaces around the value and a space or hyphen inside it are accepted. webpanel with no
        // separator, and null, both fall back to CONSOLE_PLAYER.
        assertEquals(AccessMode.WEB_PANEL, AccessMode.fromConfig(" web panel "));
        assertEquals(AccessMode.BOTH, AccessMode.fromConfig("both"));
        assertEquals(AccessMode.CONSOLE_PLAYER, AccessMode.fromConfig("webpanel"));
        assertEquals(AccessMode.CONSOLE_PLAYER, AccessMode.fromConfig(null));
    }

    @Test
    void webPanelModeRefusesConsoleQueries() throws Exception {
        // The hyphenated spelling selects WEB_PANEL, where every console query command answers
        // with the same refusal.
        server.set("access.mode", "web-panel");
        server.start();
        List<String> refusal = List.of("Console/player query commands are disabled by config. "
                + "Use the web panel or set access.mode to BOTH or CONSOLE_PLAYER.");
        assertEquals(refusal, server.run("sqlite query SELECT 1"));
        assertEquals(refusal, server.run("sqlite list databases"));
        assertEquals(refusal, server.run("sqlite select database default"));
        // Help still answers in this mode, but its second line is the refusal notice.
        assertTrue(server.run("sqlite help").get(1).startsWith("Console/player query commands are disabled by config."));
    }
}
