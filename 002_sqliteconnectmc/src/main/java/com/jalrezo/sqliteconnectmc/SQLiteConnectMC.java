package com.jalrezo.sqliteconnectmc;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class SQLiteConnectMC extends JavaPlugin {

    private SrvBaseServer srvBaseServer;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        PluginCommand command = Objects.requireNonNull(getCommand("srvbase"), "srvbase command missing from plugin.yml");
        command.setExecutor(new SrvBaseCommand(this));

        srvBaseServer = new SrvBaseServer(this);

        try {
            srvBaseServer.start();
            getLogger().info("SQLiteConnectMC srv-base has been enabled.");
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to start SQLiteConnectMC srv-base.", exception);
            // A failed start has already stopped the gateway; disabling takes the whole plugin out
            // of service.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (srvBaseServer != null) {
            srvBaseServer.stop();
        }

        getLogger().info("SQLiteConnectMC srv-base has been disabled.");
    }

    public SrvBaseServer getSrvBaseServer() {
        return srvBaseServer;
    }

    /**
     * start() stops any running gateway itself, so this rebuilds it in place. Failures propagate
     * to the command, which reports them.
     */
    public void reloadPlugin() throws Exception {
        reloadConfig();
        if (srvBaseServer == null) {
            srvBaseServer = new SrvBaseServer(this);
        }
        srvBaseServer.start();
    }
}
