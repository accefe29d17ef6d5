/*
 * Stand-in for the Bukkit API, which no registry here serves: only the members that SQLiteConnectMC
 * and the console host call.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The base of a plug-in's main class. ConsoleHost creates it and calls init before onEnable.
 */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private URLClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    final void init(Server server, File dataFolder, URLClassLoader classLoader, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Copies config.yml out of the plug-in jar into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        File configFile = new File(dataFolder, "config.yml");
        URL resource = classLoader.findResource("config.yml");
        // A jar without config.yml returns quietly here, unlike Bukkit, whose saveResource throws
        // IllegalArgumentException for a missing embedded resource.
        if (configFile.exists() || resource == null) {
            return;
        }
        try (InputStream inputStream = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(inputStream, configFile.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // No defaults are attached here, unlike Bukkit, which sets the jar's config.yml as
        // defaults, so paths missing from the file fall back only to the caller's def.
        config = new FileConfiguration();
        File configFile = new File(dataFolder, "config.yml");
        if (!configFile.isFile()) {
            return;
        }
        try {
            config.load(configFile);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Cannot load " + configFile, exception);
        }
    }

    public void saveConfig() {
        File configFile = new File(dataFolder, "config.yml");
        try {
            Files.createDirectories(dataFolder.toPath());
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public Server getServer() {
        return server;
    }
}
