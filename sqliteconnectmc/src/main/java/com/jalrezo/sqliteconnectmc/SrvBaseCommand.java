/*
 * Handles the srv-base admin command. It checks the admin permission, then dispatches on the first
 * argument to help, status or reload, and any other argument falls back to help. Status reads the
 * running gateway's settings and schema list from the plugin's SrvBaseServer. Reload asks the
 * plugin to reload and then reports status; if that fails, it logs the error and points the sender
 * to the log.
 */
package com.jalrezo.sqliteconnectmc;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class SrvBaseCommand implements CommandExecutor {

    private final SQLiteConnectMC plugin;

    public SrvBaseCommand(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders without the admin permission stop here. True is still returned so Bukkit does
        // not also print the command's usage text.
        if (!sender.hasPermission("sqliteconnectmc.srvbase.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to manage srv-base.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        if (args[0].equalsIgnoreCase("status")) {
            sendStatus(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            reloadPlugin(sender);
            return true;
        }

        // Unknown subcommands show help instead of returning false, so no usage text from the
        // plugin description is printed.
        sendHelp(sender, label);
        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.GOLD + "SQLiteConnectMC srv-base");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " status " + ChatColor.GRAY + "Show the SQL gateway status and connection details.");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " reload " + ChatColor.GRAY + "Reload config.yml and rebuild the SQL gateway.");
        sender.sendMessage(ChatColor.GRAY + "Each configured SQLite file is exposed as its own schema inside the srv-base catalog.");
    }

    private void sendStatus(CommandSender sender) {
        SrvBaseServer server = plugin.getSrvBaseServer();
        // A missing server and a stopped one get the same message. Nothing below is read until
        // this check passes.
        if (server == null || !server.isRunning()) {
            sender.sendMessage(ChatColor.RED + "srv-base is not running.");
            return;
        }

        SrvBaseServer.ServerSettings settings = server.getActiveSettings();
        List<SrvBaseServer.SchemaMapping> schemaMappings = server.getSchemaMappings();

        sender.sendMessage(ChatColor.GOLD + "srv-base status");
        sender.sendMessage(ChatColor.GRAY + "Connection: " + ChatColor.WHITE + settings.clientJdbcUrl());
        sender.sendMessage(ChatColor.GRAY + "User: " + ChatColor.WHITE + settings.username());
        sender.sendMessage(ChatColor.GRAY + "Remote access: " + ChatColor.WHITE + (settings.allowRemote() ? "enabled" : "localhost only"));
        if (schemaMappings.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No SQLite schemas are currently exposed.");
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "Schemas:");
        // Each line shows schema name, configured name, linked object count and absolute SQLite
        // path, for example "- my_db <- My-DB (3 objects) /abs/path/my.db".
        for (SrvBaseServer.SchemaMapping schemaMapping : schemaMappings) {
            sender.sendMessage(ChatColor.WHITE + "- " + schemaMapping.schemaName()
                    + ChatColor.GRAY + " <- "
                    + ChatColor.WHITE + schemaMapping.configuredName()
                    + ChatColor.DARK_GRAY + " (" + schemaMapping.exposedObjects() + " objects) "
                    + schemaMapping.sourcePath());
        }
    }

    private void reloadPlugin(CommandSender sender) {
        try {
            plugin.reloadPlugin();
            sender.sendMessage(ChatColor.GREEN + "srv-base configuration reloaded.");
            // Status is sent only after a successful reload. On failure the full exception goes to
            // the server log and the sender gets only a short message.
            sendStatus(sender);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload SQLiteConnectMC srv-base.", exception);
            sender.sendMessage(ChatColor.RED + "srv-base reload failed. Check the server log for details.");
        }
    }
}
