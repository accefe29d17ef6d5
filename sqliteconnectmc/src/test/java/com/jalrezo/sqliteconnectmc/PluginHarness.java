package com.jalrezo.sqliteconnectmc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.ConsoleHost;

/**
 * A server folder with config.yml and a players database, and the plug-in loaded into it by the
 * stand-in host as the console does: target/classes holds the plug-in as its jar would.
 */
final class PluginHarness implements AutoCloseable {
    final Path serverFolder;
    final Path dataFolder;
    final int srvBasePort = freePort();
    final int panelPort = freePort();
    final Console console = new Console(true);
    ConsoleHost host;

    PluginHarness(Path serverFolder) throws Exception {
        this.serverFolder = serverFolder;
        dataFolder = serverFolder.resolve("plugins").resolve("SQLiteConnectMC");
        Files.createDirectories(dataFolder);
        Files.copy(Path.of("target", "classes", "config.yml"), dataFolder.resolve("config.yml"));
        set("server.port", srvBasePort);
        set("panel.port", panelPort);
        set("panel.host", "127.0.0.1");
        sqlite("database.db",
                "CREATE TABLE players (id INTEGER PRIMARY KEY, name TEXT, coins INTEGER)",
                "INSERT INTO players (name, coins) VALUES ('Steve', 10), ('Alex', 20), ('Notch', NULL)",
                "CREATE VIEW rich AS SELECT name FROM players WHERE coins >= 15");
    }

    /** Changes config.yml on disk, as an owner editing it would. */
    void set(String path, Object value) throws IOException {
        FileConfiguration config = new FileConfiguration();
        config.load(dataFolder.resolve("config.yml").toFile());
        config.set(path, value);
        config.save(dataFolder.resolve("config.yml").toFile());
    }

    void sqlite(String file, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve(file));
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    SQLiteConnectMC start() throws Exception {
        host = ConsoleHost.load(Path.of("target", "classes"), serverFolder);
        return (SQLiteConnectMC) host.getPlugin();
    }

    /** Types a line at the console and returns what it printed before the command returned. */
    List<String> run(String line) {
        return run(console, line);
    }

    List<String> run(Console sender, String line) {
        int before = sender.messages.size();
        host.dispatch(sender, line);
        return List.copyOf(sender.messages.subList(before, sender.messages.size()));
    }

    /** Waits for a message holding the text, such as a query result sent from a pool thread. */
    String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            for (String message : console.messages) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(20);
        }
        return fail("No message holding '" + text + "' in " + console.messages);
    }

    @Override
    public void close() {
        if (host != null) {
            host.disablePlugin(host.getPlugin());
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A command sender that keeps what it is sent, with the colour codes removed. */
    static final class Console implements CommandSender {
        final List<String> messages = new CopyOnWriteArrayList<>();
        private final boolean permitted;

        Console(boolean permitted) {
            this.permitted = permitted;
        }

        @Override
        public boolean hasPermission(String name) {
            return permitted;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message.replaceAll("\u00a7.", ""));
        }
    }
}
