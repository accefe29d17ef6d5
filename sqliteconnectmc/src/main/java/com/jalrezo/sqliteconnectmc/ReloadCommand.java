/*
 * Serves the reload command: a sender without sqliteconnectmc.admin is refused, and anyone else
 * runs the plugin's reloadPlugin and is told whether it worked.
 */
package com.jalrezo.sqliteconnectmc;

import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles {@code /sqlitereload}: rereads config.yml and restarts the plugin's services.
 */
public class ReloadCommand implements CommandExecutor {
    private final SQLiteConnectMC plugin;

    public ReloadCommand(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes first, so an unpermitted sender never triggers a reload.
        if (!sender.hasPermission("sqliteconnectmc.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }

        try {
            plugin.reloadPlugin();
            sender.sendMessage(ChatColor.GREEN + "SQLiteConnectMC config and database connections reloaded.");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload SQLiteConnectMC.", exception);
            sender.sendMessage(ChatColor.RED + "SQLiteConnectMC reload failed. Check the server log for details.");
        }
        // Every path returns true, so Bukkit never adds the usage text from plugin.yml.
        return true;
    }
}
