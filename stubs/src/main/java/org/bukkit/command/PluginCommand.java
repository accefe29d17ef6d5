/*
 * Stand-in for the Bukkit API, which no registry here serves: only the members that SQLiteConnectMC
 * and the console host call.
 */
package org.bukkit.command;

/**
 * A command named in plugin.yml; the host hands typed lines to its executor.
 */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
