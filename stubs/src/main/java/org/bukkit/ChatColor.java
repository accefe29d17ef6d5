/*
 * Stand-in for the Bukkit API, which no registry here serves: only the members that SQLiteConnectMC
 * and the console host call.
 */
package org.bukkit;

public enum ChatColor {
    DARK_GRAY('8'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
