/*
 * Brings config.yml up to schema version 3 in place. migrateIfNeeded reads the stored
 * config-version and rewrites the legacy single-database key only for files below version 1. It
 * then fills in any missing access, panel and query settings and stamps the version. When anything
 * changed, it copies the on-disk file to a versioned backup and only then saves through the
 * plugin, so the backup holds the pre-migration contents. Calls are serialized on the instance.
 */
package com.jalrezo.sqliteconnectmc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Tracks and upgrades the plugin's config.yml schema.
 */
public class ConfigMigrator {
    /**
     * Version written back after migration; a stored value above it is never lowered because only
     * lower versions are overwritten.
     */
    private static final int CURRENT_CONFIG_VERSION = 3;
    private final SQLiteConnectMC plugin;

    public ConfigMigrator(SQLiteConnectMC plugin) {
        this.plugin = plugin;
    }

    /**
     * Upgrades older config layouts before the rest of the plugin reads settings.
     *
     * @return true when config.yml changed and was saved through Bukkit.
     */
    public synchronized boolean migrateIfNeeded() {
        FileConfiguration config = plugin.getConfig();
        // A missing key reads as 0, which both triggers the legacy pass and names the backup
        // config.v0.bak.yml.
        int detectedVersion = config.getInt("config-version", 0);
        boolean changed = false;

        if (detectedVersion < 1) {
            changed |= migrateLegacyDatabaseConfig(config);
        }

        // The default passes run on every call whatever the version, so keys removed by hand from
        // a current file are restored on the next migration.
        changed |= applyPanelAndAccessDefaults(config);
        changed |= applyQueryDefaults(config);

        if (!config.isSet("config-version") || detectedVersion < CURRENT_CONFIG_VERSION) {
            config.set("config-version", CURRENT_CONFIG_VERSION);
            changed = true;
        }

        if (!changed) {
            return false;
        }

        // The backup must come before saveConfig; done the other way round, it would copy the
        // already migrated file.
        createBackupIfPossible(detectedVersion);
        plugin.saveConfig();
        plugin.getLogger().info("Migrated config.yml from version " + detectedVersion + " to " + CURRENT_CONFIG_VERSION + ".");
        return true;
    }

    /**
     * Converts the original single-database setting into the named databases map.
     */
    private boolean migrateLegacyDatabaseConfig(FileConfiguration config) {
        // Example: sqlite-file-path: data.db with no databases entries becomes databases.default:
        // data.db plus selected-database: default, and the old key is removed; an existing
        // non-empty databases map is kept and only the legacy key is dropped.
        boolean changed = false;
        String legacyPath = config.getString("sqlite-file-path");
        ConfigurationSection databasesSection = config.getConfigurationSection("databases");

        if (legacyPath != null && !legacyPath.isBlank()) {
            if (databasesSection == null || databasesSection.getKeys(false).isEmpty()) {
                config.set("databases.default", legacyPath);
                changed = true;
            }

            if (!config.isSet("selected-database")) {
                config.set("selected-database", "default");
                changed = true;
            }

            config.set("sqlite-file-path", null);
            changed = true;
        }

        // These fallbacks run even without a legacy path, so an empty pre-version-1 file still
        // ends up with a default selection.
        if (!config.isSet("selected-database")) {
            config.set("selected-database", "default");
            changed = true;
        }

        // Only a wholly absent section gets the placeholder database.db; an existing but empty
        // databases section is left as it is.
        if (config.getConfigurationSection("databases") == null) {
            config.set("databases.default", "database.db");
            changed = true;
        }

        return changed;
    }

    /**
     * Adds access and panel defaults. Existing values are left untouched so
     * server owners keep any custom ports/accounts/options.
     */
    private boolean applyPanelAndAccessDefaults(FileConfiguration config) {
        boolean changed = false;
        changed |= setIfMissing(config, "access.mode", "CONSOLE_PLAYER");
        changed |= setIfMissing(config, "panel.host", "0.0.0.0");
        changed |= setIfMissing(config, "panel.port", 8123);
        changed |= setIfMissing(config, "panel.session-timeout-minutes", 30);
        changed |= setIfMissing(config, "panel.secure-cookies", false);
        // getConfigurationSection returns null both when the key is absent and when it holds a
        // non-section value, so either case is replaced with an empty map.
        if (config.getConfigurationSection("panel.accounts") == null) {
            config.set("panel.accounts", new LinkedHashMap<String, String>());
            changed = true;
        }
        return changed;
    }

    private boolean applyQueryDefaults(FileConfiguration config) {
        return setIfMissing(config, "query.row-limit", 50);
    }

    /**
     * Returns true only when it wrote the value; isSet counts any explicit value, so a user
     * setting such as panel.port: 9000 is never overwritten.
     */
    private boolean setIfMissing(FileConfiguration config, String path, Object value) {
        if (config.isSet(path)) {
            return false;
        }
        config.set(path, value);
        return true;
    }

    private void createBackupIfPossible(int detectedVersion) {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.isFile()) {
            return;
        }

        File backupFile = new File(plugin.getDataFolder(), "config.v" + detectedVersion + ".bak.yml");
        // An existing backup for the same detected version is kept rather than replaced, so
        // repeated migrations from version 0 preserve the first copy.
        if (backupFile.exists()) {
            return;
        }

        try {
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create config migration backup: " + e.getMessage());
        }
    }
}
