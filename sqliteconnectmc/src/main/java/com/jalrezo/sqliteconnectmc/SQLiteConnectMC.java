/*
 * Bukkit plugin entry point that builds its services in a fixed order: config migration, database
 * connection, panel accounts, the web panel, the command executors and finally the srv-base
 * server. If the srv-base server fails to start, the error is logged and the plugin disables
 * itself, which runs onDisable. Shutdown stops srv-base, then the web panel, then the database.
 * Commands and other classes reach the shared services through the getters, and reloadPlugin
 * reruns the same setup on the existing instances.
 */
package com.jalrezo.sqliteconnectmc;

import com.jalrezo.sqliteconnectmc.panel.PanelAuthService;
import com.jalrezo.sqliteconnectmc.panel.WebPanelServer;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each service field stays null until onEnable reaches its step, so an earlier exception leaves
 * the later ones unset.
 */
public class SQLiteConnectMC extends JavaPlugin {
    private ConfigMigrator configMigrator;
    private DatabaseManager databaseManager;
    private PanelAuthService panelAuthService;
    private WebPanelServer webPanelServer;
    private SrvBaseServer srvBaseServer;

    @Override
    public void onEnable() {
        // The default config has to be on disk before the migrator and the services read it.
        saveDefaultConfig();

        configMigrator = new ConfigMigrator(this);
        configMigrator.migrateIfNeeded();

        databaseManager = new DatabaseManager(this);
        databaseManager.connect();

        panelAuthService = new PanelAuthService(this);
        panelAuthService.reload();

        webPanelServer = new WebPanelServer(this);
        webPanelServer.start();

        getCommand("sqlite").setExecutor(new SQLiteCommand(this));
        getCommand("sqlitereload").setExecutor(new ReloadCommand(this));
        Objects.requireNonNull(getCommand("srvbase"), "srvbase command missing from plugin.yml").setExecutor(new SrvBaseCommand(this));
        getLogger().info("SQLiteConnectMC has been enabled!");

        srvBaseServer = new SrvBaseServer(this);

        try {
            srvBaseServer.start();
            getLogger().info("SQLiteConnectMC srv-base has been enabled.");
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to start SQLiteConnectMC srv-base.", exception);
            // Disabling here triggers onDisable, which must cope with whatever was already
            // started.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped partway, leaving later fields unassigned.
        if (srvBaseServer != null) {
            srvBaseServer.stop();
        }
        getLogger().info("SQLiteConnectMC srv-base has been disabled.");
        if (webPanelServer != null) {
            webPanelServer.stop();
        }
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        getLogger().info("SQLiteConnectMC has been disabled.");
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PanelAuthService getPanelAuthService() {
        return panelAuthService;
    }

    public WebPanelServer getWebPanelServer() {
        return webPanelServer;
    }

    public SrvBaseServer getSrvBaseServer() {
        return srvBaseServer;
    }

    public AccessMode getAccessMode() {
        return AccessMode.fromConfig(getConfig().getString("access.mode", "CONSOLE_PLAYER"));
    }

    /**
     * A configured value of -1 is passed through unchanged. Zero and any other non-positive value
     * fall back to 50, so -5 gives 50, 0 gives 50 and 200 gives 200.
     */
    public int getQueryRowLimit() {
        int configuredLimit = getConfig().getInt("query.row-limit", 50);
        if (configuredLimit == -1) {
            return -1;
        }
        return configuredLimit > 0 ? configuredLimit : 50;
    }

    /**
     * Rereads the config, then reruns the enable sequence in the same order on the existing
     * instances.
     *
     * start() stops any running gateway itself, so this rebuilds it in place. Failures propagate
     * to the command, which reports them.
     */
    public void reloadPlugin() throws Exception {
        reloadConfig();
        if (configMigrator != null) {
            configMigrator.migrateIfNeeded();
        }
        if (databaseManager != null) {
            databaseManager.connect();
        }
        if (panelAuthService != null) {
            panelAuthService.reload();
        }
        if (webPanelServer != null) {
            webPanelServer.start();
        }
        // srvBaseServer can still be null if onEnable threw before creating it, so reload builds
        // it here.
        if (srvBaseServer == null) {
            srvBaseServer = new SrvBaseServer(this);
        }
        srvBaseServer.start();
    }
}
