/*
 * Implements /sqlite for players and console. onCommand checks the admin permission, then routes
 * on the first argument to the help, query, list, select or panel handlers. Query, list and select
 * are gated by the configured access mode, while help and panel account setup work in every mode.
 * Listing and switching databases call the database manager on the calling thread. Queries and
 * table listings capture the selected name and run on a CompletableFuture task that sends its own
 * results or error messages.
 */
package com.jalrezo.sqliteconnectmc;

import com.jalrezo.sqliteconnectmc.panel.PanelAuthService;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles the in-game/console {@code /sqlite} command tree.
 *
 * SQLite work runs asynchronously so a large query does not block the
 * Minecraft server's main game loop; its results are sent from that
 * background task.
 */
public class SQLiteCommand implements CommandExecutor {
    private final SQLiteConnectMC plugin;

    public SQLiteCommand(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    /**
     * Parses and routes the top-level command.
     *
     * Examples:
     * - /sqlite help
     * - /sqlite query SELECT * FROM users
     * - /sqlite select database default
     * - /sqlite panel mail add admin@example.com pass set secret123
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes first, so even help is refused to senders without it.
        if (!sender.hasPermission("sqliteconnectmc.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively, and every path returns true, so Bukkit never
        // prints the command's usage text.
        if (args[0].equalsIgnoreCase("help")) {
            if (args.length > 1 && args[1].equalsIgnoreCase("panel")) {
                sendPanelHelp(sender);
            } else {
                sendHelp(sender);
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("query")) {
            handleQuery(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            handleList(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("select")) {
            handleSelect(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("panel")) {
            handlePanel(sender, args);
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use /sqlite help.");
        return true;
    }

    private void handleQuery(CommandSender sender, String[] args) {
        if (!requireConsoleQueryAccess(sender)) {
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /sqlite query <query>");
            return;
        }

        // The name is read before the async task starts, so a later /sqlite select does not change
        // which database this query runs on.
        String databaseName = plugin.getDatabaseManager().getSelectedDatabase();
        if (databaseName == null) {
            sender.sendMessage(ChatColor.RED + "No database is currently selected.");
            return;
        }

        // Everything after query is rejoined with single spaces, e.g. "/sqlite query SELECT name
        // FROM users" yields "SELECT name FROM users".
        String query = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        sender.sendMessage(ChatColor.YELLOW + "Executing query on database '" + databaseName + "'...");
        // runAsync uses the common ForkJoinPool; sendQueryResults catches every exception itself,
        // so a failure reaches the sender and is not left inside the future.
        CompletableFuture.runAsync(() -> sendQueryResults(sender, databaseName, query, "Query Results"));
    }

    private void handleList(CommandSender sender, String[] args) {
        if (!requireConsoleQueryAccess(sender)) {
            return;
        }
        // Exactly one argument after list is accepted; anything else falls through to the usage
        // message.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /sqlite list tables|databases");
            return;
        }

        if (args[1].equalsIgnoreCase("databases")) {
            // Names come back in connection order; the selected one is marked by comparing against
            // the current selection, which is null when nothing connected.
            List<String> databaseNames = plugin.getDatabaseManager().getDatabaseNames();
            String selectedDatabase = plugin.getDatabaseManager().getSelectedDatabase();
            if (databaseNames.isEmpty()) {
                sender.sendMessage(ChatColor.RED + "No databases are configured or connected.");
                return;
            }

            sender.sendMessage(ChatColor.GREEN + "Configured databases:");
            for (String databaseName : databaseNames) {
                String suffix = databaseName.equals(selectedDatabase) ? ChatColor.GREEN + " (selected)" : "";
                sender.sendMessage(ChatColor.GRAY + "- " + databaseName + suffix);
            }
            return;
        }

        if (args[1].equalsIgnoreCase("tables")) {
            String databaseName = plugin.getDatabaseManager().getSelectedDatabase();
            if (databaseName == null) {
                sender.sendMessage(ChatColor.RED + "No database is currently selected.");
                return;
            }

            sender.sendMessage(ChatColor.YELLOW + "Listing tables for database '" + databaseName + "'...");
            CompletableFuture.runAsync(() -> {
                try {
                    // listTables returns executeQuery's formatted lines, which begin with a
                    // Columns header line ahead of the table names.
                    List<String> results = plugin.getDatabaseManager().listTables(databaseName);
                    if (results.isEmpty()) {
                        sender.sendMessage(ChatColor.GREEN + "No tables found.");
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "Tables in database '" + databaseName + "':");
                        for (String line : results) {
                            sender.sendMessage(ChatColor.GRAY + line);
                        }
                    }
                } catch (SQLException e) {
                    sender.sendMessage(ChatColor.RED + "SQL Error: " + e.getMessage());
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "An unexpected error occurred: " + e.getMessage());
                }
            });
            return;
        }

        sender.sendMessage(ChatColor.RED + "Usage: /sqlite list tables|databases");
    }

    private void handleSelect(CommandSender sender, String[] args) {
        if (!requireConsoleQueryAccess(sender)) {
            return;
        }
        // Database names may contain spaces if an admin chose a friendly label
        // such as "player data", so join everything after "database".
        if (args.length < 3 || !args[1].equalsIgnoreCase("database")) {
            sender.sendMessage(ChatColor.RED + "Usage: /sqlite select database <database name>");
            return;
        }

        // Example: "/sqlite select database player data" joins to "player data", which must match
        // a configured name exactly, case included.
        String databaseName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        if (plugin.getDatabaseManager().selectDatabase(databaseName)) {
            sender.sendMessage(ChatColor.GREEN + "Selected database: " + ChatColor.YELLOW + databaseName);
        } else {
            sender.sendMessage(ChatColor.RED + "Unknown database '" + databaseName + "'. Use /sqlite list databases.");
        }
    }

    /**
     * Runs in every access mode, so panel logins can be prepared even when query commands are
     * disabled. Example: "/sqlite panel mail add <mail> pass set my pass" stores <mail> with the
     * password "my pass".
     */
    private void handlePanel(CommandSender sender, String[] args) {
        // The password may contain spaces, so everything after "set" is joined.
        if (args.length < 7
                || !args[1].equalsIgnoreCase("mail")
                || !args[2].equalsIgnoreCase("add")
                || !args[4].equalsIgnoreCase("pass")
                || !args[5].equalsIgnoreCase("set")) {
            sender.sendMessage(ChatColor.RED + "Usage: /sqlite panel mail add <mail> pass set <pass>");
            return;
        }

        // The keyword checks skip this position, so whatever token sits at args[3] is passed on as
        // the mail.
        String email = args[3];
        String password = String.join(" ", Arrays.copyOfRange(args, 6, args.length));
        try {
            // An IllegalArgumentException from the service is caught below and its message shown;
            // other exception types are not caught here. Any result other than CREATED is reported
            // as updated.
            PanelAuthService.AccountUpsertResult result = plugin.getPanelAuthService().upsertAccount(email, password);
            String action = result == PanelAuthService.AccountUpsertResult.CREATED ? "created" : "updated";
            sender.sendMessage(ChatColor.GREEN + "Panel account " + action + " for " + ChatColor.YELLOW + email);
            sender.sendMessage(ChatColor.GRAY + "Use /sqlite help panel to view the current panel status and URL.");
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + e.getMessage());
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- " + ChatColor.YELLOW + "SQLiteConnectMC Help" + ChatColor.GOLD + " ---");
        // The query command lines appear only when the access mode allows them; the panel, help
        // and reload lines are listed in every mode.
        if (plugin.getAccessMode().allowsConsoleCommands()) {
            sender.sendMessage(ChatColor.YELLOW + "/sqlite query <query>" + ChatColor.WHITE + " - Execute a read-only SQLite query on the selected database.");
            sender.sendMessage(ChatColor.YELLOW + "/sqlite list tables" + ChatColor.WHITE + " - List tables in the selected database.");
            sender.sendMessage(ChatColor.YELLOW + "/sqlite list databases" + ChatColor.WHITE + " - List all configured databases.");
            sender.sendMessage(ChatColor.YELLOW + "/sqlite select database <name>" + ChatColor.WHITE + " - Switch the selected database.");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Console/player query commands are disabled by config."
                    + ChatColor.WHITE + " Set access.mode to BOTH or CONSOLE_PLAYER to re-enable them.");
        }
        sender.sendMessage(ChatColor.YELLOW + "/sqlite help panel" + ChatColor.WHITE + " - Show web panel commands and status.");
        sender.sendMessage(ChatColor.YELLOW + "/sqlite help" + ChatColor.WHITE + " - Show this help menu.");
        sender.sendMessage(ChatColor.YELLOW + "/sqlitereload" + ChatColor.WHITE + " - Reload plugin config and database connections.");
    }

    private void sendPanelHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- " + ChatColor.YELLOW + "SQLiteConnectMC Panel Help" + ChatColor.GOLD + " ---");
        sender.sendMessage(ChatColor.YELLOW + "Access mode: " + ChatColor.WHITE + plugin.getAccessMode().name());
        sender.sendMessage(ChatColor.YELLOW + "/sqlite panel mail add <mail> pass set <pass>" + ChatColor.WHITE + " - Create or reset a panel login.");
        // Three cases: if the panel is enabled and running, its URL is shown; if enabled but not
        // running, the sender is pointed to the log; if disabled, the message explains how to
        // enable it.
        if (plugin.getAccessMode().enablesWebPanel() && plugin.getWebPanelServer().isRunning()) {
            sender.sendMessage(ChatColor.YELLOW + "Panel URL: " + ChatColor.WHITE + plugin.getWebPanelServer().getPanelUrl());
        } else if (plugin.getAccessMode().enablesWebPanel()) {
            sender.sendMessage(ChatColor.RED + "Web panel mode is enabled but the server is not running. Check the console log for startup errors.");
        } else {
            sender.sendMessage(ChatColor.GRAY + "Web panel is disabled by config. Set access.mode to BOTH or WEB_PANEL, then run /sqlitereload.");
        }
    }

    /**
     * Shared gate for query, list and select. It sends its own refusal message, so callers only
     * need to return.
     */
    private boolean requireConsoleQueryAccess(CommandSender sender) {
        if (plugin.getAccessMode().allowsConsoleCommands()) {
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Console/player query commands are disabled by config. "
                + "Use the web panel or set access.mode to BOTH or CONSOLE_PLAYER.");
        return false;
    }

    /**
     * Shared formatting path for console commands.
     */
    private void sendQueryResults(CommandSender sender, String databaseName, String query, String resultHeader) {
        try {
            // Each returned line is sent in gray under the header; for a zero-row result, that is
            // just the Columns line.
            List<String> results = plugin.getDatabaseManager().executeQuery(databaseName, query);
            if (results.isEmpty()) {
                sender.sendMessage(ChatColor.GREEN + "Query executed successfully. No results returned.");
            } else {
                sender.sendMessage(ChatColor.GREEN + resultHeader + " for database '" + databaseName + "':");
                for (String line : results) {
                    sender.sendMessage(ChatColor.GRAY + line);
                }
            }
        } catch (SQLException e) {
            sender.sendMessage(ChatColor.RED + "SQL Error: " + e.getMessage());
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "An unexpected error occurred: " + e.getMessage());
        }
    }
}
