/*
 * Stand-in for the Bukkit API, which no registry here serves: only the members that SQLiteConnectMC
 * and the console host call.
 */
package org.bukkit.configuration;

import java.util.Set;

/**
 * Values addressed by dotted paths: "panel.port" is the key port of the section panel.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    boolean isSet(String path);

    /**
     * A null value removes the path; a Map becomes a section.
     */
    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);
}
